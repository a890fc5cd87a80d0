/*
 * Immutable value made of an id, a label and a list of rows. Equality, hashing and the text form
 * all cover the same three fields, so equal snapshots hash alike.
 */
package app.installer;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PatternSnapshot {
    public final String id;
    public final List rows;
    public final String label;

    public PatternSnapshot(String id, String label, List rows) {
        this.id = id;
        this.label = label;
        this.rows = rows;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PatternSnapshot)) {
            return false;
        }
        PatternSnapshot patternSnapshot = (PatternSnapshot) other;
        return Intrinsics.areEqual(this.id, patternSnapshot.id) && Intrinsics.areEqual(this.label, patternSnapshot.label) && Intrinsics.areEqual(this.rows, patternSnapshot.rows);
    }

    @Override
    public final int hashCode() {
        // The hash starts from id's hash times 31, folds in the label through hashCombineString,
        // then adds the rows' hash. id and rows must be non-null here, while equals accepts nulls
        // through areEqual.
        int hashCombineString = CoreUtilsKt.hashCombineString(this.label, this.id.hashCode() * 31, 31);
        List list = this.rows;
        return list.hashCode() + hashCombineString;
    }

    @Override
    public final String toString() {
        return "Pattern(id=" + this.id + ", label=" + this.label + ", rows=" + this.rows + ")";
    }
}
