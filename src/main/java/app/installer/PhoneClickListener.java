/*
 * Click handler shared by two PhoneActivity controls and chosen by kind. Kind 0 asks the activity
 * to refresh its status with the dirty flag set. Any other kind opens PhoneUpdateActivity.
 */
package app.installer;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zalmevik.installer.PhoneActivity;
import com.zalmevik.installer.PhoneUpdateActivity;

public final class PhoneClickListener implements View.OnClickListener {
    public final int kind;
    public final PhoneActivity activity;

    public PhoneClickListener(PhoneActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0 -> {
                boolean isDirty = true;
                this.activity.refreshStatus(isDirty);
            }
            default -> {
                Context context = this.activity;
                Intent intent = new Intent(context, PhoneUpdateActivity.class);
                // install_ready is true only when UpdateManager holds a non-null readyApk at the
                // moment of the click. The update screen therefore receives a snapshot of that
                // state, not a live link to it.
                boolean hasUpdateApplied = UpdateManager.readyApk != null;
                intent = intent.putExtra("install_ready", hasUpdateApplied);
                context.startActivity(intent);
            }
        }
    }
}
