/*
 * Predicate over the keys of VersionStore's "records" object; kind 0 keeps the keys whose record
 * belongs to the given vehicle.
 */
package app.installer;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class SelectionFilter implements Function1 {
    public final JSONObject records;
    public final String vehicle;
    public final int kind;

    public SelectionFilter(JSONObject records, String vehicle, int kind) {
        this.records = records;
        this.vehicle = vehicle;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object key) {
        JSONObject record = records.optJSONObject((String) key);
        return record != null && vehicle.equals(record.optString("vehicle"));
    }
}
