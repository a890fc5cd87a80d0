package app.installer;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders PackageEntry values by the delegate first, then breaks ties on packageName via ComparisonsKt.compareValues,
 * so entries equal under the delegate still get a stable order.
 */
public final class SortComparator implements Comparator {
    public final FileOrderComparator delegate;

    public SortComparator(FileOrderComparator delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
        int r = delegate.compare(obj1, obj2);
        if (r != 0) return r;
        return ComparisonsKt.compareValues(((PackageEntry) obj1).packageName, ((PackageEntry) obj2).packageName);
    }
}
