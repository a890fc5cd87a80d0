/*
 * Runnable whose kind picks one of two actions on an InstallCheckScheduler: kind 0 calls
 * scheduleCheck, any other kind debounces a recheck.
 */
package app.installer;

import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;

public final class PollRunnable implements Runnable {
   public final int kind;
   public final InstallCheckScheduler owner;

   public PollRunnable(InstallCheckScheduler owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            this.owner.scheduleCheck();
            break;
         default:
            InstallCheckScheduler owner = this.owner;
            if (owner.active && !Intrinsics.areEqual(owner.buildCacheKey(), InstallCheckScheduler.cacheKey)) {
               Handler handler = owner.handler;
               PollRunnable task = owner.rescheduleTask;
               // Removing first keeps at most one rescheduleTask queued, so repeated key changes
               // within 500 ms push the recheck back instead of stacking.
               handler.removeCallbacks(task);
               handler.postDelayed(task, 500L);
            }
      }

   }
}
