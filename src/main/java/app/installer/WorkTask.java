/*
 * Runs one of three deferred actions chosen by kind, reading its inputs from the untyped o1, o2,
 * s1 and s2 fields, which each kind casts to different types. Kind 0 opens a sync stream on an
 * AdbConnection and sends the file as SEND, DATA and DONE requests in packets of the connection's
 * maxData size. It posts progress, reads the OKAY or FAIL reply and sends CLSE. Kind 1 pauses or
 * resumes the pixel preview animation and relabels its button. Other kinds close the remote-view
 * video and map the handshake status and error code to a session state.
 */
package app.installer;

import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import okhttp3.Response;
import app.rtc.CallSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Deferred work item. Kind 0 pushes a file over the ADB sync protocol, kind 1 toggles the
 * preview animation, any other kind reports a failed remote-view connection.
 */
public final class WorkTask implements kotlin.jvm.functions.Function0 {
    /**
     * Selects the branch in invoke(); what o1, o2, s1 and s2 hold depends on it, and a mismatched
     * object fails with ClassCastException only when invoke() runs.
     */
    public final int kind;
    public final Object o1;
    public final Object o2;
    public final Serializable s1;
    public final Serializable s2;

    public WorkTask(Object o1, Object o2, Serializable s1, Serializable s2, int kind) {
        this.kind = kind;
        this.o1 = o1;
        this.o2 = o2;
        this.s1 = s1;
        this.s2 = s2;
    }

    @Override
    public final Object invoke() {
        try {
            // Every branch that completes returns this same value.
            kotlin.Unit u = kotlin.Unit.INSTANCE;
            switch (kind) {
            case 0: {
                String remote = (String) s2;
                AdbConnection connection = (AdbConnection) o1;
                // The sync stream is opened before any sync request is written to the connection.
                connection.openStream("sync:");
                // target path followed by the file mode (0100600)
                byte[] ok = ((String) s1 + ",33152").getBytes(StandardCharsets.UTF_8);
                int maxData = connection.maxData;
                // The capacity covers one full 65536-byte DATA chunk, two 8-byte headers and a
                // remainder of less than maxData bytes left from the previous flush.
                ByteArrayOutputStream out = new ByteArrayOutputStream(65552 + maxData);
                // The SEND header is only buffered, so it goes out in the same packet as the first
                // file data.
                out.write(AdbConnection.packInts(AdbConnection.toCommandCode("SEND"), ok.length));
                out.write(ok);
                File file = (File) o2;
                long length = file.length();
                // progress total: payload, an 8-byte header per 64 KiB chunk, the SEND request and DONE
                long total = Math.max(1L, (65535L + length) / 65536L * 8L + (ok.length + 8L + length) + 8L);
                long sent = 0L;
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buf = new byte[65536];
                    while (true) {
                        int read = in.read(buf);
                        if (read == -1) {
                            break;
                        }
                        // A zero-byte read is skipped so that no empty DATA request is written.
                        if (read == 0) {
                            continue;
                        }
                        // Each DATA header carries the length of this read, which is at most 65536
                        // bytes.
                        out.write(AdbConnection.packInts(AdbConnection.toCommandCode("DATA"), read));
                        out.write(buf, 0, read);
                        // only whole packets of maxData bytes are sent; the rest stays buffered
                        int count = out.size() / maxData * maxData;
                        if (count != 0) {
                            byte[] pending = out.toByteArray();
                            connection.writeData(Arrays.copyOf(pending, count));
                            out.reset();
                            out.write(pending, count, pending.length - count);
                        }
                        if (count > 0) {
                            sent += count;
                            // Example: 65536 of 100062 bytes gives 6553600 / 100062 = 65%; the
                            // value is capped at 99 until the reply has been checked.
                            int pct = (int) Math.min(99L, 100L * sent / total);
                            InstallFlow.postStatus("正在通过 ADB 传输到 " + remote + "：" + pct + "%", null);
                        }
                    }
                }
                // DONE carries the modification time in seconds; this last write flushes the
                // remainder, which may be shorter than maxData and always holds at least the DONE
                // header.
                out.write(AdbConnection.packInts(AdbConnection.toCommandCode("DONE"), (int) (System.currentTimeMillis() / 1000L)));
                connection.writeData(out.toByteArray());
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try {
                    // Chunks are read until the 8-byte reply header is complete; a null chunk
                    // means the stream ended early.
                    while (reply.size() < 8) {
                        byte[] packet = connection.readChunk();
                        if (packet == null) {
                            throw new IOException("ADB 文件传输中断");
                        }
                        reply.write(packet);
                    }
                } catch (IOException e) {
                    // Failures while waiting for the reply, after all data has been written, are
                    // wrapped in FileWriteAckException; IOExceptions from earlier steps leave invoke()
                    // unwrapped.
                    throw new FileWriteAckException(e);
                }
                ByteBuffer ack = ByteBuffer.wrap(reply.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                int command = ack.getInt();
                int value = ack.getInt();
                // The reply header is two little-endian ints, a command code and a value; for FAIL
                // the value is the length of the error text that follows.
                if (command == AdbConnection.toCommandCode("FAIL")) {
                    // The error length must lie in 0 to 4096 before any more is read for it.
                    if (value < 0 || value > 4096) {
                        throw new IOException("ADB 文件传输错误回复超过限制");
                    }
                    // the error text follows the 8-byte header
                    while (reply.size() < value + 8) {
                        byte[] packet = connection.readChunk();
                        if (packet == null) {
                            throw new IOException("ADB 文件传输错误回复不完整");
                        }
                        // Only bytes up to the end of the error text are kept from later chunks.
                        reply.write(packet, 0, Math.min(packet.length, value + 8 - reply.size()));
                    }
                    // Control characters are replaced with spaces so the message stays on one
                    // line.
                    String text = new String(reply.toByteArray(), 8, value, StandardCharsets.UTF_8).replaceAll("[\\p{Cntrl}]", " ");
                    throw new IOException("ADB 拒绝写入安装包：" + text);
                }
                // Anything except OKAY with value 0 counts as an invalid acknowledgment.
                if (command != AdbConnection.toCommandCode("OKAY") || value != 0) {
                    throw new IOException("ADB 文件传输确认无效");
                }
                try {
                    // Sends CLSE with the connection's local and remote stream ids, then marks the
                    // remote side closed.
                    connection.sendMessage(AdbConnection.CMD_CLSE, connection.localStreamId, connection.remoteStreamId, new byte[0]);
                    connection.remoteClosed = true;
                } catch (Exception e) {
                    // sendMessage may throw an IOException without declaring it
                    if (e instanceof IOException) {
                        throw new FileWriteAckException((IOException) e);
                    }
                    throw e;
                }
                // 100% is posted only after OKAY has been received and CLSE has been sent.
                InstallFlow.postStatus("正在通过 ADB 传输到 " + remote + "：100%", null);
                break;
            }
            case 1: {
                long now = SystemClock.elapsedRealtime();
                kotlin.jvm.internal.Ref.ObjectRef a = (kotlin.jvm.internal.Ref.ObjectRef) o1;
                // The field element of o1 holds the elapsed-realtime moment the preview was paused, and
                // null while it plays.
                Long s = (Long) a.element;
                if (s == null) {
                    a.element = now;
                } else {
                    kotlin.jvm.internal.Ref.LongRef t = (kotlin.jvm.internal.Ref.LongRef) o2;
                    // On resume the paused span is added to o2's field element; paused at 10000 ms and
                    // resumed at 13500 ms, element grows by 3500.
                    t.element += now - s;
                    a.element = null;
                }
                ArrayList l = (ArrayList) s1;
                int n = l.size();
                for (int k = 0; k < n; k++) {
                    PixelPreviewView p = (PixelPreviewView) l.get(k);
                    // Every preview in s1 animates exactly when no pause time is stored, and its
                    // side view, if any, is redrawn as well.
                    p.animating = a.element == null;
                    p.invalidate();
                    View side = p.sideView;
                    if (side != null) {
                        side.invalidate();
                    }
                }
                Button btn = (Button) ((kotlin.jvm.internal.Ref.ObjectRef) s2).element;
                // The label names the action the next toggle will take: pause while playing, play
                // while paused.
                btn.setText(a.element == null ? "暂停预览" : "播放预览");
                break;
            }
            default: {
                CallSession session = (CallSession) o1;
                // Video is closed and timeouts are cancelled before any state is chosen, whatever
                // the cause.
                session.resetSession();
                session.cancelTimeouts();
                Response info = (Response) o2;
                // Status 401 takes precedence over the message and the error code.
                if (info != null && info.code() == 401) {
                    session.sendEvent("denied", "车辆绑定已失效，请重新扫码绑定。", "BINDING_REVOKED");
                } else {
                    String message = (String) s1;
                    // Only an exact match of this message selects the not-shared state; the code
                    // in s2 is then ignored.
                    if (message.equals("车辆未开启远程分享")) {
                        session.sendEvent("denied", CallSession.errorMessageFor("REMOTE_NOT_SHARED", ""), "REMOTE_NOT_SHARED");
                    } else {
                        String code = (String) s2;
                        // A code listed in knownErrorCodes keeps its own code and message; the HTTP
                        // status decides only for unlisted codes.
                        if (session.knownErrorCodes.contains(code)) {
                            session.sendEvent("denied", CallSession.errorMessageFor(code, message), code);
                        } else if (info != null && info.code() == 426) {
                            // 426 and 403 are reported as denied, while 503 and every other case
                            // are reported as error.
                            CallSession.sendState(session, "denied", "车机或手机版本不支持当前远程看车，请更新后重试。", 4);
                        } else if (info != null && info.code() == 403) {
                            CallSession.sendState(session, "denied", "远程查看暂未授权，请在车机检查远程看车权益。", 4);
                        } else if (info != null && info.code() == 503) {
                            CallSession.sendState(session, "error", "远程服务暂不可用，请稍后重试。", 4);
                        } else {
                            CallSession.sendState(session, "error", "视频连接中断，请检查手机网络后重试。", 4);
                        }
                    }
                }
                break;
            }
            }
            return u;
        } catch (Throwable thrown) {
            // The original throwable is rethrown unchanged, so checked IOExceptions leave invoke()
            // although it does not declare them.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows checked exceptions without wrapping them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
