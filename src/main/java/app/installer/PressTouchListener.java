/*
 * Push-to-talk handling for a view: pressing starts talking, and lifting, cancelling or sliding
 * outside the view stops it. Every event is consumed.
 */
package app.installer;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.zalmevik.installer.RemotePhoneActivity;

/** 对讲触摸监听器 */
public final class PressTouchListener implements View.OnTouchListener {
    public final RemotePhoneActivity activity;

    public PressTouchListener(RemotePhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int motionEventType = motionEvent.getActionMasked();
        RemotePhoneActivity activity = this.activity;
        switch (motionEventType) {
            // On ACTION_DOWN the parent is told not to intercept, so a scrolling container cannot
            // take over the gesture mid-talk.
            case 0: {
                ViewParent parent = view.getParent();
                parent.requestDisallowInterceptTouchEvent(true);
                activity.startTalk();
                return true;
            }
            case 3:
            // ACTION_UP and ACTION_CANCEL end the talk and let the parent intercept again; only a
            // real release counts as a click, which keeps accessibility click handling working.
            case 1: {
                activity.stopTalk();
                ViewParent parent = view.getParent();
                parent.requestDisallowInterceptTouchEvent(false);
                if (motionEvent.getActionMasked() == 1) {
                    view.performClick();
                }
                return true;
            }
            // On ACTION_MOVE, leaving the view's bounds on either axis stops talking; moving back
            // inside does not restart it.
            case 2: {
                float viewWidth = view.getWidth();
                float x = motionEvent.getX();
                if (!(0f <= x && x <= viewWidth)) {
                    activity.stopTalk();
                } else {
                    float viewHeight = view.getHeight();
                    float y = motionEvent.getY();
                    if (!(0f <= y && y <= viewHeight)) {
                        activity.stopTalk();
                    }
                }
                return true;
            }
            default: {
                return true;
            }
        }
    }
}
