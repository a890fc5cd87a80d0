/*
 * Packs the background steps of several screens into one Function0. Kind selects how target and
 * argument are cast and used: kind 0 for the installer screen, the cleaner's connect-and-scan (6) and
 * cleanup, 8 and 9 for the remote view session.
 */
package app.installer;

import android.os.SystemClock;
import android.view.View;

import app.rtc.CallSession;
import app.rtc.CameraSwitchRequest;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

public final class BackgroundTask implements Function0 {
    public final Object target;
    public final Object argument;
    public final int kind;

    public BackgroundTask(Object target, Object argument, int kind) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    /**
     * The cleaner's cleanup (kind 7): runs plan with cleaner, then scans again. The controller is
     * not needed by the work itself.
     */
    public BackgroundTask(CleanerController host, PackageCleaner cleaner, VehicleState plan) {
        this(cleaner, plan, 7);
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                // The installer screen's advanced-settings card: shown or hidden (GONE) in turn.
                View card = (View) this.argument;
                card.setVisibility(card.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return Unit.INSTANCE;
            }
            case 6: {
                // Connect and scan: a new PackageCleaner runs its scripts through this connection,
                // and the cleaner goes back with its first scan (ConnectResultHandler mode 1 takes
                // them apart).
                CleanerController host = (CleanerController) this.target;
                DiagnosticConnection connection = (DiagnosticConnection) this.argument;
                PackageCleaner owner = new PackageCleaner(host.activity.getPackageName(), script -> connection.execute((String) script));
                return new Pair(owner, owner.scanDevice());
            }
            case 7: {
                // Cleanup: the report of the plan's run, then a fresh scan; either half is a
                // Result.Failure when it threw (CommandCompletionHandler mode 0 reads both).
                PackageCleaner cleaner = (PackageCleaner) this.target;
                Object report;
                try {
                    report = cleaner.executeCleanup((VehicleState) this.argument);
                } catch (Throwable error) {
                    report = ResultKt.createFailure(error);
                }
                Object profile;
                try {
                    profile = cleaner.scanDevice();
                } catch (Throwable error) {
                    profile = ResultKt.createFailure(error);
                }
                return new Pair(report, profile);
            }
            case 8: {
                // A live camera switch, after the car's re-offer is set: the reply to this request
                // is the one CallSession will accept, and the answer carries the switch.
                CameraSwitchRequest request = (CameraSwitchRequest) this.target;
                CallSession session = (CallSession) this.argument;
                session.reuseRequest = request.request;
                PeerConnection connection = session.peerConnection;
                if (connection != null) {
                    connection.createAnswer(CallSession.createSdpObserver(session, false, request, 2), new MediaConstraints());
                }
                return Unit.INSTANCE;
            }
            case 9: {
                // The credential fetch result (a server list or a Failure): a list is cached for
                // credentialCacheRemainingMs, and every waiting callback gets the result.
                CallSession session = (CallSession) this.target;
                Object result = this.argument;
                session.credentialsFetching = false;
                if (!(result instanceof Result.Failure)) {
                    session.iceServers = (List) result;
                    session.credentialExpiryMs = SystemClock.elapsedRealtime() + session.credentialCacheRemainingMs;
                }
                List callbacks = new ArrayList(session.pendingCredentialCallbacks);
                session.pendingCredentialCallbacks.clear();
                for (Object callback : callbacks) {
                    ((Function1) callback).invoke(result);
                }
                return Unit.INSTANCE;
            }

            default:
                throw new IllegalStateException("BackgroundTask kind " + this.kind);
        }
    }
}
