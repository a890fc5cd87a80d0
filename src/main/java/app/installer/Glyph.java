/*
 * A value holder for a glyph bitmap: a column count plus a byte array of pixels. Equality, hashing
 * and text form are all built from both fields.
 */
package app.installer;

import java.util.Arrays;

public final class Glyph {
    public final int columns;
    public final byte[] pixels;

    public Glyph(int columns, byte[] pixels) {
        this.columns = columns;
        // The array is kept as given, so later writes by the caller change this glyph's equality
        // and hash.
        this.pixels = pixels;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Glyph)) {
            return false;
        }
        Glyph other = (Glyph) object;
        int n = this.columns;
        int n2 = other.columns;
        if (n != n2) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.pixels, other.pixels)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int n = this.columns;
        // The hash is 31 times the hash of columns plus the content hash of pixels. For example,
        // columns 2 contributes 62.
        n = Integer.hashCode(n);
        n *= 31;
        int n2 = Arrays.hashCode(this.pixels);
        return n + n2;
    }

    @Override
    public final String toString() {
        byte[] byArray = this.pixels;
        String string = Arrays.toString(byArray);
        return "Glyph(columns=" + this.columns + ", pixels=" + string + ")";
    }
}
