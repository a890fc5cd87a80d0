/*
 * Timeout error that handlers for SocketTimeoutException and IOException also catch.
 */
package app.installer;

import java.net.SocketTimeoutException;

/** 请求超时异常 */
public final class RequestTimeoutException extends SocketTimeoutException {
    public RequestTimeoutException(String message) {
        super(message);
    }
}
