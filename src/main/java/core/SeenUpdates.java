/*
 * The highest phone and car version codes already prompted for,
 * with the store that saves them to prefs update-prompt-seen-v1.
 */
package core;

import app.installer.PrefsAndRangeFunction;

public final class SeenUpdates {
    public long phoneCode, carCode;
    public final PrefsAndRangeFunction store;
    public SeenUpdates(long phoneCode, long carCode, PrefsAndRangeFunction store) { this.phoneCode = phoneCode; this.carCode = carCode; this.store = store; }
}
