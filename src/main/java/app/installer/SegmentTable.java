/*
 * The rear lamp's layout: its four segments from left to right (outer left, middle left, middle
 * right, outer right; together the 246 columns) and the green and blue share of the rear lamp's
 * red in the phone preview. The repository holds no data for these: the values are this build's.
 */
package app.installer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SegmentTable {
    public static final List<Segment> segments = Collections.unmodifiableList(Arrays.asList(
            new Segment(0, 54, 8, "左外"),
            new Segment(54, 69, 2, "左中"),
            new Segment(123, 69, 8, "右中"),
            new Segment(192, 54, 0, "右外")));
    public static final int greenScale = 24;
    public static final int blueScale = 16;

    private SegmentTable() {
    }
}
