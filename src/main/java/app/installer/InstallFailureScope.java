/*
 * Immutable key of vehicle, user, code and sha that identifies an install failure, with
 * value-style equality, hashing and text form.
 */
package app.installer;

import kotlin.jvm.internal.Intrinsics;

public final class InstallFailureScope {
    public final String vehicle;
    public final int user;
    public final long code;
    public final String sha;

    public InstallFailureScope(final String vehicle, final int user, final long code, final String sha) {
        this.vehicle = vehicle;
        this.user = user;
        this.code = code;
        this.sha = sha;
    }

    // A scope without a vehicle never matches
    public final boolean matches(final String vehicle, final int user, final long code, final String sha) {
        // A null sha argument is rejected. Unlike equals, two scopes with null vehicles are equal
        // to each other, yet neither matches anything.
        Intrinsics.checkNotNullParameter(sha, "sha");
        final String current = this.vehicle;
        return current != null && Intrinsics.areEqual(current, vehicle) && this.user == user && this.code == code && Intrinsics.areEqual(this.sha, sha);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InstallFailureScope)) {
            return false;
        }
        final InstallFailureScope installFailureScope = (InstallFailureScope) o;
        if (!Intrinsics.areEqual(this.vehicle, installFailureScope.vehicle)) {
            return false;
        }
        if (this.user != installFailureScope.user) {
            return false;
        }
        if (this.code != installFailureScope.code) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sha, installFailureScope.sha)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        final String vehicle = this.vehicle;
        // Combines the fields with the usual multiply-by-31 scheme; a null vehicle counts as 0,
        // which keeps the hash consistent with equals.
        return (((((vehicle == null) ? 0 : vehicle.hashCode()) * 31 + Integer.hashCode(this.user)) * 31 + Long.hashCode(this.code)) * 31 + this.sha.hashCode());
    }

    @Override
    public final String toString() {
        return "InstallFailureScope(vehicle=" + this.vehicle + ", user=" + this.user + ", code=" + this.code + ", sha=" + this.sha + ")";
    }
}
