/*
 * IOException raised when all data was sent but the file-write acknowledgement was lost.
 */
package app.installer;

import java.io.IOException;

public final class FileWriteAckException extends IOException {
    public FileWriteAckException(IOException cause) {
        super("完整数据已发送，但车机文件写入确认丢失", cause);
    }
}
