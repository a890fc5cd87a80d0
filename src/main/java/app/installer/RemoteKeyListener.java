/*
 * Turns Enter, space and D-pad center on a view into push-to-talk: the first key-down starts
 * talking on the activity, key-up stops it, and all other keys are left unhandled.
 */
package app.installer;

import android.view.KeyEvent;
import android.view.View;

import com.zalmevik.installer.RemotePhoneActivity;

import kotlin.collections.CollectionsKt;

public final class RemoteKeyListener implements View.OnKeyListener {

   public final RemotePhoneActivity activity;

   public RemoteKeyListener(RemotePhoneActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onKey(View view, int keyCode, KeyEvent event) {
      // Enter, space and D-pad center
      if (!CollectionsKt.listOf(new Integer[]{66, 62, 23}).contains(keyCode)) {
         return false;
      } else {
         // Action 0 is ACTION_DOWN; repeats from a held key are skipped so startTalk runs once per
         // press.
         if (event.getAction() == 0 && event.getRepeatCount() == 0) {
            this.activity.startTalk();
         }

         if (event.getAction() == 1) {
            this.activity.stopTalk();
         }

         // Returns true for every action of these keys, repeats included, so none reaches other
         // handlers.
         return true;
      }
   }
}
