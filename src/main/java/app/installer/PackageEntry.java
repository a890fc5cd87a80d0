/*
 * Immutable value object for one package under one user: whether it is installed or a system
 * package, why it is protected, and its shared-UID peers.
 */
package app.installer;

import java.util.List;

public final class PackageEntry {
    public final boolean installed;
    public final String packageName;
    public final String protectionReason;
    public final boolean sharedUid;
    public final List sharedUidPackages;
    public final boolean system;
    public final int userId;

    public PackageEntry(int userId, String packageName, boolean installed, boolean system, String protectionReason, boolean sharedUid, List sharedUidPackages) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(packageName, "packageName");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(protectionReason, "protectionReason");
        this.userId = userId;
        this.packageName = packageName;
        this.installed = installed;
        this.system = system;
        this.protectionReason = protectionReason;
        this.sharedUid = sharedUid;
        this.sharedUidPackages = sharedUidPackages;
    }

    /**
     * Equality compares all seven fields; two entries for the same package under different userIds
     * are therefore different.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PackageEntry)) {
            return false;
        }
        PackageEntry packageEntry = (PackageEntry) obj;
        if (this.userId != packageEntry.userId) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.packageName, packageEntry.packageName)) {
            return false;
        }
        if (this.installed != packageEntry.installed) {
            return false;
        }
        if (this.system != packageEntry.system) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.protectionReason, packageEntry.protectionReason)) {
            return false;
        }
        if (this.sharedUid != packageEntry.sharedUid) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.sharedUidPackages, packageEntry.sharedUidPackages);
    }

    /**
     * Fields are mixed in constructor order, multiplying the running value by 31 before each
     * addition. Because sharedUidPackages.hashCode() is called directly, that list must be
     * non-null for hashing even though the constructor accepts null.
     */
    public final int hashCode() {
        return this.sharedUidPackages.hashCode() + ((Boolean.hashCode(this.sharedUid) + CoreUtilsKt.hashCombineString(this.protectionReason, (Boolean.hashCode(this.system) + ((Boolean.hashCode(this.installed) + CoreUtilsKt.hashCombineString(this.packageName, Integer.hashCode(this.userId) * 31, 31)) * 31)) * 31, 31)) * 31);
    }

    public final String toString() {
        // The printed label is Entry, not the class name.
        return "Entry(userId=" + this.userId + ", packageName=" + this.packageName + ", installed=" + this.installed + ", system=" + this.system + ", protectionReason=" + this.protectionReason + ", sharedUid=" + this.sharedUid + ", sharedUidPackages=" + this.sharedUidPackages + ")";
    }
}
