/*
 * A click action that does nothing: the placeholder a segment button of the rear preview is built
 * with before its ItemClickListener replaces it (PixelPreviewView.buildSideLayout).
 */
package app.installer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NoOpAction implements Function0 {
    public final int kind;

    public NoOpAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        return Unit.INSTANCE;
    }
}
