/*
 * Holds a single boolean fixed at construction.
 */
package app.installer;

public final class FlagHolder {
   public final boolean flag;

   public FlagHolder(boolean flag) {
      this.flag = flag;
   }
}
