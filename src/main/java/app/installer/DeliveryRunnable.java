/*
 * Runs a supplied task and hands its outcome back to a CleanerController through its mainHandler,
 * using two stages of this class selected by kind. Stage 0 calls the supplier, turns any thrown
 * error into a Result.Failure value, and posts a stage 1 copy carrying the token, replace flag, callback
 * and request. Stage 1 cancels request on the main handler. It acts only when the dispatcher's
 * generation still equals token and the page is not destroyed.
 */
package app.installer;

import android.os.Handler;

public final class DeliveryRunnable implements Runnable {
    // 0 runs the task in the background, 1 delivers its outcome on the main thread
    public final int kind;
    public final CleanerController dispatcher;
    public final DelayedScrollTask request;
    /**
     * Generation captured when the work was started; on delivery it is compared with
     * dispatcher.generation.
     */
    public final int token;
    public final boolean replace;
    public final kotlin.jvm.functions.Function1 callback;
    // The task to run for kind 0, its outcome for kind 1
    public final Object result;

    public DeliveryRunnable(CleanerController dispatcher, DelayedScrollTask request, int token, boolean replace, kotlin.jvm.functions.Function1 callback, Object result) {
        this.kind = 1;
        this.dispatcher = dispatcher;
        this.request = request;
        this.token = token;
        this.replace = replace;
        this.callback = callback;
        this.result = result;
    }

    public DeliveryRunnable(kotlin.jvm.functions.Function0 supplier, CleanerController dispatcher, DelayedScrollTask request, int token, boolean replace, kotlin.jvm.functions.Function1 callback) {
        this.kind = 0;
        this.result = supplier;
        this.dispatcher = dispatcher;
        this.request = request;
        this.token = token;
        this.replace = replace;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                kotlin.jvm.functions.Function0 supplier = (kotlin.jvm.functions.Function0) this.result;
                Object outcome;
                try {
                    outcome = supplier.invoke();
                } catch (Throwable t) {
                    outcome = kotlin.ResultKt.createFailure(t);
                }
                CleanerController dispatcher = this.dispatcher;
                Handler mainHandler = dispatcher.mainHandler;
                DelayedScrollTask request = this.request;
                kotlin.jvm.functions.Function1 callback = this.callback;
                mainHandler.post(new DeliveryRunnable(dispatcher, request, this.token, this.replace, callback, outcome));
                return;
            }
            default: {
                CleanerController dispatcher = this.dispatcher;
                // request is removed before the staleness check, so it is cancelled even when the
                // outcome is dropped.
                dispatcher.mainHandler.removeCallbacks(this.request);
                int generation = dispatcher.generation;
                int token = this.token;
                // Stale or interrupted deliveries are dropped
                if (generation == token && !dispatcher.inspecting) {
                    ConnectionSetupTask activeJob = new ConnectionSetupTask(dispatcher, token, this.callback, this.result, 0);
                    boolean cleaning = dispatcher.cleaning;
                    // While cleaning, a replacing delivery is parked as activeJob and a
                    // non-replacing one is discarded; when not cleaning, it executes at once.
                    if (cleaning && this.replace) {
                        dispatcher.activeJob = activeJob;
                    } else if (!cleaning) {
                        activeJob.invoke();
                    }
                }
                return;
            }
        }
    }
}
