/*
 * One of the rear lamp's four segments: the first column in the 246-column rear frame, its width,
 * the gap drawn after it in the phone preview, and its label. Compared by value.
 */
package app.installer;

public final class Segment {
    public final int start;
    public final int width;
    public final int mobileGapAfter;
    public final String label;

    public Segment(int start, int width, int mobileGapAfter, String label) {
        this.start = start;
        this.width = width;
        this.mobileGapAfter = mobileGapAfter;
        this.label = label;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Segment)) return false;
        Segment s = (Segment) other;
        return start == s.start && width == s.width && mobileGapAfter == s.mobileGapAfter && label.equals(s.label);
    }

    @Override
    public final int hashCode() {
        return ((start * 31 + width) * 31 + mobileGapAfter) * 31 + label.hashCode();
    }

    @Override
    public final String toString() {
        return "Segment(start=" + start + ", width=" + width + ", mobileGapAfter=" + mobileGapAfter + ", label=" + label + ")";
    }
}
