/*
 * Passes each String it accepts to the owning DiagnosticConnection's callback, reading that field
 * on every call so a replaced callback takes effect at once.
 */
package app.installer;

import java.util.function.Consumer;

import t0.l_2;
import u0.Intrinsics;

public final class ForwardingConsumer implements Consumer {
    public ForwardingConsumer(DiagnosticConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(Object value) {
        String line = (String) value;
        l_2 callback = this.owner.callback;
        Intrinsics.b(line);
        callback.c(line);
    }

    public final DiagnosticConnection owner;
}
