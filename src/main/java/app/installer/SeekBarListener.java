/*
 * Connects a SeekBar to a value setter: each user change is shifted by offset, passed to
 * valueSink, shown in label through labelFormatter, and saved as a draft on the activity.
 */
package app.installer;

import android.widget.SeekBar;
import android.widget.TextView;

import com.zalmevik.installer.PhoneLightActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int offset;
    public final Function1 valueSink;
    public final TextView label;
    public final Function1 labelFormatter;
    public final PhoneLightActivity activity;

    public SeekBarListener(int offset, Function1 valueSink, TextView label, Function1 labelFormatter, PhoneLightActivity activity) {
        this.offset = offset;
        this.valueSink = valueSink;
        this.label = label;
        this.labelFormatter = labelFormatter;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        Intrinsics.checkNotNullParameter(bar, "bar");
        // Programmatic changes are ignored, so they neither write the value nor save a draft.
        if (!fromUser) return;

        // The offset maps progress into the value range; progress 0 with offset 1 yields 1.
        int displayProgress = progress + offset;
        valueSink.invoke(displayProgress);
        label.setText((CharSequence) labelFormatter.invoke(bar.getProgress() + offset));
        // Saves after every step of a drag, not only on release.
        activity.saveDraft2();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
        Intrinsics.checkNotNullParameter(bar, "bar");
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        Intrinsics.checkNotNullParameter(bar, "bar");
    }
}
