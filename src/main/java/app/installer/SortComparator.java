package app.installer;

import java.util.Comparator;

/**
 * Orders PackageEntry values by the delegate first, then breaks ties on packageName via z.a_2.b,
 * so entries equal under the delegate still get a stable order.
 */
public final class SortComparator implements Comparator {
    public final FileTimeComparator delegate;

    public SortComparator(FileTimeComparator delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
        int r = delegate.compare(obj1, obj2);
        if (r != 0) return r;
        return z.a_2.b(((PackageEntry) obj1).packageName, ((PackageEntry) obj2).packageName);
    }
}
