/*
 * A holder of a ByteBuffer, as io.buffer.ArrayCursor reads it: buffer() gives the bytes whose slice the
 * cursor walks, in the holder's byte order.
 */
package buffers;

import java.nio.ByteBuffer;

public interface BufferHolder {
    ByteBuffer buffer();
}
