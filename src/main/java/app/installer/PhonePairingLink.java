/*
 * Immutable value pair of base and code with field-wise equality and a matching hash.
 */
package app.installer;

import kotlin.jvm.internal.Intrinsics;

public final class PhonePairingLink {
    public final String base;
    public final String code;

    public PhonePairingLink(String base, String code) {
        this.base = base;
        this.code = code;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PhonePairingLink)) return false;
        PhonePairingLink that = (PhonePairingLink) other;
        if (!Intrinsics.areEqual(base, that.base)) return false;
        return Intrinsics.areEqual(code, that.code);
    }

    @Override
    public final int hashCode() {
        // Both fields are dereferenced, so neither may be null; base "a" with code "b" hashes to
        // 97 * 31 + 98 = 3105.
        int hash = base.hashCode();
        return (hash * 31) + code.hashCode();
    }

    @Override
    public final String toString() {
        return "PhonePairingLink(base=" + base + ", code=" + code + ")";
    }
}
