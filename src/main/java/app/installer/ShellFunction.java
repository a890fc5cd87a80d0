/*
 * Wraps calls as one-argument functions. Kinds 0 to 4 run a shell command through
 * InstallFlow.shell on an AdbConnection2, sharing a u0.k_2 holder. Kind 5 is built from a
 * PhoneLightActivity and jumps the video preview to a given position. The session field holds
 * either the connection or the activity, and c casts it according to kind.
 */
package app.installer;

import com.zalmevik.installer.PhoneLightActivity;

public final class ShellFunction extends u0.d_2 implements t0.l_2 {
    public final int kind;
    public final u0.k_2 ref;
    public final Object session;

    /**
     * kind must be 0 to 4 here. Any other value sends c into the preview branch, which casts the
     * connection to PhoneLightActivity and fails.
     */
    public ShellFunction(u0.k_2 ref, AdbConnection2 session, int kind) {
        super(1, u0.e_2.class, "shell", "start$lambda$1$shell(Lkotlin/jvm/internal/Ref$LongRef;Lcom/zalmevik/installer/VehicleAdbSession;Ljava/lang/String;)Ljava/lang/String;");
        this.kind = kind;
        // Every branch stores the same two values; the switch only exists so that each kind sets
        // the final fields.
        switch (kind) {
            case 1:
                this.ref = ref;
                this.session = session;
                break;
            case 2:
                this.ref = ref;
                this.session = session;
                break;
            case 3:
                this.ref = ref;
                this.session = session;
                break;
            case 4:
                this.ref = ref;
                this.session = session;
                break;
            default:
                this.ref = ref;
                this.session = session;
                break;
        }
    }

    /**
     * This is the only constructor that gives kind 5, the preview-boundary function.
     */
    public ShellFunction(PhoneLightActivity session, u0.k_2 ref) {
        super(1, u0.e_2.class, "previewBoundary", "videoEditor$previewBoundary(Lcom/zalmevik/installer/PhoneLightActivity;Lkotlin/jvm/internal/Ref$LongRef;J)V");
        this.kind = 5;
        this.ref = ref;
        this.session = session;
    }

    @Override
    public final Object c(Object value) {
        switch (kind) {
            case 0:
                {
                    String command = (String) value;
                    u0.f_2.e(command, "p0");
                    // Kinds 0 to 4 behave identically. Each passes the shared holder along with
                    // the session, so all of them see whatever InstallFlow.shell stores in it.
                    return InstallFlow.shell(ref, (AdbConnection2) this.session, command);
                }
            case 1:
                {
                    String command2 = (String) value;
                    u0.f_2.e(command2, "p0");
                    return InstallFlow.shell(ref, (AdbConnection2) this.session, command2);
                }
            case 2:
                {
                    String command3 = (String) value;
                    u0.f_2.e(command3, "p0");
                    return InstallFlow.shell(ref, (AdbConnection2) this.session, command3);
                }
            case 3:
                {
                    String command4 = (String) value;
                    u0.f_2.e(command4, "p0");
                    return InstallFlow.shell(ref, (AdbConnection2) this.session, command4);
                }
            case 4:
                {
                    String command5 = (String) value;
                    u0.f_2.e(command5, "p0");
                    return InstallFlow.shell(ref, (AdbConnection2) this.session, command5);
                }
            default:
                {
                    // The order matters. Playback is cancelled first, then the new position goes
                    // into ref.b, and only then is playbackJob called to restart from it.
                    long previewMs = ((Number) value).longValue();
                    PhoneLightActivity activity = (PhoneLightActivity) this.session;
                    PickerDropListener player = activity.playbackController;
                    if (player != null) {
                        player.cancel();
                    }
                    ref.b = previewMs;
                    // Any running job is cancelled before the new poll starts, so two playback
                    // loops never overlap.
                    activity.cancelIfRunning();
                    DispatchTask poll = activity.playbackJob;
                    if (poll != null) {
                        poll.call();
                    }
                    return j0.h_2.a;
                }
        }
    }
}
