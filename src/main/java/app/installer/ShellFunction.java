/*
 * Wraps calls as one-argument functions. Kinds 0 to 4 run a shell command through
 * InstallFlow.shell on an AdbSession, sharing a Ref.LongRef holder. Kind 5 is built from a
 * PhoneLightActivity and jumps the video preview to a given position. The session field holds
 * either the connection or the activity, and invoke casts it according to kind.
 */
package app.installer;

import com.zalmevik.installer.PhoneLightActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ShellFunction extends FunctionReferenceImpl implements Function1 {
    public final int kind;
    public final Ref.LongRef ref;
    public final Object session;

    /**
     * kind must be 0 to 4 here. Any other value sends invoke into the preview branch, which casts the
     * connection to PhoneLightActivity and fails.
     */
    public ShellFunction(Ref.LongRef ref, AdbSession session, int kind) {
        super(1, Intrinsics.Kotlin.class, "shell", "start$lambda$1$shell(Lkotlin/jvm/internal/Ref$LongRef;Lcom/zalmevik/installer/VehicleAdbSession;Ljava/lang/String;)Ljava/lang/String;", 0);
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
    public ShellFunction(PhoneLightActivity session, Ref.LongRef ref) {
        super(1, Intrinsics.Kotlin.class, "previewBoundary", "videoEditor$previewBoundary(Lcom/zalmevik/installer/PhoneLightActivity;Lkotlin/jvm/internal/Ref$LongRef;J)V", 0);
        this.kind = 5;
        this.ref = ref;
        this.session = session;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0:
                {
                    String command = (String) value;
                    Intrinsics.checkNotNullParameter(command, "p0");
                    // Kinds 0 to 4 behave identically. Each passes the shared holder along with
                    // the session, so all of them see whatever InstallFlow.shell stores in it.
                    return InstallFlow.shell(ref, (AdbSession) this.session, command);
                }
            case 1:
                {
                    String command2 = (String) value;
                    Intrinsics.checkNotNullParameter(command2, "p0");
                    return InstallFlow.shell(ref, (AdbSession) this.session, command2);
                }
            case 2:
                {
                    String command3 = (String) value;
                    Intrinsics.checkNotNullParameter(command3, "p0");
                    return InstallFlow.shell(ref, (AdbSession) this.session, command3);
                }
            case 3:
                {
                    String command4 = (String) value;
                    Intrinsics.checkNotNullParameter(command4, "p0");
                    return InstallFlow.shell(ref, (AdbSession) this.session, command4);
                }
            case 4:
                {
                    String command5 = (String) value;
                    Intrinsics.checkNotNullParameter(command5, "p0");
                    return InstallFlow.shell(ref, (AdbSession) this.session, command5);
                }
            default:
                {
                    // The order matters. Playback is cancelled first, then the new position goes
                    // into ref.element, and only then is playbackJob called to restart from it.
                    long previewMs = ((Number) value).longValue();
                    PhoneLightActivity activity = (PhoneLightActivity) this.session;
                    VideoEditorTask player = activity.playbackController;
                    if (player != null) {
                        player.invoke();
                    }
                    ref.element = previewMs;
                    // Any running job is cancelled before the new poll starts, so two playback
                    // loops never overlap.
                    activity.cancelIfRunning();
                    kotlin.jvm.functions.Function0 poll = activity.playbackJob;
                    if (poll != null) {
                        poll.invoke();
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
