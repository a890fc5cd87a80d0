/*
 * Sets an activity's open (type 0) or close (type 1) transition override to no enter and no exit
 * animation.
 */
package app.installer;

import com.zalmevik.installer.PhoneLightActivity;

public abstract class ActivityTransitions {
    public static void suppressTransition(PhoneLightActivity activity) {
        activity.overrideActivityTransition(0, 0, 0);
    }

    public static void animateTransition(PhoneLightActivity activity) {
        activity.overrideActivityTransition(1, 0, 0);
    }
}
