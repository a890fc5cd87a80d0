/*
 * A delayed check that drops a session whose video never became active. It acts only if the
 * captured id still equals sessionId and videoActive is false, and then it closes, goes idle and
 * reports an error. Mode 0 reports a setup timeout, and other modes report a lost-connection
 * reconnect.
 */
package app.rtc;

public final class TimeoutCheck implements Runnable {
    public final int mode;
    public final int expectedId;
    public final CallSession session;

    public TimeoutCheck(int expectedId, CallSession session, int mode) {
        this.mode = mode;
        this.expectedId = expectedId;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                int i = expectedId;
                CallSession callSession = session;
                // A changed sessionId means this check belongs to an older session, so it does
                // nothing.
                if (i == callSession.sessionId && !callSession.videoActive) {
                    callSession.resetSession();
                    callSession.setIdle();
                    CallSession.sendState(callSession, "error", "视频通道建立超时", 4);
                }
                return;
            }
            default: {
                int i = expectedId;
                CallSession callSession = session;
                if (i == callSession.sessionId && !callSession.videoActive) {
                    callSession.resetSession();
                    callSession.setIdle();
                    CallSession.sendState(callSession, "error", "视频连接已断开，正在重连", 4);
                }
                return;
            }
        }
    }
}
