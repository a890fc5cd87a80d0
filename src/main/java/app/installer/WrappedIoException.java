/*
 * An IOException that keeps both a message and its underlying cause.
 */
package app.installer;

import java.io.IOException;

public final class WrappedIoException extends IOException {
    public WrappedIoException(String message, java.lang.Throwable cause) {
        super(message, cause);
    }
}
