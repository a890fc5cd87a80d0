/*
 * Background kinds run the Function0 and turn any Throwable into a Failure, so every load reaches
 * the UI thread as a single value. They then post a new delivery runnable that carries the same
 * generation, activity, target and callback. Delivery kinds drop the value when the activity's
 * generation has changed or the activity is finishing or destroyed. Kind 2 ends with the callback
 * or an ErrorHandler plus feedback. Kind 3 removes a loading overlay and restores the controls
 * before delivering, and it has no ErrorHandler.
 */
package app.installer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalmevik.installer.PhoneLightActivity;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Kinds 0 and 1 run a load in the background and post the result back to the UI thread,
 * where kinds 2 and 3 deliver it unless the activity's generation has changed meanwhile.
 */
public final class TimedRunnable implements Runnable {
    /**
     * Picks the branch in run(); kind 0 always posts a kind 2 runnable and kind 1 always posts a
     * kind 3 runnable.
     */
    public final int kind;
    public final int generation;
    public final PhoneLightActivity activity;
    /**
     * The roles of target, payload and extra depend on kind: kind 2 keeps the result in payload,
     * but kind 3 keeps it in extra and the container in payload.
     */
    public final Object target;
    public final Object payload;
    public final Function1 callback;
    public final Object extra;

    public TimedRunnable(int generation, PhoneLightActivity activity, DispatchTask target, Object payload, Function1 callback, ErrorHandler extra) {
        this.kind=2;
        this.generation=generation;
        this.activity=activity;
        this.target=target;
        this.payload=payload;   // result or Failure
        this.callback=callback;
        this.extra=extra;
    }
    /**
     * The argument order here is container, overlay, result, which is the order the kind 1 branch
     * passes them in.
     */
    public TimedRunnable(int generation, PhoneLightActivity activity, FrameLayout payload, LoadingOverlay target, Object extra, Function1 callback) {
        this.kind=3;
        this.generation=generation;
        this.activity=activity;
        this.payload=payload;
        this.target=target;
        this.extra=extra;       // result or Failure
        this.callback=callback;
    }
    public TimedRunnable(Function0 payload, PhoneLightActivity activity, int generation, DispatchTask target, Function1 callback, ErrorHandler extra) {
        this.kind=0;
        this.payload=payload;
        this.activity=activity;
        this.generation=generation;
        this.target=target;
        this.callback=callback;
        this.extra=extra;
    }
    public TimedRunnable(Function0 payload, PhoneLightActivity activity, int generation, FrameLayout target, LoadingOverlay extra, Function1 callback) {
        this.kind=1;
        this.payload=payload;
        this.activity=activity;
        this.generation=generation;
        this.target=target;
        this.extra=extra;
        this.callback=callback;
    }
    @Override public final void run() {
        // Shown as feedback only when a failure's Throwable has a null message.
        String fallback="\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
        switch(kind) {
        case 0:{
            Object msg;
            try {
                msg=((Function0)payload).invoke();
            } catch (Throwable e) {
                // Throwable is caught, not just Exception, so even an Error is posted back as a
                // Failure instead of killing the worker.
                msg=ResultKt.createFailure(e);
            }
            activity.runOnUiThread(new TimedRunnable(generation, activity, (DispatchTask)target, msg, callback, (ErrorHandler)extra));
            return;
        }
        case 1:{
            Object msg;
            try {
                msg=((Function0)payload).invoke();
            } catch (Throwable e) {
                msg=ResultKt.createFailure(e);
            }
            activity.runOnUiThread(new TimedRunnable(generation, activity, (FrameLayout)target, (LoadingOverlay)extra, msg, callback));
            return;
        }
        case 2:{
            // The generation must still match the one captured when the load was queued; otherwise
            // a newer request has started and this result is ignored.
            if (generation == activity.generation
                 && !activity.isFinishing()
                 && !activity.isDestroyed()) {
                // Both references are cleared before the DispatchTask runs, so the activity no
                // longer sees this load as in flight.
                activity.pendingTask=null;
                activity.previewJob=null;
                ((DispatchTask)target).invoke();
                // Whether payload counts as success or failure rests only on whether
                // exceptionOrNull yields a Throwable.
                Throwable error=payload instanceof Result.Failure ? ((Result.Failure)payload).exception : null;
                if (error==null) {
                    callback.invoke(payload);
                } else {
                    if (extra!=null) {
                        ((ErrorHandler)extra).onError();
                    }
                    String message=error.getMessage();
                    // A non-null message is passed through StringsKt.take with 140; a null
                    // message uses the fixed fallback text.
                    activity.showFeedback(message!=null ? StringsKt.take(message, 140) : fallback, true);
                }
            }
            return;
        }
        default:{
            ViewGroup container=(FrameLayout)payload;
            LoadingOverlay overlay=(LoadingOverlay)target;
            if (generation == activity.generation
                 && !activity.isFinishing()
                 && !activity.isDestroyed()) {
                activity.pendingTask=null;
                // The overlay is removed before the checks below, so a missing scrollView still
                // leaves the overlay gone but the callback never runs.
                container.removeView(overlay);
                View generateButton=activity.generateButton;
                if (generateButton!=null) generateButton.setEnabled(true);
                ViewGroup sideSelector=activity.sideSelector;
                if (sideSelector!=null) {
                    int count=sideSelector.getChildCount();
                    // Every child of sideSelector is re-enabled, whatever state each one had
                    // before.
                    for (int i2=0; i2 < count; i2++) {
                        sideSelector.getChildAt(i2).setEnabled(true);
                    }
                }
                View it=activity.scrollView;
                if (it==null) {
                    // lateinit property "scroll" was never set
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                // Returns the scroll view to its default accessibility handling.
                it.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                // For kind 3 the result sits in extra, not payload.
                Throwable error=extra instanceof Result.Failure ? ((Result.Failure)extra).exception : null;
                if (error==null) {
                    callback.invoke(extra);
                } else {
                    String message=error.getMessage();
                    activity.showFeedback(message!=null ? StringsKt.take(message, 140) : fallback, true);
                }
            }
            return;
        }
        }
    }
}
