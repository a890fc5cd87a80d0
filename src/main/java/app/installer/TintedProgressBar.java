/*
 * An indeterminate spinner tinted with the launch_progress color resource and marked not important
 * for accessibility (value 2), so screen readers skip it.
 */
package app.installer;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ProgressBar;

import com.zalmevik.installer.R;

public final class TintedProgressBar extends ProgressBar {
    public TintedProgressBar(Activity activity) {
        super(activity);
        setIndeterminate(true);
        setIndeterminateTintList(ColorStateList.valueOf(activity.getColor(R.color.launch_progress)));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
}
