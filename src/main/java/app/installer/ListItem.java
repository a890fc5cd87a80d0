/*
 * An immutable row of three non-null strings, label, title and detail, with equality and hashing
 * based on all three.
 */
package app.installer;

public final class ListItem {
    public final String label;
    public final String title;
    public final String detail;

    public ListItem(String str, String str2, String str3) {
        // All three values are checked by checkNotNullParameter under their parameter names before any field is
        // set.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "label");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str2, "title");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str3, "detail");
        this.label = str;
        this.title = str2;
        this.detail = str3;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ListItem)) {
            return false;
        }
        ListItem listItem = (ListItem) obj;
        // Two items are equal only when label, title and detail all match.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.label, listItem.label) || !kotlin.jvm.internal.Intrinsics.areEqual(this.title, listItem.title) || !kotlin.jvm.internal.Intrinsics.areEqual(this.detail, listItem.detail)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The hash combines all three fields, matching equals, so equal items always share a hash.
        return this.detail.hashCode() + CoreUtilsKt.hashCombineString(this.title, this.label.hashCode() * 31, 31);
    }

    public final String toString() {
        StringBuilder sbAppend = new StringBuilder("Item(label=").append(this.label).append(", title=").append(this.title).append(", detail=");
        // Produces the form Item(label=…, title=…, detail=…).
        return sbAppend.append(this.detail).append(")").toString();
    }
}
