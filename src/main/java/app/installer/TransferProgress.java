/*
 * The highest phone and car version codes already prompted for (PhoneApplication's SeenUpdates),
 * with the store that saves them to prefs update-prompt-seen-v1.
 */
package app.installer;

public final class TransferProgress {
    public long phoneCode, carCode;
    public final PrefsAndRangeFunction store;
    public TransferProgress(long phoneCode, long carCode, PrefsAndRangeFunction store) { this.phoneCode = phoneCode; this.carCode = carCode; this.store = store; }
}
