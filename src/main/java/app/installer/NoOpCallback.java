/*
 * The progress callback a DiagnosticConnection starts with (kind 4): it takes the progress text
 * and does nothing with it, until the cleaner puts its own ConnectResultHandler in its place.
 */
package app.installer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NoOpCallback implements Function1 {
    public final int kind;

    public NoOpCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        return Unit.INSTANCE;
    }
}
