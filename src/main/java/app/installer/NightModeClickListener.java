/*
 * Click handler for one appearance choice. When the chosen theme differs from the current one, it
 * stores the choice, re-applies the theme to the activity and rebuilds the activity's UI. When the
 * user is not in touch mode, it also restores focus afterwards.
 */
package app.installer;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RadioButton;

import com.zalmevik.installer.PhoneAppearanceActivity;

import kotlin.jvm.internal.Intrinsics;

public final class NightModeClickListener implements View.OnClickListener {

    public final AppearanceTheme selected;

    public final AppearanceTheme current;

    public final PhoneAppearanceActivity activity;

    public final RadioButton radioButton;

    public NightModeClickListener(AppearanceTheme selected, AppearanceTheme current, PhoneAppearanceActivity activity, RadioButton radioButton) {
        this.selected = selected;
        this.current = current;
        this.activity = activity;
        this.radioButton = radioButton;
    }

    @Override
    public final void onClick(View view) {
        // Clicking the already active option does nothing, which avoids a needless rebuild.
        if (this.selected != this.current) {
            PhoneAppearanceActivity activity = this.activity;
            Intrinsics.checkNotNullParameter(activity, "context");
            AppearanceTheme appearanceTheme = this.selected;
            // Stored as the enum constant's name under "night_mode"; apply persists in the
            // background.
            activity.getSharedPreferences("installer-appearance", Context.MODE_PRIVATE).edit().putString("night_mode", appearanceTheme.name()).apply();
            Configuration configuration = activity.getResources().getConfiguration();
            Intrinsics.checkNotNullExpressionValue(configuration, "getConfiguration(...)");
            Theme.updateColors(activity, configuration);
            // Touch mode is read before buildUi because the rebuild replaces the views. Outside
            // touch mode, focus moves to the button with activity.checkedId, so key or D-pad users
            // keep their place.
            boolean isInTouchMode = this.radioButton.isInTouchMode();
            activity.buildUi();
            if (!isInTouchMode) {
                View checkedButton = (RadioButton) activity.findViewById(activity.checkedId);
                if (checkedButton != null) {
                    checkedButton.requestFocus();
                }
            }
        }
    }
}
