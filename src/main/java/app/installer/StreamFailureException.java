/*
 * IOException for a failed stream, carrying a message and the underlying cause.
 */
package app.installer;

import java.io.IOException;

public final class StreamFailureException extends IOException {
    public StreamFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
