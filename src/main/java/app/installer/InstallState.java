/*
 * Immutable state pairing a required phase with an optional failure text, with equality, hash and
 * text based on both fields.
 */
package app.installer;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class InstallState {
    public final String failure;
    public final RecoveryPhase phase;

    public InstallState(RecoveryPhase phase, String failure) {
        // Only phase is checked for null; failure is stored as given.
        Intrinsics.checkNotNullParameter(phase, "phase");
        this.phase = phase;
        this.failure = failure;
    }

    public final String getFailure() {
        return this.failure;
    }

    public final RecoveryPhase getPhase() {
        return this.phase;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstallState)) {
            return false;
        }
        InstallState other = (InstallState) obj;
        // Phases are compared by reference, and failures by equals with two nulls counted as
        // equal.
        if (this.phase != other.phase) {
            return false;
        }
        return Intrinsics.areEqual(this.failure, other.failure);
    }

    @Override
    public final int hashCode() {
        // Adds failure's hash (0 when null) to 31 times phase's hash, the same two fields that
        // equals compares.
        return Objects.hashCode(this.failure) + (this.phase.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // The text label is State, not the class name.
        return "State(phase=" + this.phase + ", failure=" + this.failure + ")";
    }
}
