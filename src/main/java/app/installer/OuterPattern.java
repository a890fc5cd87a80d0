/*
 * A mutable pair of a pattern string and a PatternMotion that compares by value. equals treats two
 * instances as equal when Intrinsics.areEqual accepts their patterns and their motions are the same
 * reference.
 */
package app.installer;

public final class OuterPattern {
   public String pattern;
   public PatternMotion motion;

   public OuterPattern(String pattern, PatternMotion motion) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pattern, "pattern");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(motion, "motion");
      this.pattern = pattern;
      this.motion = motion;
   }

   @Override
   public final String toString() {
      return "OuterPattern(pattern=" + this.pattern + ", motion=" + this.motion + ")";
   }

   @Override
   public final int hashCode() {
      // Both fields are public and mutable, so changing one after the object is placed in a hash
      // set or map changes this hash.
      return this.pattern.hashCode() * 31 + this.motion.hashCode();
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof OuterPattern) {
            OuterPattern pattern = (OuterPattern) other;
            if (kotlin.jvm.internal.Intrinsics.areEqual(this.pattern, pattern.pattern) && this.motion == pattern.motion) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }
}
