/*
 * Carries an IOException through code that allows only unchecked exceptions; both cause fields
 * start as the same exception, and firstCause can be reassigned later.
 */
package io.buffer;

import java.io.IOException;

public final class WrappedIOException extends RuntimeException {
    public final IOException cause;
    public IOException firstCause;

    public WrappedIOException(IOException cause) {
        super(cause);
        this.cause = cause;
        this.firstCause = cause;
    }
}
