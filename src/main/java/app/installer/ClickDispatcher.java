/*
 * Routes clicks to one of three actions by kind: kind 0 calls the Action, kind 1 toggles the
 * remote phone activity's controls, and any other kind dismisses the Dialog held as target.
 */
package app.installer;

import android.app.Dialog;
import android.view.View;

import com.zalmevik.installer.RemotePhoneActivity;

import kotlin.jvm.functions.Function0;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((Function0) this.target).invoke();
                break;
            case 1:
                RemotePhoneActivity remotePhoneActivity = (RemotePhoneActivity) this.target;
                // Toggling is allowed once the live link is up, or after the first frame while no
                // overlay timeout is armed; otherwise the click is ignored.
                if (remotePhoneActivity.liveConnected || (remotePhoneActivity.firstFrameShown && !remotePhoneActivity.overlayTimeoutArmed)) {
                    remotePhoneActivity.updateStatus();
                    remotePhoneActivity.setControlsVisible(!remotePhoneActivity.controlsVisible);
                }
                break;
            default:
                ((Dialog) this.target).dismiss();
                break;
        }
    }
}
