/*
 * Value pair of an overflow flag and a frame, with equality and hashing over both fields.
 */
package app.installer;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class TextPreview {
    public final boolean overflow;
    public final Function2 frame;

    public TextPreview(boolean overflow, Function2 frame) {
        this.overflow = overflow;
        this.frame = frame;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof TextPreview)) {
            return false;
        } else {
            TextPreview preview = (TextPreview) other;
            if (this.overflow != preview.overflow) {
                return false;
            } else {
                return Intrinsics.areEqual(this.frame, preview.frame);
            }
        }
    }

    @Override
    public final int hashCode() {
        // frame must be non-null, since hashCode() is called on it directly; the flag's hash is
        // scaled by 31 before the frame's hash is added.
        return Boolean.hashCode(this.overflow) * 31 + this.frame.hashCode();
    }

    @Override
    public final String toString() {
        return "TextPreview(overflow=" + this.overflow + ", frame=" + this.frame + ")";
    }

}
