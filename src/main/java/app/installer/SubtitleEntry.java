/*
 * Immutable value pair of a subtitle and an optional badge, with field-wise equality and a
 * matching hash.
 */
package app.installer;

import kotlin.jvm.internal.Intrinsics;

public final class SubtitleEntry {
    public final String subtitle;
    public final String badge;

    public SubtitleEntry(String subtitle, String badge) {
        this.subtitle = subtitle;
        this.badge = badge;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SubtitleEntry)) return false;
        SubtitleEntry that = (SubtitleEntry) other;
        if (!Intrinsics.areEqual(subtitle, that.subtitle)) return false;
        return Intrinsics.areEqual(badge, that.badge);
    }

    @Override
    public final int hashCode() {
        // subtitle is dereferenced here, so it must be non-null; a null badge adds 0, matching
        // equals, which treats two null badges as equal. With a null badge the hash is
        // subtitle.hashCode() * 31.
        int hash = subtitle.hashCode();
        String str = badge;
        int result = hash * 31;
        return result + (str != null ? str.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Entry(subtitle=" + subtitle + ", badge=" + badge + ")";
    }
}
