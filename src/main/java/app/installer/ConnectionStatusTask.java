/*
 * Renders a PhoneActivity's vehicle connection card from the activity's cached probe fields
 * cachedVisible, cachedBound, cachedFresh and destroyed. It sets a status line and its color,
 * shows either a hint or a spinner, sets an optional error line, and enables the activity's
 * online-status button and the given action button. The bound flag captured at construction stops
 * the task from drawing for a binding state that has since changed.
 */
package app.installer;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmevik.installer.PhoneActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectionStatusTask implements Function0 {
    public final PhoneActivity phoneActivity;
    public final boolean bound;
    public final TextView statusText;
    public final TextView hintText;
    public final ProgressBar progressBar;
    public final TextView errorText;
    public final Button actionButton;

    public ConnectionStatusTask(PhoneActivity activity, boolean bound, TextView statusText, TextView hintText, ProgressBar progressBar, TextView errorText, Button actionButton) {
        this.phoneActivity = activity;
        this.bound = bound;
        this.statusText = statusText;
        this.hintText = hintText;
        this.progressBar = progressBar;
        this.errorText = errorText;
        this.actionButton = actionButton;
    }

    // Updates the views only while the binding state still matches the captured one.
    @Override
    public final Object invoke() {
        String message;
        // A result of true means the views were written; false means hasBoundVehicle() changed
        // since creation and no view was touched.
        if (this.phoneActivity.hasBoundVehicle() == this.bound) {
            boolean offline = Intrinsics.areEqual(this.phoneActivity.cachedVisible, Boolean.TRUE) || Intrinsics.areEqual(this.phoneActivity.cachedBound, Boolean.TRUE);
            // The state counts as checking while bound and destroyed is false, or while bound with
            // neither cache check passing and cachedVisible null. For example: bound, destroyed
            // true, cachedVisible null and cachedBound null give checking true.
            boolean checking = this.bound && (!this.phoneActivity.destroyed || (!offline && this.phoneActivity.cachedVisible == null));
            // The online color is used only when the offline flag is set outside checking; every
            // other state, including unbound, uses secondary.
            int color = offline && !checking ? Theme.palette.online : Theme.palette.secondary;
            if (!this.bound) {
                message = "尚未绑定";
            } else if (checking) {
                message = "正在检测车辆连接…";
            } else {
                Boolean visible = this.phoneActivity.cachedVisible;
                Boolean online = this.phoneActivity.cachedBound;
                boolean destroyed = this.phoneActivity.destroyed;
                Boolean fresh = this.phoneActivity.cachedFresh;
                if (Intrinsics.areEqual(visible, Boolean.TRUE)) {
                    message = "车辆在线 · 局域网连接";
                } else if (Intrinsics.areEqual(online, Boolean.TRUE)) {
                    message = "车辆在线 · 远程连接";
                } else if (visible == null || !destroyed) {
                    message = "正在检测车辆连接…";
                } else if (Intrinsics.areEqual(fresh, Boolean.FALSE)) {
                    message = "远程看车未开启或已结束";
                } else if (Intrinsics.areEqual(online, Boolean.FALSE)) {
                    message = "车辆暂未在线";
                } else {
                    message = "连接状态暂未确认 · 请刷新重试";
                }
            }
            this.statusText.setText(message);
            this.statusText.setTextColor(color);
            this.hintText.setTextColor(color);
            // INVISIBLE rather than GONE keeps the hint's space, so swapping it with the
            // progress bar does not shift the layout.
            this.hintText.setVisibility(checking ? View.INVISIBLE : View.VISIBLE);
            this.progressBar.setVisibility(checking ? View.VISIBLE : View.INVISIBLE);
            View onlineStatusButton = this.phoneActivity.onlineStatusButton;
            if (onlineStatusButton != null) {
                // The online-status button is enabled only once destroyed is true; the view is
                // optional and skipped when null.
                onlineStatusButton.setEnabled(this.phoneActivity.destroyed);
            }
            TextView errorText = this.errorText;
            if (errorText != null) {
                String errorMsg;
                // The error line appears only when destroyed is set, cachedVisible is FALSE and
                // cachedBound is not TRUE. Its three texts follow the same fresh-then-online order
                // as the status message.
                if (this.phoneActivity.destroyed && Intrinsics.areEqual(this.phoneActivity.cachedVisible, Boolean.FALSE) && !Intrinsics.areEqual(this.phoneActivity.cachedBound, Boolean.TRUE)) {
                    Boolean fresh = this.phoneActivity.cachedFresh;
                    Boolean online = this.phoneActivity.cachedBound;
                    if (Intrinsics.areEqual(fresh, Boolean.FALSE)) {
                        errorMsg = "到车机「手车互联」开启远程看车";
                    } else if (Intrinsics.areEqual(online, Boolean.FALSE)) {
                        errorMsg = "到官方 App 开关一次哨兵模式，再重试";
                    } else {
                        errorMsg = "连接未确认，检查手机网络后重试";
                    }
                } else {
                    errorMsg = null;
                }

                errorText.setText(errorMsg != null ? errorMsg : "");
                errorText.setVisibility(errorMsg == null ? View.GONE : View.VISIBLE);
            }

            // The action button is usable whenever nothing is bound, and otherwise only while the
            // offline flag is set.
            this.actionButton.setEnabled(!this.bound || offline);
            return true;
        } else {
            return false;
        }
    }
}
