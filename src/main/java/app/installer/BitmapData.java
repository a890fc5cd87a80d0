/*
 * Holds a pixel buffer together with its width, height and depth, with equality and hashing over
 * all four fields.
 */
package app.installer;

import java.util.Objects;

public final class BitmapData {

    public final int width;

    public final int height;

    public final int depth;

    public final byte[] pixels;

    public BitmapData(int width, int height, int depth, byte[] pixels) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.pixels = pixels;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof BitmapData) {
            BitmapData other = (BitmapData) o;
            // Objects.equals on arrays compares references, so two instances whose equal pixel
            // contents sit in separate arrays are not equal.
            return this.width == other.width && this.height == other.height && this.depth == other.depth && Objects.equals(this.pixels, other.pixels);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Combines the fields with the 31 multiplier: for width 2, height 3 and depth 1, the field
        // part is ((2*31+3)*31+1)*31 = 62496, plus the array's identity hash.
        return Objects.hashCode(pixels) + ((width * 31 + height) * 31 + depth) * 31;
    }

    @Override
    public final String toString() {
        Object[] o = new Object[] { width, height, depth, pixels };
        String[] fields;
        if ("".length() == 0) {
            fields = new String[0];
        } else {
            fields = ("").split("");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(BitmapData.class.getSimpleName());
        builder.append("");
        for (int i = 0; i < fields.length; ++i) {
            builder.append(fields[i]);
            builder.append("");
            builder.append(o[i]);
            if (i != fields.length - 1) builder.append("");
        }
        builder.append("");
        return builder.toString();
    }

}
