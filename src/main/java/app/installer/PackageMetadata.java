/*
 * Mutable record of what is known about a package: its appId, flag bits and the set of users that
 * hold its data.
 */
package app.installer;

import java.util.LinkedHashSet;
import java.util.Set;

public final class PackageMetadata {
    public int appId;
    public final Set dataUsers;
    public boolean flagsKnown;
    public boolean invalid;
    public boolean shared;
    public boolean system;

    public PackageMetadata() {
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        // appId starts at -1 and stays there until a caller sets it.
        this.appId = -1;
        // LinkedHashSet keeps users in the order they were added, which is the order toString
        // prints.
        this.dataUsers = linkedHashSet;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PackageMetadata) {
            PackageMetadata packageMetadata = (PackageMetadata) obj;
            // All six fields must match, including the dataUsers sets.
            if (this.appId == packageMetadata.appId && this.flagsKnown == packageMetadata.flagsKnown && this.system == packageMetadata.system && this.invalid == packageMetadata.invalid && this.shared == packageMetadata.shared && kotlin.jvm.internal.Intrinsics.areEqual(this.dataUsers, packageMetadata.dataUsers)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Every field is mutable, so the hash changes whenever a field or dataUsers changes; an
        // instance used as a hash key must not be modified.
        return this.dataUsers.hashCode() + ((Boolean.hashCode(this.shared) + ((Boolean.hashCode(this.invalid) + ((Boolean.hashCode(this.system) + ((Boolean.hashCode(this.flagsKnown) + (Integer.hashCode(this.appId) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "Metadata(appId=" + this.appId + ", flagsKnown=" + this.flagsKnown + ", system=" + this.system + ", invalid=" + this.invalid + ", shared=" + this.shared + ", dataUsers=" + this.dataUsers + ")";
    }
}
