/*
 * A handle view edits one end of the owner's shared TrimRange, in milliseconds. Drags, DPAD keys
 * and accessibility actions each work out a candidate time, clamp it with getRange(), and write it
 * through setValue. setValue updates the range, refreshes the labels, asks for a thumbnail and can
 * fire trimListener. Only one handle drags at a time: owner.activeHandle is claimed on ACTION_DOWN
 * and released on up or cancel. A drag notifies the listener once at release, while keys and
 * accessibility notify on every step.
 */
package app.installer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import adbwifi.AdbHelper;
import adbwifi.VehicleBinding;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.LongRange;

/** Draggable start or end handle of a TrimTimelineView, exposed to accessibility as a seek bar. */
public final class RangeSeekBarView extends View {
    /**
     * Raw screen X at ACTION_DOWN; each move is measured from here rather than from the previous
     * move event.
     */
    public float downX;
    /**
     * Value at ACTION_DOWN, restored on cancel and compared on release to decide whether to
     * notify.
     */
    public long startValue;
    public final TrimTimelineView owner;
    public final boolean isStart;
    public RangeSeekBarView(TrimTimelineView owner, boolean isStart) {
        super(owner.getContext());
        this.owner=owner;
        this.isStart=isStart;
        setContentDescription(isStart ? "\u8d77\u59cb\u4f4d\u7f6e" : "\u7ed3\u675f\u4f4d\u7f6e");
        setFocusable(true);
        Context context=getContext();
        setBackground(PhoneBinding.roundedBackground(context, owner.accentColor, 5));
    }
    /** Allowed values for this handle: within 15 s of the other handle and at least 100 ms away from it. */
    public final LongRange getRange() {
        // Example: start 2000, end 20000, duration 30000 gives the start handle [5000, 19900] and
        // the end handle [2100, 17000]. In a 50 ms clip the minimum gap shrinks to 50.
        VideoLightSide range=owner.range;
        if (isStart) {
            long fromRange=range.end-15000L;
            long fixedValue=Math.max(fromRange, 0L);
            long clampedEnd=range.end;
            return new LongRange(fixedValue,(clampedEnd-Math.min(100L, range.duration)));
        }
        long clampedStart=range.start+Math.min(100L, range.duration);
        long duration=range.duration;
        long fixedValue=range.start+15000L;
        return new LongRange(clampedStart,Math.min(duration, fixedValue));
    }
    public final long getValue() {
        return isStart?owner.range.start:owner.range.end;
    }
    /**
     * No clamping happens here, so callers clamp first. An unchanged value returns early without
     * loading a thumbnail or notifying the listener.
     */
    public final void setValue(long fixedValue, boolean notifyListener) {
        if (getValue()==fixedValue) {
            return;
        }
        long clampedValue=fixedValue;
        if (isStart) {
            owner.range.start=clampedValue;
        } else {
            owner.range.end=clampedValue;
        }
        owner.refreshLabels();
        // the end handle previews the last frame before the cut
        Long preview=!isStart ? clampedValue-1L : clampedValue;
        // Every accepted change, including each drag step, requests a thumbnail.
        owner.thumbnailLoader.invoke(preview);
        if (notifyListener) {
            owner.trimListener.invoke();
        }
    }
    @Override public void onDraw(Canvas canvas) {
        owner.paint.setColor(
            isFocused()?
            Color.WHITE : Color.rgb(40, 32, 17));

        // Draws a grip 4 dp wide and 24 dp tall, centred in the view.
        float cx=getWidth() /2.0f;
        float cy=getHeight()/2.0f;
        canvas.drawRoundRect(
            cx-PhoneBinding.dpToPx(getContext(), 2), cy-PhoneBinding.dpToPx(getContext(), 12),
            cx+PhoneBinding.dpToPx(getContext(), 2), cy+PhoneBinding.dpToPx(getContext(), 12),
            2.0f, 2.0f,
            owner.paint);
    }
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
        // Reporting the SeekBar class makes accessibility services announce and adjust this view
        // as a slider.
        accessibilityNodeInfo.setClassName("android.widget.SeekBar");
        // setStateDescription only exists from API 30, so older devices get the range info alone.
        if ((Build.VERSION.SDK_INT)>=30) {
            accessibilityNodeInfo.setStateDescription(PhoneBinding.formatMillis(getValue()));
        }
        // Range type 1 is float, and values are in seconds: 12500 ms is reported as 12.5.
        accessibilityNodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(1, getRange().getFirst()/1000.0f, getRange().getLast()/1000.0f, getValue()/1000.0f));
        accessibilityNodeInfo.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
        // Forward and backward scrolling are offered only when there is room toward that bound.
        if (getValue() < getRange().getLast()) {
            accessibilityNodeInfo.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        }
        if (getValue() > getRange().getFirst()) {
            accessibilityNodeInfo.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        long idx;
        switch (keyCode) {
        case 21: { /// KEYCODE_DPAD_LEFT
            idx=-100L; break;
        }
        case 22: { /// KEYCODE_DPAD_RIGHT
            idx=100L; break;
        }
        default: {
            return super.onKeyDown(keyCode, keyEvent);
        }
        }
        // Each key press moves 100 ms, is clamped, and notifies the listener right away.
        setValue(VehicleBinding.coerceLongRange(getValue()+idx, getRange()), true);
        return true;
    }
    @Override public boolean onTouchEvent(MotionEvent motionEvent) {
        // The masks are 0 down, 1 up, 2 move and 3 cancel.
        int actionMasked=motionEvent.getActionMasked();
        if (actionMasked!=0) {
            if (actionMasked!=1) {
                if (actionMasked==2) {
                    if (Intrinsics.areEqual(owner.activeHandle, this)) {
                        long startValue=this.startValue;

                        // Raw coordinates are used so that movement of the view itself does not
                        // skew the delta.
                        float rawDelta=motionEvent.getRawX()-downX;
                        float usableWidth=TrimTimelineView.usableWidthOf(owner);
                        float scaledRatio=rawDelta/usableWidth;
                        long duration=owner.range.duration;
                        // Example: a 50 px drag over 500 px of usable width with a 30000 ms
                        // duration gives a ratio of 0.1 and adds 3000 ms to startValue.
                        long msDelta=AdbHelper.roundFloatToLong(scaledRatio*(float)duration);
                        long fixedDelta=msDelta+startValue;

                        // The listener is not notified while dragging; notification waits for
                        // release.
                        setValue(VehicleBinding.coerceLongRange(fixedDelta, getRange()), false);
                    }
                } else if (actionMasked==3) {
                    if (Intrinsics.areEqual(owner.activeHandle, this)) {
                        if (motionEvent.getActionMasked()==3) {
                            // A cancel restores the value held at ACTION_DOWN without notifying.
                            setValue(startValue, false);
                        } else if (getValue()!=startValue) {
                            owner.trimListener.invoke();
                        }
                        owner.activeHandle=null;
                        owner.refreshLabels();
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
            } else{
                if (Intrinsics.areEqual(owner.activeHandle, this)) {
                    if (motionEvent.getActionMasked()==3) {
                        setValue(this.startValue, false);
                    } else if (getValue()!=startValue) {
                        owner.trimListener.invoke();
                    }
                    owner.activeHandle=null;
                    owner.refreshLabels();
                    // Gives control of touch interception back to the parent once the drag has
                    // ended.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            // Up and cancel are always consumed, and moves are consumed only by the handle that
            // owns the drag.
            if (Intrinsics.areEqual(owner.activeHandle, this)||(motionEvent.getActionMasked()==1)||(motionEvent.getActionMasked()==3)) {
                return true;
            }
            return false;
        }
        // A second pointer on the other handle is refused while one handle is dragging.
        if (owner.activeHandle!=null) {
            return false;
        }
        owner.activeHandle=this;
        startValue=getValue();
        downX=motionEvent.getRawX();
        // Stops the parent from stealing the gesture as the drag moves sideways.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }
    @Override public boolean performAccessibilityAction(int action, Bundle bundle) {
        long idx;
        if (action==AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId()) {
            // A set-progress request without arguments is rejected rather than treated as zero.
            if (bundle==null) return false;
            float argValue=bundle.getFloat("android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE");
            // The progress argument is in seconds, so 3.25 becomes 3250 ms.
            idx=AdbHelper.roundFloatToLong(argValue*(float)1000);
        } else if(action==AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD.getId()) {
            // Scroll actions step 100 ms, the same step as the DPAD keys.
            idx=getValue()+100;
        } else if(action==AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD.getId()) {
            idx=getValue()-100;
        } else {
            return super.performAccessibilityAction(action, bundle);
        }
        setValue(VehicleBinding.coerceLongRange(idx, getRange()), true);
        return true;
    }
}
