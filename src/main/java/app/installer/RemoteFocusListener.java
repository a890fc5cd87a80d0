/*
 * Stops talking on the activity whenever the view loses focus, so talking does not go on after
 * focus moves away; gaining focus does nothing.
 */
package app.installer;

import android.view.View;

import com.zalmevik.installer.RemotePhoneActivity;

public final class RemoteFocusListener implements View.OnFocusChangeListener {
   public final RemotePhoneActivity activity;

   public RemoteFocusListener(RemotePhoneActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      if (!hasFocus) {
         this.activity.stopTalk();
      }
   }
}
