/*
 * Mutable record of a node's key, type, state and parent, with value equality over all four
 * fields; parent starts at -1 and type and state at null.
 */
package app.installer;

import kotlin.jvm.internal.Intrinsics;

public final class NodeBuilder {
   public final int key;
   public String type;
   public String state;
   public int parent;

   public NodeBuilder(int key) {
      this.key = key;
      this.type = null;
      this.state = null;
      this.parent = -1;
   }

   /**
    * Because type, state and parent are mutable and take part in equality and the hash, changing
    * them after adding the node to a hash-based collection makes it unfindable there.
    */
   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof NodeBuilder)) {
         return false;
      } else {
         NodeBuilder node = (NodeBuilder) other;
         if (this.key != node.key) {
            return false;
         } else if (!Intrinsics.areEqual(this.type, node.type)) {
            return false;
         } else if (!Intrinsics.areEqual(this.state, node.state)) {
            return false;
         } else {
            return this.parent == node.parent;
         }
      }
   }

   @Override
   public final int hashCode() {
      int keyHash = Integer.hashCode(this.key);
      int typeHash = this.type == null ? 0 : this.type.hashCode();
      int stateHash = this.state == null ? 0 : this.state.hashCode();
      // Example: key 1 with null type and state and parent -1 gives ((1*31+0)*31+0)*31 - 1 =
      // 29790.
      return Integer.hashCode(this.parent) + ((keyHash * 31 + typeHash) * 31 + stateHash) * 31;
   }

   @Override
   public final String toString() {
      return "Builder(id=" + this.key + ", type=" + this.type + ", state=" + this.state + ", parent=" + this.parent + ')';
   }
}
