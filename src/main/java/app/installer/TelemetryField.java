/*
 * An immutable value record describing one telemetry item. It holds key, title, unit and group, a
 * min to max range with a precision, and numeric frame, bit, length, scale, offset and signed
 * fields. equals, hashCode and toString all cover every one of the thirteen fields.
 */
package app.installer;

import kotlin.jvm.internal.Intrinsics;

public class TelemetryField {
    public final String key;
    public final String title;
    public final String unit;
    public final String group;
    public final double min;
    public final double max;
    public final int precision;
    public final int frame;
    public final int bit;
    public final int length;
    public final double scale;
    public final double offset;
    public final boolean signed;
    /** The names the dashboard reads: label is title, nominal min and projection max. */
    public final String label;
    public final double nominal;
    public final double projection;

    /**
     * Short form for fields with no frame layout: frame, bit and length become 0, scale 1.0,
     * offset 0.0 and signed false.
     */
    public TelemetryField(String key, String title, String unit, String group, double min, double max, int precision) {
        this(key, title, unit, group, min, max, precision, 0, 0, 0, 1.0d, 0.0d, false);
    }

    public TelemetryField(String key, String title, String unit, String group, double min, double max, int precision, int frame, int bit, int length, double scale, double offset, boolean signed) {
        this.key = key;
        this.title = title;
        this.label = title;
        this.unit = unit;
        this.group = group;
        this.min = min;
        this.max = max;
        this.nominal = min;
        this.projection = max;
        this.precision = precision;
        this.frame = frame;
        this.bit = bit;
        this.length = length;
        this.scale = scale;
        this.offset = offset;
        this.signed = signed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TelemetryField)) {
            return false;
        }
        TelemetryField other = (TelemetryField) obj;
        // Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0,
        // which keeps equals consistent with Double.hashCode.
        return Intrinsics.areEqual(this.key, other.key) && Intrinsics.areEqual(this.title, other.title) && Intrinsics.areEqual(this.unit, other.unit) && Intrinsics.areEqual(this.group, other.group) && Double.compare(this.min, other.min) == 0 && Double.compare(this.max, other.max) == 0 && this.precision == other.precision && this.frame == other.frame && this.bit == other.bit && this.length == other.length && Double.compare(this.scale, other.scale) == 0 && Double.compare(this.offset, other.offset) == 0 && this.signed == other.signed;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier chain in field order, ending with signed, whose Boolean.hashCode
        // adds 1231 for true or 1237 for false.
        int hashCode = this.key.hashCode();
        int hashCombineString = CoreUtilsKt.hashCombineString(this.title, hashCode * 31, 31);
        int hashCombineString2 = CoreUtilsKt.hashCombineString(this.unit, hashCombineString, 31);
        int hashCombineString3 = CoreUtilsKt.hashCombineString(this.group, hashCombineString2, 31);
        int hashCode2 = (Double.hashCode(this.min) + hashCombineString3) * 31;
        int hashCode3 = (Double.hashCode(this.max) + hashCode2) * 31;
        int hashCombineInt = CoreUtilsKt.hashCombineInt(this.precision, hashCode3, 31);
        int hashCombineInt2 = CoreUtilsKt.hashCombineInt(this.frame, hashCombineInt, 31);
        int hashCombineInt3 = CoreUtilsKt.hashCombineInt(this.bit, hashCombineInt2, 31);
        int hashCombineInt4 = CoreUtilsKt.hashCombineInt(this.length, hashCombineInt3, 31);
        int hashCode4 = (Double.hashCode(this.scale) + hashCombineInt4) * 31;
        int hashCode5 = (Double.hashCode(this.offset) + hashCode4) * 31;
        return Boolean.hashCode(this.signed) + hashCode5;
    }

    @Override
    public final String toString() {
        return "TelemetryField(key=" + this.key + ", title=" + this.title + ", unit=" + this.unit + ", group=" + this.group + ", min=" + this.min + ", max=" + this.max + ", precision=" + this.precision + ", frame=" + this.frame + ", bit=" + this.bit + ", length=" + this.length + ", scale=" + this.scale + ", offset=" + this.offset + ", signed=" + this.signed + ')';
    }
}
