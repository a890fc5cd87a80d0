/*
 * Draws a poster frame inside a fixed-ratio crop frame and lets the user pan and pinch-zoom where
 * the video sits. onSizeChanged computes the frame and an even-odd mask path. onDraw scales the
 * bitmap into frame coordinates through the shared transform and dims everything outside the
 * frame. Each pointer change records a starting gesture and draw rect. Each move then turns the
 * gesture into a new zoom and 0..100 offsets in the transform and tells the listener to apply
 * them. Touch is ignored until a poster is set.
 */
package app.installer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import com.zalmevik.installer.PhoneLightActivity;

public final class VideoPreviewView extends View {
    /**
     * Bitmap filtering smooths the scaled poster.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Side side;
    public final VideoLightSide transform;
    public final VideoEditorTask listener;
    public final InstallerNavTask gestureCallback;
    public final RectF frameRect = new RectF();
    public final Path clipPath = new Path();
    public Bitmap poster;
    public boolean dragging;
    public PinchGesture pinchStart;
    public RectF startFrame;
    /**
     * Zoom percentage at gesture start; a pinch scales it by the ratio of spans.
     */
    public int baseSize = 100;

    public VideoPreviewView(
        PhoneLightActivity activity,
        Side side,
        VideoLightSide transform,
        VideoEditorTask listener,
        InstallerNavTask gestureCallback
    ) {
        super(activity);
        this.side = side;
        this.transform = transform;
        this.listener = listener;
        this.gestureCallback = gestureCallback;
        setContentDescription(side.label.concat("视频取景预览"));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.BLACK);
        background.setCornerRadius(PhoneBinding.dpToPx(activity, 8));
        setBackground(background);
        setClipToOutline(true);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        // Height is 52% of the width; e.g. 500 px wide gives 260 px.
        setMeasuredDimension(w, MathKt.roundToInt(w * 0.52f));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // 8 dp of padding, rounded to whole pixels.
        float padding = (int) (8 * getContext().getResources().getDisplayMetrics().density + 0.5F);
        float innerWidth = Math.max(0f, w - padding * 2f);
        // The frame keeps the side's aspect ratio across the inner width and is centred
        // vertically.
        float innerHeight = innerWidth * side.ratioHeight / side.ratioWidth;
        frameRect.set(padding, (h - innerHeight) / 2f, w - padding, (h + innerHeight) / 2f);
        clipPath.reset();
        clipPath.setFillType(Path.FillType.EVEN_ODD);
        clipPath.addRect(0f, 0f, w, h, Path.Direction.CW);
        // With even-odd fill, the area inside the frame is cut out, so the path covers only what
        // lies around it.
        clipPath.addRect(frameRect, Path.Direction.CW);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Bitmap source = poster;
        if (source != null) {
            RectF drawRect = PhoneBinding.computeDrawRect(source.getWidth(), source.getHeight(), side, transform);
            // drawRect is in side units, where the frame is ratioWidth wide, so a single scale
            // maps it to pixels.
            float ratio = frameRect.width() / side.ratioWidth;
            canvas.save();
            canvas.translate(frameRect.left, frameRect.top);
            canvas.scale(ratio, ratio);
            canvas.drawBitmap(source, null, drawRect, paint);
            canvas.restore();
            // Semi-transparent black over the area outside the frame.
            paint.setColor(0x77000000);
            canvas.drawPath(clipPath, paint);
        } else {
            paint.setColor(Theme.palette.text);
            paint.setTextSize((int) (14 * getContext().getResources().getDisplayMetrics().density + 0.5F));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("等待视频画面", getWidth() / 2f, getHeight() * 0.72f, paint);
        }
        // The frame outline is drawn in both cases; fill style is restored afterwards because the
        // paint is shared.
        paint.setColor(Color.rgb(217, 183, 121));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((int) (2 * getContext().getResources().getDisplayMetrics().density + 0.5F));
        canvas.drawRect(frameRect, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Bitmap image = poster;
        if (image == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // -1 means no pointer is excluded.
                beginGesture(this, event, image, -1);
                // Stops scrolling parents from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                beginGesture(this, event, image, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The leaving pointer is excluded, so the gesture restarts from the fingers that
                // remain and the view does not jump.
                int excluded = event.getActionIndex();
                beginGesture(this, event, image, excluded);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                PinchGesture gesture = computeGesture(event, -1);
                PinchGesture start = pinchStart;
                RectF start2 = startFrame;
                RectF frame = frameRect;
                float ratio = frame.width() / side.ratioWidth;
                // Moves are skipped when no start is recorded or the frame has zero width.
                if (start != null && start2 != null && ratio > 0) {
                    int oldX = transform.x;
                    int oldY = transform.y;
                    int oldZoom = transform.zoom;
                    // Zoom changes only when both spans exceed 1 px, i.e. with two fingers down.
                    // Example: base 100 and span 200 against a start span of 100 give 200, clamped
                    // to 50..300.
                    if (gesture.span > 1f && start.span > 1f)
                        transform.zoom = RangesKt.coerceIn(
                                MathKt.roundToInt(baseSize * gesture.span / start.span), 50, 300);
                    // The draw rect is recomputed at the new zoom, so the offsets reflect the new
                    // video size.
                    RectF drawRect =
                            PhoneBinding.computeDrawRect(image.getWidth(), image.getHeight(), side, transform);
                    int nextX = computeOffset(
                            ratio,
                            start.x,
                            gesture.x,
                            frame.left,
                            start2.left,
                            start2.width(),
                            drawRect.width(),
                            side.ratioWidth,
                            oldX);
                    int nextY = computeOffset(
                            ratio,
                            start.y,
                            gesture.y,
                            frame.top,
                            start2.top,
                            start2.height(),
                            drawRect.height(),
                            side.ratioHeight,
                            oldY);
                    // The transform and listener are touched only when something changed.
                    if (nextX != oldX || nextY != oldY || transform.zoom != oldZoom) {
                        transform.x = nextX;
                        transform.y = nextY;
                        invalidate();
                        listener.invoke();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    pinchStart = null;
                    startFrame = null;
                    ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
                    // Ending a drag also cancels gestureCallback.
                    gestureCallback.invoke();
                }
                break;
        }
        // Consumes events while dragging and also the closing up or cancel event.
        return dragging || event.getActionMasked() == MotionEvent.ACTION_UP
            || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
    }

    public static final void beginGesture(VideoPreviewView view, MotionEvent event, Bitmap image, int excluded) {
        view.pinchStart = computeGesture(event, excluded);
        // startFrame is the draw rect at gesture start, in side units.
        RectF rect = PhoneBinding.computeDrawRect(image.getWidth(), image.getHeight(), view.side, view.transform);
        view.startFrame = rect;
        view.baseSize = view.transform.zoom;
    }

    public static PinchGesture computeGesture(MotionEvent event, int excluded) {
        // The first pointer is index 0, unless 0 is the one leaving, in which case it is 1.
        int first = excluded == 0 ? 1 : 0;
        Integer second = null;
        for (int index : RangesKt.until(0, event.getPointerCount())) {
            if (index != first && index != excluded) {
                second = index;
                break;
            }
        }
        float x1 = event.getX(first);
        float y1 = event.getY(first);
        // With a single pointer, the point is that pointer and the span is 0, which disables zoom.
        if (second == null) return new PinchGesture(x1, y1, 0f);
        float dx = event.getX(second) - x1;
        float dy = event.getY(second) - y1;
        // Midpoint and distance; e.g. pointers at (0,0) and (6,8) give point (3,4) and span 10.
        return new PinchGesture(dx / 2f + x1, dy / 2f + y1, (float) Math.hypot(dx, dy));
    }

    public final Bitmap getPoster() { return poster; }

    public final void setPoster(Bitmap value) {
        poster = value;
        invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        if (dragging) {
            dragging = false;
            pinchStart = null;
            startFrame = null;
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
            gestureCallback.invoke();
        }
        // The poster is dropped on detach, which also makes touch return false until a new one is
        // set.
        setPoster(null);
        super.onDetachedFromWindow();
    }

    // Converts the finger movement into a 0..100 position of the video within the frame.
    public static final int computeOffset(
            float ratio,
            float start,
            float current,
            float frameStart,
            float vehicleStart,
            float vehicleFrameSize,
            float newVideoSize,
            int side,
            int current2
    ) {
        // The slack between the frame side and the video size, in side units. When the video fits
        // exactly, the position cannot move, so the old value is kept.
        float delta = side - newVideoSize;
        if (Math.abs(delta) < 0.01f) return current2;
        // The point under the finger at start, measured from the video's start edge, in side
        // units.
        float anchor = (start - frameStart) / ratio - vehicleStart;
        float newAnchor = (current - frameStart) / ratio;
        // Keeps the same relative point of the video under the finger after a zoom, then turns the
        // new edge into a percentage of the slack. Example: ratio 1, frameStart 0, start 60,
        // vehicleStart -25, sizes 150, side 100, finger at 50: anchor 85, offset -35, and -35 ×
        // 100 / -50 = 70.
        float offset = newAnchor - anchor * newVideoSize / vehicleFrameSize;
        return RangesKt.coerceIn(MathKt.roundToInt(offset * 100 / delta), 0, 100);
    }

}
