/*
 * Immutable pair of a title and a next-step text, both checked non-null at construction, with
 * value equality on both fields.
 */
package app.installer;

import kotlin.jvm.internal.Intrinsics;

public final class SummaryItem {
    public final String title;
    public final String next;

    public SummaryItem(String title, String next) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(next, "next");
        this.title = title;
        this.next = next;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SummaryItem)) {
            return false;
        }
        SummaryItem summaryItem = (SummaryItem) other;
        return Intrinsics.areEqual(this.title, summaryItem.title) && Intrinsics.areEqual(this.next, summaryItem.next);
    }

    @Override
    public final int hashCode() {
        // Computes title hash times 31 plus next hash, which matches the order used by equals.
        return this.next.hashCode() + (this.title.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // Printed with the prefix Summary.
        return "Summary(title=" + this.title + ", next=" + this.next + ")";
    }
}
