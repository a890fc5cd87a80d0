/*
 * How a video frame fills a lamp's frame (PhoneBinding.computeDrawRect): COVER fills it and crops,
 * CONTAIN shows the whole frame, STRETCH fills it without keeping the aspect.
 */
package app.installer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum FitMode {
    COVER("填满"),
    CONTAIN("完整"),
    STRETCH("拉伸");

    public static final List ENTRIES = Collections.unmodifiableList(Arrays.asList(values()));

    public final String label;

    FitMode(String label) {
        this.label = label;
    }
}
