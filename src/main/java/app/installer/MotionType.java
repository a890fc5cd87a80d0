/*
 * How a text light moves (GlyphAnimationRenderer): ordinal 0 stands centred, 1 scrolls in from the
 * right, 2 scrolls in from the left, BREATHE pulses the brightness and REVEAL draws the text column
 * by column. BY_INDEX lists them in chooser order.
 */
package app.installer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum MotionType {
    STATIC("静止"),
    SCROLL_LEFT("向左滚动"),
    SCROLL_RIGHT("向右滚动"),
    BREATHE("呼吸"),
    REVEAL("逐字显现");

    public static final List BY_INDEX = Collections.unmodifiableList(Arrays.asList(values()));

    public final String label;

    MotionType(String label) {
        this.label = label;
    }
}
