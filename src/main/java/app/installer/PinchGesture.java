/*
 * Holds a touch point and the distance between two fingers, as computed from a motion event; span
 * is 0 when only one pointer is down. Equality compares each float with Float.compare, so NaN
 * equals NaN and 0.0 differs from -0.0, which matches Float.hashCode.
 */
package app.installer;

public final class PinchGesture {
    public final float x;
    public final float y;
    public final float span;

    public PinchGesture(float x, float y, float span) {
        this.x = x;
        this.y = y;
        this.span = span;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PinchGesture)) return false;
        PinchGesture o = (PinchGesture) other;
        if (Float.compare(x, o.x) != 0) return false;
        if (Float.compare(y, o.y) != 0) return false;
        return Float.compare(span, o.span) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Float.hashCode(x) * 31;
        result = (Float.hashCode(y) + result) * 31;
        return Float.hashCode(span) + result;
    }

    @Override
    public final String toString() {
        return "Gesture(x=" + x + ", y=" + y + ", span=" + span + ")";
    }
}
