/*
 * Global appearance state: `isDark` and the current `palette`, which every styling helper reads at
 * call time. `updateColors` must run first to replace the built-in default palette. Views styled
 * earlier keep the colors they were given, so they need styling again after a change. The helpers
 * turn the palette into text and cursor colors, window bar colors, and ripple backgrounds with
 * rounded corners.
 */
package app.installer;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Window;
import android.widget.EditText;

import com.zalmevik.installer.R;

import kotlin.jvm.internal.Intrinsics;

public final class Theme {
    public static boolean isDark;
    public static Colors palette = new Colors(-986901, -328970, -1446425, -2564394, -14669020, -11312551, -14457279, -6865864, -13474421, -8826088, -532773, -638521109, 606358844, new AccentColors(-4199984, -14398148, -8329791));

    public static void applyEditTextColors(EditText editText) {
        editText.setTextColor(palette.text);
        editText.setHintTextColor(palette.secondary);
        editText.setHighlightColor(palette.accent.fill);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursor = editText.getTextCursorDrawable();
            // The cursor drawable is mutated before tinting, so the tint stays on this field's
            // copy and does not spread to other fields that share the drawable.
            if (cursor != null && (cursor = cursor.mutate()) != null) {
                cursor.setTint(palette.accent.ink);
            }
            editText.setTextCursorDrawable(cursor);
        }
    }

    public static void applyWindowTheme(Activity activity) {
        // Picks the platform Material theme that matches `isDark`. It should run before the
        // activity's content is inflated.
        activity.setTheme(isDark ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
        Window window = activity.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(palette.background));
        window.setStatusBarColor(palette.background);
        window.setNavigationBarColor(palette.background);
        int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
        // 8208 = light status bar and light navigation bar flags.
        if (isDark) {
            // The AND with -8209 (the complement of 8208) clears both light-bar flags in dark
            // mode. The OR sets them in light mode.
            systemUiVisibility &= -8209;
        } else {
            systemUiVisibility |= 8208;
        }
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    public static RippleDrawable rippleBackground(Context context, int fillColor, int radius) {
        Intrinsics.checkNotNullParameter(context, "context");
        ColorStateList rippleColor = ColorStateList.valueOf(palette.ripple);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // A `StateListDrawable` uses the first entry that matches. The well-colored entry and the
        // stroked entry come first, and the empty state set comes last as the catch-all with the
        // plain fill.
        stateListDrawable.addState(new int[]{-16842910}, PhoneBinding.createRoundedDrawable(context, palette.well, radius));
        GradientDrawable focusedDrawable = PhoneBinding.createRoundedDrawable(context, fillColor, radius);
        // The stroke is 2 dp wide and uses the accent ink color.
        focusedDrawable.setStroke(PhoneBinding.contextDp(context, 2), palette.accent.ink);
        stateListDrawable.addState(new int[]{16842908}, focusedDrawable);
        stateListDrawable.addState(new int[0], PhoneBinding.createRoundedDrawable(context, fillColor, radius));
        // The mask uses the same radius, so the ripple stays inside the rounded corners.
        return new RippleDrawable(rippleColor, stateListDrawable, PhoneBinding.createRoundedDrawable(context, -1, radius));
    }

    // Picks dark or light from the saved override, else from the system night mode, and reloads the palette.
    public static void updateColors(Context context, Configuration configuration) {
        Colors colors;
        Intrinsics.checkNotNullParameter(context, "context");
        Boolean override = PhoneBinding.readThemeMode(context).override;
        // When the saved override is null, dark mode follows the system: the night bits of
        // `uiMode` (mask 48) equal 32.
        isDark = override != null ? override.booleanValue() : (configuration.uiMode & 48) == 32;
        Configuration themedConfiguration = new Configuration();
        // A configuration context forced to night (32) or day (16) makes every `getColor` below
        // resolve resources for the chosen mode, whatever the system mode is.
        themedConfiguration.uiMode = isDark ? 32 : 16;
        Context themedContext = context.createConfigurationContext(themedConfiguration);
        Configuration darkConfiguration = new Configuration();
        darkConfiguration.uiMode = 32;
        // This color is always read from the night configuration, so the accent's third color
        // stays the same in light mode.
        int softFill = context.createConfigurationContext(darkConfiguration).getColor(R.color.pink_faded);
        int dangerColor = themedContext.getColor(R.color.real_red);
        int surfaceColor = themedContext.getColor(R.color.night_panel);
        int onlineColor = themedContext.getColor(R.color.real_blue);
        // The danger fill blends each channel 7:1 from surface toward danger. For example, a
        // surface red of 240 and a danger red of 200 give (1680 + 200) / 8 = 235.
        colors = new Colors(themedContext.getColor(R.color.morning), surfaceColor, themedContext.getColor(R.color.midDawn), themedContext.getColor(R.color.morning_ripple_background), themedContext.getColor(R.color.morning_text), themedContext.getColor(R.color.morning_secondary_text), onlineColor, dangerColor, themedContext.getColor(R.color.pink_deep), themedContext.getColor(R.color.darkGray), Color.rgb((Color.red(surfaceColor) * 7 + Color.red(dangerColor)) / 8, (Color.green(surfaceColor) * 7 + Color.green(dangerColor)) / 8, (Color.blue(surfaceColor) * 7 + Color.blue(dangerColor)) / 8), themedContext.getColor(R.color.beveled_black_overlay), themedContext.getColor(R.color.night_ripple_background), new AccentColors(themedContext.getColor(R.color.black_ish_red), onlineColor, softFill));
        palette = colors;
    }
}
