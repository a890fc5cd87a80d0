/*
 * Pairing state shared between threads: stage starts at "intro" and message starts empty, and both
 * are volatile so readers see the latest write.
 */
package app.installer;

import android.content.Context;

public final class PairingState {
    public final Context context;
    public volatile String stage;
    public volatile String message;
    public PairTask session;

    public PairingState(Context context) {
        this.context = context;
        this.stage = "intro";
        this.message = "";
    }
}
