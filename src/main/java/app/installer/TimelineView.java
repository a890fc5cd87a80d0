/*
 * Draws a video trim strip and lets the user slide the selected range along it by touch or with
 * the left and right D-pad keys. The range, paint, thumbnails and listeners all live in the shared
 * TrimTimelineView model. Drags and key presses change model.range, refresh its labels and seek
 * its thumbnail loader, and onDraw paints from the same state. A drag runs from ACTION_DOWN, which
 * snapshots the range, through moves that shift it, to finishDrag, which either restores the
 * snapshot or reports the change once. Only the whole range moves here, so its span never changes.
 */
package app.installer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import adbwifi.AdbHelper;
import adbwifi.VehicleBinding;
import com.zalmevik.installer.PhoneLightActivity;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public final class TimelineView extends View {
    public final PhoneLightActivity activity;
    /**
     * anchorStart and anchorEnd are a snapshot taken at touch down; they are used to restore the
     * range on cancel and as the base for every move.
     */
    public long anchorEnd;
    public long anchorStart;
    /**
     * -1 means no drag is in progress; otherwise it holds the id of the pointer that started the
     * drag.
     */
    public int activePointerId = -1;
    /**
     * X of the touch-down point, subtracted from later positions to get the drag distance.
     */
    public float touchOffsetX;
    public final TrimTimelineView model;

    public TimelineView(PhoneLightActivity context, TrimTimelineView trimTimelineView) {
        super(context);
        this.activity = context;
        this.model = trimTimelineView;
    }

    // Ends the current drag; when cancelled the range goes back to where the drag started.
    public final void finishDrag(boolean cancelled) {
        // A second call, such as UP after CANCEL, or a call with no active drag does nothing.
        if (this.activePointerId == -1) {
            return;
        }
        this.activePointerId = -1;
        TrimTimelineView model = this.model;
        if (cancelled) {
            VideoLightSide range = model.range;
            range.start = anchorStart;
            range.end = anchorEnd;
            model.refreshLabels();
            Long boxed = anchorStart;
            // Seeks to the restored start so the preview matches it again.
            model.thumbnailLoader.invoke(boxed);
        } else {
            VideoLightSide range2 = model.range;
            // The trim listener is told only when the drag actually moved the range; moves
            // themselves never notify it.
            if (range2.start != anchorStart || range2.end != anchorEnd) {
                model.trimListener.invoke();
            }
        }
        // Gives touch interception back to the parent, undoing the lock taken at touch down.
        getParent().requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float f = this.model.handleInset;
        // f is the handle inset on both sides, so width holds the right edge of the strip rather
        // than its width; a 300-pixel view with inset 10 draws from 10 to 290.
        float width = getWidth() - f;
        float height = getHeight();
        if (width <= f) {
            return;
        }
        TrimTimelineView trimTimelineView = this.model;
        Paint paint = trimTimelineView.paint;
        paint.setColor(Color.rgb(20, 24, 23));
        canvas.drawRect(f, 0.0f, width, height, paint);
        // The strip is split into seven equal slots, 40 pixels each in that example.
        float f2 = (width - f) / 7;
        Iterator it = ((Iterable) trimTimelineView.thumbnails).iterator();
        int i = 0;
        while (it.hasNext()) {
            Object next = it.next();
            int i2 = i + 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            Bitmap bitmap = (Bitmap) next;
            float f3 = (i * f2) + f;
            // The larger scale makes the bitmap cover the whole slot: an 80x60 bitmap in a 40x60
            // slot gets scale 1, is centered 20 pixels to the left and is clipped to the slot.
            float max = Math.max(f2 / bitmap.getWidth(), height / bitmap.getHeight());
            float width2 = bitmap.getWidth() * max;
            float height2 = bitmap.getHeight() * max;
            float f4 = ((f2 - width2) / 2.0f) + f3;
            float f5 = (height - height2) / 2.0f;
            canvas.save();
            canvas.clipRect(f3, 0.0f, f3 + f2, height);
            canvas.drawBitmap(bitmap, null, new RectF(f4, f5, f4 + width2, f5 + height2), paint);
            canvas.restore();
            i = i2;
        }
        VideoLightSide range = this.model.range;
        float timeToX = this.model.timeToX(range.start);
        float timeToX2 = this.model.timeToX(range.end);
        // Areas before start and after end get the overlay color, while the selected span between
        // them keeps the thumbnails as drawn.
        paint.setColor(-1442115566);
        canvas.drawRect(f, 0.0f, timeToX, height, paint);
        canvas.drawRect(timeToX2, 0.0f, width, height, paint);
        int i3 = this.model.accentColor;
        paint.setColor(i3);
        PhoneLightActivity phoneLightActivity = this.activity;
        // 4 dp rounded to whole pixels, for example density 2.75 gives 11.5 and then 11; bars of
        // that height mark the top and bottom of the selection.
        float dp = (int) ((4 * phoneLightActivity.getResources().getDisplayMetrics().density) + 0.5f);
        canvas.drawRect(timeToX, 0.0f, timeToX2, dp, paint);
        canvas.drawRect(timeToX, height - dp, timeToX2, height, paint);
        Number playhead = this.model.getPlayhead();
        if (playhead != null) {
            long longValue = playhead.longValue();
            // A playhead outside 0 to duration is not drawn.
            if (0L > longValue || longValue > range.duration) {
                playhead = null;
            }
            if (playhead != null) {
                float timeToX3 = this.model.timeToX(playhead.longValue());
                // 2 dp on each side of the playhead x, so the bar is about 4 dp wide.
                float dp2 = (int) ((2 * phoneLightActivity.getResources().getDisplayMetrics().density) + 0.5f);
                paint.setColor(i3);
                canvas.drawRect(timeToX3 - dp2, 0.0f, timeToX3 + dp2, height, paint);
            }
        }
    }

    @Override
    public final boolean onKeyDown(int i, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        long j;
        // 21 and 22 are the D-pad left and right key codes; each press moves the range by 100, and
        // other keys go to the default handling.
        if (i == 21) {
            j = -100;
        } else {
            if (i != 22) {
                return super.onKeyDown(i, event);
            }
            j = 100;
        }
        TrimTimelineView trimTimelineView = this.model;
        long span = trimTimelineView.range.span();
        VideoLightSide range = trimTimelineView.range;
        // Start is clamped to 0 to duration minus span and end follows it, keeping the span: with
        // duration 10000 and span 1000, start 8950 plus 100 becomes 9000 and end becomes 10000.
        range.start = VehicleBinding.coerceLong(range.start + j, 0L, range.duration - span);
        range.end = range.start + span;
        trimTimelineView.refreshLabels();
        Long boxed = range.start;
        trimTimelineView.thumbnailLoader.invoke(boxed);
        // Unlike a drag, every handled key press notifies the listener, even when the clamp left
        // the range unchanged.
        trimTimelineView.trimListener.invoke();
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        int actionMasked = event.getActionMasked();
        TrimTimelineView trimTimelineView = this.model;
        // Masked actions: 0 down, 1 up, 2 move, 3 cancel, 6 secondary pointer up.
        if (actionMasked != 0) {
            if (actionMasked != 1) {
                if (actionMasked != 2) {
                    if (actionMasked == 3) {
                        finishDrag(true);
                        return true;
                    }
                    // Lifting a second finger ends the drag only if it was the finger that started
                    // it.
                    if (actionMasked == 6 && event.getPointerId(event.getActionIndex()) == this.activePointerId) {
                        finishDrag(false);
                        return true;
                    }
                } else {
                    int pointerIndex = event.findPointerIndex(this.activePointerId);
                    if (pointerIndex >= 0) {
                        // The distance from the down point as a fraction of the usable width,
                        // times duration, gives the time shift: 30 pixels over a 200-pixel width
                        // with duration 10000 shifts the range by 1500.
                        float x = (event.getX(pointerIndex) - this.touchOffsetX) / TrimTimelineView.usableWidthOf(trimTimelineView);
                        VideoLightSide range = trimTimelineView.range;
                        long roundFloatToLong = AdbHelper.roundFloatToLong(x * range.duration);
                        long j = this.anchorEnd;
                        long j2 = this.anchorStart;
                        long j3 = j - j2;
                        // The shift is added to the snapshot, not to the current start, so
                        // rounding does not build up over many moves; the clamp keeps the snapshot
                        // span inside 0 to duration.
                        long clampLong = VehicleBinding.coerceLong(j2 + roundFloatToLong, 0L, range.duration - j3);
                        // Labels and seek update only when the start actually changes.
                        if (clampLong != range.start) {
                            range.start = clampLong;
                            range.end = j3 + clampLong;
                            trimTimelineView.refreshLabels();
                            Long boxed = clampLong;
                            trimTimelineView.thumbnailLoader.invoke(boxed);
                        }
                    }
                }
                return true;
            }
            // A normal lift commits the drag before performClick, so click handling sees the final
            // range.
            finishDrag(false);
            super.performClick();
            return true;
        }
        // When the model has an active handle, the down event is refused and this view gets no
        // further events from that gesture.
        if (trimTimelineView.activeHandle != null) {
            return false;
        }
        this.activePointerId = event.getPointerId(0);
        this.touchOffsetX = event.getX();
        VideoLightSide range2 = trimTimelineView.range;
        this.anchorStart = range2.start;
        this.anchorEnd = range2.end;
        // Keeps the parent from taking over the gesture, for example by scrolling, until
        // finishDrag releases it.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public final boolean performClick() {
        // Returns true whatever the superclass returns.
        super.performClick();
        return true;
    }
}
