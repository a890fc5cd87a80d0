/*
 * How an outer pattern of the rear lamp moves (BitmapPatternRenderer): STILL is steady, BREATHE
 * pulses over 1800 ms, CHASE lights one of the three copies after another every 360 ms.
 */
package app.installer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum PatternMotion {
    STILL("常亮"),
    BREATHE("呼吸"),
    CHASE("流水");

    public static final List ENTRIES = Collections.unmodifiableList(Arrays.asList(values()));

    public final String label;

    PatternMotion(String label) {
        this.label = label;
    }
}
