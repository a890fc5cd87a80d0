/*
 * Holds a width, a height and a byte pixel buffer as a value, with equality, hashing and a text
 * form built from all three fields.
 */
package app.installer;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class Raster {
    public final int width;
    public final int height;
    public final byte[] pixels;

    public Raster(int width, int height, byte[] pixels) {
        this.width = width;
        this.height = height;
        // The array is stored as passed, not copied, so writing into it later changes what
        // hashCode() returns.
        this.pixels = pixels;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Raster)) {
            return false;
        } else {
            Raster raster = (Raster) other;
            if (this.width != raster.width) {
                return false;
            } else if (this.height != raster.height) {
                return false;
            } else {
                return Intrinsics.areEqual(this.pixels, raster.pixels);
            }
        }
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.width) * 31;
        int combined = CoreUtilsKt.hashCombineInt(this.height, hash, 31);
        // The hash starts as width times 31, HashCodes.combine folds in height, and then the
        // content hash of the pixel bytes is added.
        return Arrays.hashCode(this.pixels) + combined;
    }

    @Override
    public final String toString() {
        // Every byte is printed, so the text grows with the pixel count.
        String pixelText = Arrays.toString(this.pixels);
        return "Raster(width=" + this.width + ", height=" + this.height + ", pixels=" + pixelText + ")";
    }

}
