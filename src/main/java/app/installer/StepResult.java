/*
 * An immutable step outcome holding the next StepState, a message and a restored flag, compared by
 * value.
 */
package app.installer;

import kotlin.jvm.internal.Intrinsics;

public final class StepResult {

    public final StepState next;

    public final String message;

    public final boolean restored;

    /**
     * Bit 2 of the mask means message was omitted and becomes "", so new StepResult(STOP, null, 2)
     * is valid; restored is always false through this constructor.
     */
    public StepResult(StepState stepState, String str, int i) {
        this(stepState, (i & 2) != 0 ? "" : str, false);
    }

    public StepResult(StepState stepState, String str, boolean z) {
        // message may be empty but not null.
        Intrinsics.checkNotNullParameter(str, "message");
        this.next = stepState;
        this.message = str;
        this.restored = z;
    }

    public final StepState getNext() {
        return this.next;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StepResult)) {
            return false;
        }
        StepResult other = (StepResult) obj;
        return this.next == other.next && Intrinsics.areEqual(this.message, other.message) && this.restored == other.restored;
    }

    @Override
    public final int hashCode() {
        // Same 31-multiplier scheme as the other value classes: (next*31 + message)*31 + restored,
        // using each field's hash.
        return Boolean.hashCode(this.restored) + CoreUtilsKt.hashCombineString(this.message, this.next.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        return "Result(next=" + this.next + ", message=" + this.message + ", restored=" + this.restored + ')';
    }
}
