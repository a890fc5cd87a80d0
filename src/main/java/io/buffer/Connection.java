/*
 * The connection that an io.buffer.SourceSinkPair belongs to: finish ends the exchange through it, with
 * whether the request and the response are complete and the failure that ended it, if any.
 */
package io.buffer;

import java.io.IOException;

public interface Connection {
    void finish(boolean requestDone, boolean responseDone, IOException failure);
}
