/*
 * Packs the background steps of several screens into one Function0. Kind selects how target and
 * argument are cast and used: kind 0 for the installer screen, the cleaner's connect-and-scan (6) and
 * cleanup, 8 and 9 for the remote view session.
 */
package app.installer;

import android.view.View;

import kotlin.jvm.functions.Function0;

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
                return kotlin.Unit.INSTANCE;
            }
            case 6: {
                // Connect and scan: a new PackageCleaner runs its scripts through this connection,
                // and the cleaner goes back with its first scan (ConnectResultHandler mode 1 takes
                // them apart).
                CleanerController host = (CleanerController) this.target;
                DiagnosticConnection connection = (DiagnosticConnection) this.argument;
                PackageCleaner owner = new PackageCleaner(host.activity.getPackageName(), (kotlin.jvm.functions.Function1) script -> connection.execute((String) script));
                return new kotlin.Pair(owner, owner.scanDevice());
            }
            case 7: {
                // Cleanup: the report of the plan's run, then a fresh scan; either half is a
                // Result.Failure when it threw (CommandCompletionHandler mode 0 reads both).
                PackageCleaner cleaner = (PackageCleaner) this.target;
                Object report;
                try {
                    report = cleaner.executeCleanup((VehicleState) this.argument);
                } catch (Throwable error) {
                    report = kotlin.ResultKt.createFailure(error);
                }
                Object profile;
                try {
                    profile = cleaner.scanDevice();
                } catch (Throwable error) {
                    profile = kotlin.ResultKt.createFailure(error);
                }
                return new kotlin.Pair(report, profile);
            }
            case 8: {
                // A live camera switch, after the car's re-offer is set: the reply to this request
                // is the one CallSession will accept, and the answer carries the switch.
                app.rtc.CameraSwitchRequest request = (app.rtc.CameraSwitchRequest) this.target;
                app.rtc.CallSession session = (app.rtc.CallSession) this.argument;
                session.reuseRequest = request.request;
                org.webrtc.PeerConnection connection = session.peerConnection;
                if (connection != null) {
                    connection.createAnswer(app.rtc.CallSession.createSdpObserver(session, false, request, 2), new org.webrtc.MediaConstraints());
                }
                return kotlin.Unit.INSTANCE;
            }
            case 9: {
                // The credential fetch result (a server list or a Failure): a list is cached for
                // credentialCacheRemainingMs, and every waiting callback gets the result.
                app.rtc.CallSession session = (app.rtc.CallSession) this.target;
                Object result = this.argument;
                session.credentialsFetching = false;
                if (!(result instanceof kotlin.Result.Failure)) {
                    session.iceServers = (java.util.List) result;
                    session.credentialExpiryMs = android.os.SystemClock.elapsedRealtime() + session.credentialCacheRemainingMs;
                }
                java.util.List callbacks = new java.util.ArrayList(session.pendingCredentialCallbacks);
                session.pendingCredentialCallbacks.clear();
                for (Object callback : callbacks) {
                    ((kotlin.jvm.functions.Function1) callback).invoke(result);
                }
                return kotlin.Unit.INSTANCE;
            }

            default:
                throw new IllegalStateException("BackgroundTask kind " + this.kind);
        }
    }
}
