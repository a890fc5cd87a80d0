/*
 * Immutable record tying a PackageCleaner owner to a model string, a profile number, zone and
 * extra lists, and a template map. The lists and map are stored as the same references that were
 * passed in.
 */
package app.installer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class DeviceProfile {
    public final ArrayList extras;
    public final String model;
    public final PackageCleaner owner;
    public final int count;
    public final LinkedHashMap index;
    public final ArrayList items;

    public DeviceProfile(PackageCleaner packageCleaner, ArrayList arrayList, ArrayList arrayList2, int i, String str, LinkedHashMap linkedHashMap) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(packageCleaner, "owner");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "model");
        this.owner = packageCleaner;
        this.items = arrayList;
        this.extras = arrayList2;
        this.count = i;
        this.model = str;
        this.index = linkedHashMap;
    }
}
