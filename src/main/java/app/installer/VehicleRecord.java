/*
 * Immutable record of a vehicle name, user number, optional code and version, and a check time.
 * Equality and hashing cover all five fields, and a null code or version is allowed.
 */
package app.installer;

import kotlin.jvm.internal.Intrinsics;

public final class VehicleRecord {
    public final String vehicle;
    public final int user;
    public final Long code;
    public final String version;
    public final long checkedAt;

    public VehicleRecord(String vehicle, int user, Long code, String version, long checkedAt) {
        this.vehicle = vehicle;
        this.user = user;
        this.code = code;
        this.version = version;
        this.checkedAt = checkedAt;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VehicleRecord)) {
            return false;
        }
        VehicleRecord vehicleRecord = (VehicleRecord) other;
        // areEqual is null-safe, so two records with a null code or version compare equal on that
        // field.
        return Intrinsics.areEqual(this.vehicle, vehicleRecord.vehicle) && this.user == vehicleRecord.user && Intrinsics.areEqual(this.code, vehicleRecord.code) && Intrinsics.areEqual(this.version, vehicleRecord.version) && this.checkedAt == vehicleRecord.checkedAt;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31. vehicle.hashCode() is called
        // directly, so hashCode needs a non-null vehicle, while a null code or version contributes
        // 0.
        int iHashCombineInt = CoreUtilsKt.hashCombineInt(this.user, this.vehicle.hashCode() * 31, 31);
        Long l = this.code;
        int iHashCode = (iHashCombineInt + (l == null ? 0 : l.hashCode())) * 31;
        String str = this.version;
        return Long.hashCode(this.checkedAt) + ((iHashCode + (str != null ? str.hashCode() : 0)) * 31);
    }

    @Override
    public final String toString() {
        // The prefix printed is Record, not the class name.
        return "Record(vehicle=" + this.vehicle + ", user=" + this.user + ", code=" + this.code + ", version=" + this.version + ", checkedAt=" + this.checkedAt + ")";
    }
}
