/*
 * Applies one edit from a text, speed or brightness control to a shared TextLightSide and then
 * redraws the preview. kind picks the field: 0 sets the text, 1 the speed, and any other value the
 * brightness. Every branch passes the full set of captured values to
 * PhoneLightActivity.refreshPreview. Because config is mutated in place, other holders of the same
 * TextLightSide see the change.
 */
package app.installer;

import android.widget.Button;
import android.widget.TextView;

import com.zalmevik.installer.PhoneLightActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SettingsBinder implements Function1 {
    public final Button button;
    public final PhoneLightActivity activity;
    public final TextLightSide config;
    public final boolean enabled;
    public final List items;
    public final TextView label;
    public final TextLightSide fallback;
    public final Ref.LongRef ref;
    public final Side selected;
    public final Ref.ObjectRef onChange;
    public final int kind;
    public final PixelPreviewView tracker;

    /**
     * The constructor captures everything refreshPreview needs, so each control can redraw the
     * preview without looking anything up.
     */
    public SettingsBinder(TextLightSide config, Ref.ObjectRef onChange, boolean enabled, TextLightSide fallback, PhoneLightActivity activity, List items, Side selected, Ref.LongRef ref, PixelPreviewView tracker, TextView label, Button button, int kind) {
        this.kind = kind;
        this.config = config;
        this.onChange = onChange;
        this.enabled = enabled;
        this.fallback = fallback;
        this.activity = activity;
        this.items = items;
        this.selected = selected;
        this.ref = ref;
        this.tracker = tracker;
        this.label = label;
        this.button = button;
    }

    @Override
    public final Object invoke(Object value) {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                {
                    String s = (String) value;
                    Intrinsics.checkNotNullParameter(s, "it");
                    TextLightSide side = this.config;
                    side.getClass();
                    side.text = s;
                    PhoneLightActivity.refreshPreview(this.onChange, this.enabled, this.fallback, this.activity, this.items, this.selected, side, this.ref, this.tracker, this.label, this.button);
                    return unit;
                }
            case 1:
                {
                    int speed = (Integer) value;
                    TextLightSide side = this.config;
                    // The value is stored as given, with no range check at this point.
                    side.speed = speed;
                    PhoneLightActivity.refreshPreview(this.onChange, this.enabled, this.fallback, this.activity, this.items, this.selected, side, this.ref, this.tracker, this.label, this.button);
                    return unit;
                }
            default:
                {
                    int brightness = (Integer) value;
                    TextLightSide side = this.config;
                    side.brightness = brightness;
                    PhoneLightActivity.refreshPreview(this.onChange, this.enabled, this.fallback, this.activity, this.items, this.selected, side, this.ref, this.tracker, this.label, this.button);
                    return unit;
                }
        }
    }
}
