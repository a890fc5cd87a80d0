/*
 * PhoneApplication's count of started activities and whether the app is in the foreground; the
 * first start after the count was at zero triggers the foreground update check.
 */
package core;

public final class ForegroundCounter {
    public int startedActivities;
    public boolean inForeground;
}
