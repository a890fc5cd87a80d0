/*
 * Comparator whose order picks what is compared: file modification times for 0, 1 and 2,
 * PackageEntry.installed otherwise.
 */
package app.installer;

import java.io.File;
import java.util.Comparator;

public final class FileOrderComparator implements Comparator {
   public final int order;

   public FileOrderComparator(int order) {
      this.order = order;
   }

   @Override
   public final int compare(Object first, Object second) {
      int result;
      switch (this.order) {
         case 0:
            result = kotlin.comparisons.ComparisonsKt.compareValues(((File) first).lastModified(), ((File) second).lastModified());
            break;
         case 1:
            // Orders 1 and 2 are identical and give compareValues the timestamps in the opposite
            // argument order from order 0.
            result = kotlin.comparisons.ComparisonsKt.compareValues(((File) second).lastModified(), ((File) first).lastModified());
            break;
         case 2:
            result = kotlin.comparisons.ComparisonsKt.compareValues(((File) second).lastModified(), ((File) first).lastModified());
            break;
         default:
            // Any order outside 0 to 2 casts both arguments to PackageEntry, so File arguments
            // there throw ClassCastException.
            result = kotlin.comparisons.ComparisonsKt.compareValues(((PackageEntry) first).installed, ((PackageEntry) second).installed);
      }

      return result;
   }
}
