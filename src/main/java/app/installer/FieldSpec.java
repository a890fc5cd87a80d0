/*
 * SignalCatalog's name for a TelemetryField entry; the same record with the same two forms.
 */
package app.installer;

public final class FieldSpec extends TelemetryField {
    public FieldSpec(String key, String title, String unit, String group, double min, double max, int precision) {
        super(key, title, unit, group, min, max, precision);
    }

    public FieldSpec(String key, String title, String unit, String group, double min, double max, int precision, int frame, int bit, int length, double scale, double offset, boolean signed) {
        super(key, title, unit, group, min, max, precision, frame, bit, length, scale, offset, signed);
    }
}
