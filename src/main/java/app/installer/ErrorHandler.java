/*
 * Called on the UI thread when a background load of the light editor fails (TimedRunnable kind 2),
 * before the failure's message is shown.
 */
package app.installer;

public interface ErrorHandler {
    void onError();
}
