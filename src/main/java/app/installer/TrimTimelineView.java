/*
 * Builds a clip-trimming control. It has a label row for start, end and duration, a 72 dp track
 * holding a playhead view, a loading badge and two edge handles, and a retry button below. timeToX
 * maps times from the shared VideoLightSide into the track width minus one handle inset per side,
 * and refreshLabels uses it to move the handles and rewrite the labels. On reset and on detach,
 * the generation counter is incremented, the delayed hide task is removed, and the pending Future
 * is cancelled. A reset also shows the badge again.
 */
package app.installer;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmevik.installer.PhoneLightActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public final class TrimTimelineView extends LinearLayout {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last background task; reset and detach cancel it with interruption.
     */
    public Future<?> pendingTask;
    /**
     * Incremented every time the pending task is cancelled.
     */
    public long generation;
    public RangeSeekBarView activeHandle;
    public Long playhead;
    public final VideoLightSide range;
    public final ExecutorService worker;
    public final ShellFunction thumbnailLoader;
    public final InstallerNavTask trimListener;
    /**
     * Handle width in pixels (16 dp), reserved at both ends of the track so the handles fit beside
     * the usable span.
     */
    public final int handleInset;
    public final int accentColor;
    public final Paint paint;
    public final TextView startLabel;
    public final TextView endLabel;
    public final TextView durationLabel;
    /**
     * Starts as an empty list and is reset to one on detach.
     */
    public Object thumbnails;
    public final TimelineView playheadView;
    public final LinearLayout loadingBadge;
    public final Button retryButton;
    public final RangeSeekBarView startHandle;
    public final RangeSeekBarView endHandle;
    public final SizeChangeFrame trackView;
    public final ActionRunnable hidePlayheadTask;

    public TrimTimelineView(PhoneLightActivity phoneLightActivity, VideoLightSide videoLightSide, ExecutorService executorService, ShellFunction shellFunction, InstallerNavTask installerNavTask) {
        super(phoneLightActivity);
        Intrinsics.checkNotNullParameter(executorService, "worker");
        this.range = videoLightSide;
        this.worker = executorService;
        this.thumbnailLoader = shellFunction;
        this.trimListener = installerNavTask;
        this.handleInset = PhoneBinding.dpToPx(phoneLightActivity, 16);
        this.accentColor = Color.rgb(232, 184, 77);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.startLabel = PhoneBinding.createLabel(phoneLightActivity, "", 12, Theme.palette.secondary, 16);
        TextView textViewCreateLabel = PhoneBinding.createLabel(phoneLightActivity, "", 12, Theme.palette.secondary, 16);
        // End gravity aligns the end label to the trailing edge of its half of the row.
        textViewCreateLabel.setGravity(Gravity.END);
        this.endLabel = textViewCreateLabel;
        this.durationLabel = PhoneBinding.createLabel(phoneLightActivity, "", 13, 0, 8);
        this.thumbnails = EmptyList.INSTANCE;
        TimelineView timelineView = new TimelineView(phoneLightActivity, this);
        timelineView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        timelineView.setContentDescription("拖动片段位置");
        timelineView.setClickable(true);
        timelineView.setFocusable(true);
        this.playheadView = timelineView;
        LinearLayout linearLayoutCreateLoadingRow = PhoneBinding.createLoadingRow(phoneLightActivity, "读取缩略图…");
        linearLayoutCreateLoadingRow.setPadding(PhoneBinding.dpToPx(phoneLightActivity, 10), 0, PhoneBinding.dpToPx(phoneLightActivity, 8), 0);
        linearLayoutCreateLoadingRow.setBackground(PhoneBinding.createSurfaceBackground(phoneLightActivity, Theme.palette.surface, 8));
        this.loadingBadge = linearLayoutCreateLoadingRow;
        Button buttonCreateTintButton = PhoneBinding.createTintButton(phoneLightActivity, "重试缩略图", new ActionTask(9, this));
        // Starts hidden (GONE); resetPlayhead hides it again.
        buttonCreateTintButton.setVisibility(View.GONE);
        this.retryButton = buttonCreateTintButton;
        this.startHandle = new RangeSeekBarView(this, true);
        this.endHandle = new RangeSeekBarView(this, false);
        this.trackView = new SizeChangeFrame(phoneLightActivity, this);
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout linearLayout = new LinearLayout(phoneLightActivity);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.addView(this.startLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        linearLayout.addView(this.durationLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(this.endLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = PhoneBinding.dpToPx(phoneLightActivity, 8);
        addView(linearLayout, layoutParams);
        this.trackView.addView(this.playheadView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A 152 by 34 dp badge centred on the track.
        this.trackView.addView(this.loadingBadge, new FrameLayout.LayoutParams(PhoneBinding.dpToPx(phoneLightActivity, 152), PhoneBinding.dpToPx(phoneLightActivity, 34), 17));
        // Each handle is one inset wide and full height; refreshLabels positions it horizontally
        // through translation.
        this.trackView.addView(this.startHandle, new FrameLayout.LayoutParams(this.handleInset, -1));
        this.trackView.addView(this.endHandle, new FrameLayout.LayoutParams(this.handleInset, -1));
        addView(this.trackView, new LinearLayout.LayoutParams(-1, PhoneBinding.dpToPx(phoneLightActivity, 72)));
        PhoneBinding.addWithBottomMargin(this, this.retryButton, 0);
        // Runs before layout, when the track width is still 0: 0 minus two insets is negative, so
        // the usable width falls back to 1 and every time maps to about the first inset.
        refreshLabels();
        this.hidePlayheadTask = new ActionRunnable(this, phoneLightActivity, 5);
    }

    public static final float usableWidthOf(TrimTimelineView view) {
        return view.getUsableWidth();
    }

    private final float getUsableWidth() {
        // Track width minus one inset per side, never below 1. A 360 px track with a 48 px inset
        // gives 264; a track narrower than both insets gives 1.
        return Math.max(1, this.trackView.getWidth() - (this.handleInset * 2));
    }

    // Maps a time in milliseconds to an x position on the track, clamped to the clip length
    public final float timeToX(long timeMillis) {
        float f = this.handleInset;
        float usableWidth = getUsableWidth();
        // Fraction of the clip duration, clamped to 0 to 1 so times outside the clip pin to an
        // end. With duration 10000 ms, inset 48 and usable width 264, 2500 ms gives 48 + 0.25*264
        // = 114.
        float f2 = (float) timeMillis / this.range.duration;
        if (f2 < 0.0f) {
            f2 = 0.0f;
        } else if (f2 > 1.0f) {
            f2 = 1.0f;
        }
        return f + (usableWidth * f2);
    }

    public final void resetPlayhead() {
        // Marks older work stale, then drops any queued hide task and cancels the running Future
        // before the UI is reset.
        this.generation++;
        ActionRunnable actionRunnable = this.hidePlayheadTask;
        removeCallbacks(actionRunnable);
        Future<?> future = this.pendingTask;
        if (future != null) {
            future.cancel(true);
        }
        // Shows the badge and hides retry, then queues the hide task 140 ms later; removeCallbacks
        // above keeps only one of these queued.
        this.loadingBadge.setVisibility(View.VISIBLE);
        this.retryButton.setVisibility(View.GONE);
        this.playheadView.invalidate();
        postDelayed(actionRunnable, 140L);
    }

    public final void refreshLabels() {
        VideoLightSide range = this.range;
        // The start handle is shifted left by one inset so its right edge sits on the start time,
        // while the end handle's left edge sits on the end time; both handles stay outside the
        // selected span. A start of 0 puts the start handle at 0 to inset.
        float startX = timeToX(range.start) - this.handleInset;
        this.startHandle.setTranslationX(startX);
        float endX = timeToX(range.end);
        this.endHandle.setTranslationX(endX);
        this.startLabel.setText(CoreUtilsKt.concatStrings("起点 ", PhoneBinding.formatMillis(range.start)));
        this.endLabel.setText(CoreUtilsKt.concatStrings("终点 ", PhoneBinding.formatMillis(range.end)));
        // span() is read as thousandths, so 2500 becomes 2.500 and is stripped to 2.5. Zero is
        // built directly as a plain 0 rather than stripping a zero with scale 3.
        BigDecimal bigDecimalValueOf = BigDecimal.valueOf(range.span(), 3);
        BigDecimal bigDecimalStripTrailingZeros = bigDecimalValueOf.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : bigDecimalValueOf.stripTrailingZeros();
        this.durationLabel.setText(CoreUtilsKt.joinTwo(bigDecimalStripTrailingZeros.toPlainString(), " 秒"));
        this.playheadView.invalidate();
    }

    public final Long getPlayhead() {
        return this.playhead;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach starts a fresh reset: badge shown, retry hidden, hide task queued.
        resetPlayhead();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Same cancellation as resetPlayhead, but it also releases the thumbnail list and leaves
        // the badge alone; super is called last.
        this.generation++;
        removeCallbacks(this.hidePlayheadTask);
        Future<?> future = this.pendingTask;
        if (future != null) {
            future.cancel(true);
        }
        this.thumbnails = EmptyList.INSTANCE;
        super.onDetachedFromWindow();
    }

    public final void setPlayhead(Long playhead) {
        // Redraws the playhead view; null is accepted.
        this.playhead = playhead;
        this.playheadView.invalidate();
    }
}
