/*
 * Passes each String it accepts to the owning DiagnosticConnection's callback, reading that field
 * on every call so a replaced callback takes effect at once.
 */
package app.installer;

import java.util.function.Consumer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ForwardingConsumer implements Consumer {
    public ForwardingConsumer(DiagnosticConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(Object value) {
        String line = (String) value;
        Function1 callback = this.owner.callback;
        Intrinsics.checkNotNull(line);
        callback.invoke(line);
    }

    public final DiagnosticConnection owner;
}
