/*
 * Immutable record of one install run for a user. It holds the boot value, a map of states, the
 * current RecoveryPhase, an optional restore boot value, two failure texts and a flag about the
 * verifier at preparation. Changes produce new instances through copy$default. equals and hashCode
 * compare every field, so two records match only when all eight agree.
 */
package app.installer;

import java.util.Map;

public final class RepairState {
    public final int user;
    public final String boot;
    public final String failure;
    public final String latestFailure;
    public final Map states;
    public final RecoveryPhase phase;
    public final String restoreBoot;
    public final boolean preparedWithActiveVerifier;

    public RepairState(int user, String boot, Map states, RecoveryPhase phase, String restoreBoot, String failure, String latestFailure, boolean preparedWithActiveVerifier) {
        // phase is the only field checked at construction; the strings may be null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(phase, "phase");
        this.user = user;
        this.boot = boot;
        this.states = states;
        this.phase = phase;
        this.restoreBoot = restoreBoot;
        this.failure = failure;
        this.latestFailure = latestFailure;
        this.preparedWithActiveVerifier = preparedWithActiveVerifier;
    }

    /**
     * Each set bit in mask keeps the source's value instead of the argument: 8 for phase, 16 for
     * restoreBoot, 32 for failure, 64 for latestFailure and 128 for the flag. For example, mask 24
     * keeps phase and restoreBoot and takes the other three from the arguments. user, boot and
     * states are always copied from source.
     */
    public static RepairState copy$default(RepairState source, RecoveryPhase phase, String restoreBoot, String failure, String latestFailure, boolean preparedWithActiveVerifier, int mask) {
        String boot = source.boot;
        Map states = source.states;
        RecoveryPhase phase2 = (mask & 8) != 0 ? source.phase : phase;
        String restoreBoot2 = (mask & 16) != 0 ? source.restoreBoot : restoreBoot;
        String failure2 = (mask & 32) != 0 ? source.failure : failure;
        String latestFailure2 = (mask & 64) != 0 ? source.latestFailure : latestFailure;
        boolean prepared = (mask & 128) != 0 ? source.preparedWithActiveVerifier : preparedWithActiveVerifier;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(phase2, "phase");
        return new RepairState(source.user, boot, states, phase2, restoreBoot2, failure2, latestFailure2, prepared);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RepairState)) {
            return false;
        }
        RepairState other = (RepairState) obj;
        if (this.user != other.user) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.boot, other.boot)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.states, other.states)) {
            return false;
        }
        if (this.phase != other.phase) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.restoreBoot, other.restoreBoot)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.failure, other.failure)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.latestFailure, other.latestFailure)) {
            return false;
        }
        return this.preparedWithActiveVerifier == other.preparedWithActiveVerifier;
    }

    @Override
    public final int hashCode() {
        // Each field is folded into a running total that is multiplied by 31 between fields. A
        // null restoreBoot adds 0.
        int result = Integer.hashCode(this.user) * 31;
        int hash1 = CoreUtilsKt.hashCombineString(this.boot, result, 31);
        int hash2 = hash1 + this.states.hashCode();
        int hash3 = hash2 * 31;
        int hash4 = hash3 + this.phase.hashCode();
        int hash5 = hash4 * 31;
        String str = this.restoreBoot;
        int hash7 = hash5 + (str == null ? 0 : str.hashCode());
        int hash8 = hash7 * 31;
        int hash9 = CoreUtilsKt.hashCombineString(this.failure, hash8, 31);
        int hash10 = CoreUtilsKt.hashCombineString(this.latestFailure, hash9, 31);
        return hash10 + Boolean.hashCode(this.preparedWithActiveVerifier);
    }

    @Override
    public final String toString() {
        return "Record(user=" + this.user + ", boot=" + this.boot + ", states=" + this.states + ", phase=" + this.phase + ", restoreBoot=" + this.restoreBoot + ", failure=" + this.failure + ", latestFailure=" + this.latestFailure + ", preparedWithActiveVerifier=" + this.preparedWithActiveVerifier + ')';
    }
}
