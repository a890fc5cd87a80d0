/*
 * Value type holding a nullable code and name, with equality, hash and text all built from both
 * fields.
 */
package app.installer;

import kotlin.jvm.internal.Intrinsics;

public final class InstalledItem {
    public final Long code;
    public final String name;

    public InstalledItem(Long code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstalledItem)) {
            return false;
        }
        InstalledItem other = (InstalledItem) obj;
        // Both fields are compared with equals, and two nulls count as equal.
        if (!Intrinsics.areEqual(this.code, other.code)) {
            return false;
        }
        return Intrinsics.areEqual(this.name, other.name);
    }

    @Override
    public final int hashCode() {
        Long l = this.code;
        // Null fields hash as 0, so an item with both fields null hashes to 0; otherwise the
        // result is code's hash times 31 plus name's hash.
        int iHashCode = (l == null ? 0 : l.hashCode()) * 31;
        String str = this.name;
        return iHashCode + (str != null ? str.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // The text label is Installed, not the class name.
        return "Installed(code=" + this.code + ", name=" + this.name + ")";
    }
}
