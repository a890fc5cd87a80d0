/*
 * The head unit did not finish the ADB handshake in time before any key was offered; a socket
 * timeout, so the failure is classified as one.
 */
package app.installer;

import java.net.SocketTimeoutException;

public final class AdbHandshakeTimeoutException extends SocketTimeoutException {
    public AdbHandshakeTimeoutException(String message) {
        super(message);
    }
}
