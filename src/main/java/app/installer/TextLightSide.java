/*
 * Holds the settings for one side of a text light display: the text, a motion type, a speed and a
 * brightness. The fields are mutable, and a null motion is rejected when the object is built.
 * `equals`, `hashCode` and `toString` cover all four fields, so two sides with the same values are
 * interchangeable in sets and maps.
 */
package app.installer;

import kotlin.jvm.internal.Intrinsics;

public final class TextLightSide {
    public String text;
    public MotionType motion;
    public int speed;
    public int brightness;

    public TextLightSide(String text, MotionType motion, int speed, int brightness) {
        Intrinsics.checkNotNullParameter(motion, "motion");
        this.text = text;
        this.motion = motion;
        this.speed = speed;
        this.brightness = brightness;
    }

    // When bit 0 of mask is set, the source's text is kept.
    public static TextLightSide copy(TextLightSide source, String text, int mask) {
        if ((mask & 1) != 0) {
            text = source.text;
        }
        MotionType motion = source.motion;
        int speed = source.speed;
        int brightness = source.brightness;
        source.getClass();
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(motion, "motion");
        return new TextLightSide(text, motion, speed, brightness);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TextLightSide)) {
            return false;
        }
        TextLightSide other = (TextLightSide) obj;
        if (!Intrinsics.areEqual(this.text, other.text)) {
            return false;
        }
        if (this.motion != other.motion) {
            return false;
        }
        if (this.speed != other.speed) {
            return false;
        }
        return this.brightness == other.brightness;
    }

    @Override
    public final int hashCode() {
        // The text hash is folded with motion and then speed, each step using factor 31, and the
        // brightness hash is added last. It reads the same four fields that `equals` compares, so
        // equal objects hash equally.
        return Integer.hashCode(this.brightness) + CoreUtilsKt.hashCombineInt(this.speed, (this.motion.hashCode() + (this.text.hashCode() * 31)) * 31, 31);
    }

    @Override
    public final String toString() {
        String text = this.text;
        MotionType motion = this.motion;
        int speed = this.speed;
        int brightness = this.brightness;
        StringBuilder sb = new StringBuilder("TextLightSide(text=");
        sb.append(text);
        sb.append(", motion=");
        sb.append(motion);
        sb.append(", speed=");
        sb.append(speed);
        sb.append(", brightness=");
        sb.append(brightness);
        sb.append(")");
        return sb.toString();
    }
}
