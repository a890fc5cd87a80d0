/*
 * The two lamps a light work drives: the front lamp, 364 x 28 pixels, and the rear lamp, 246 x 8
 * pixels shown in four segments. width and height are the pixel grid; ratioWidth and ratioHeight
 * the aspect of the frame a video is cropped to (the pixel grid itself); label names the lamp.
 * ENTRIES and BY_INDEX list the sides in order, as the chooser shows them.
 */
package app.installer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum Side {
    FRONT(364, 28, "前灯"),
    REAR(246, 8, "后灯");

    public static final List ENTRIES = Collections.unmodifiableList(Arrays.asList(values()));
    public static final List BY_INDEX = ENTRIES;

    public final int width;
    public final int height;
    public final int ratioWidth;
    public final int ratioHeight;
    public final String label;

    Side(int width, int height, String label) {
        this.width = width;
        this.height = height;
        this.ratioWidth = width;
        this.ratioHeight = height;
        this.label = label;
    }
}
