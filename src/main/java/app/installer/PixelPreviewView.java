/*
 * Renders a side's light pixels as an enlarged, unfiltered bitmap. Each frame pulls a byte buffer
 * of levels from pixelSource, maps it to colours in pixels and copies the result into bitmap.
 * FRONT draws the whole bitmap at once; other sides draw each SegmentTable segment as its own
 * column range, placed left to right with its gap after it. While a source supplies data and the
 * view is visible, drawing reschedules itself every 90 ms. buildSideLayout can wrap a non-FRONT
 * view with one button per segment and a PreviewSideView that enlarges the selected segment,
 * sharing selected and drawRegion with this view.
 */
package app.installer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PixelPreviewView extends View {
    public final app.installer.Side side;
    public final Bitmap bitmap;
    /**
     * ARGB buffer with one entry per bitmap pixel, rewritten in full by updatePixels.
     */
    public final int[] pixels;
    public final Paint paint;
    /**
     * Supplies the level buffer, which must hold at least side.width*side.height bytes; when it is
     * null, the preview draws black and stops repeating.
     */
    public kotlin.jvm.functions.Function0 pixelSource;
    public final List items;
    /**
     * Sum of every segment's width plus its gap: the horizontal extent of the segmented layout in
     * source pixels.
     */
    public final int totalWidth;
    /**
     * Reused by drawRegion so that each draw does not allocate new rectangles.
     */
    public final Rect srcRect;
    public final RectF dstRect;
    /**
     * Segment shown in the side view, or null when there is none; toggled by ItemClickListener.
     */
    public Segment selected;
    public static final int INITIAL_INDEX = 0;
    /**
     * Lets the 90 ms redraw loop continue; it starts as true.
     */
    public boolean animating;
    public PreviewSideView sideView;

    public PixelPreviewView(Context context, app.installer.Side side) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(side, "side");
        this.side = side;
        Bitmap bm = Bitmap.createBitmap(side.width, side.height, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bm, "createBitmap(...)");
        bitmap = bm;
        pixels = new int[side.width * side.height];
        Paint paint = new Paint();
        // Filtering and anti-aliasing are off so that each source pixel scales up as a sharp
        // block.
        paint.setFilterBitmap(false);
        paint.setAntiAlias(false);
        this.paint = paint;
        srcRect = new Rect();
        dstRect = new RectF();
        List segments = SegmentTable.segments;
        items = segments;
        int total = 0;
        for (Segment segment : (List<Segment>) items) {
            total += segment.width + segment.mobileGapAfter;
        }
        totalWidth = total;
        animating = true;
        setContentDescription(side.label.concat("原生像素预览"));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(side.width, widthMeasureSpec);
        // Keeps the aspect of the drawn content: for a non-FRONT side with height 10 and
        // totalWidth 500, a width of 1000 gives a height of 20.
        int height = MathKt.roundToInt((float) width * side.height
            / (side == app.installer.Side.FRONT ? side.width : totalWidth));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /** 从数据源刷新像素缓冲并写入位图，有数据时返回 true */
    public final boolean updatePixels() {
        byte[] vehicle = pixelSource != null ? (byte[]) pixelSource.invoke() : null;
        for (int index = 0; index < pixels.length; index++) {
            byte level = vehicle != null ? vehicle[index] : 0;
            // Maps a level of 0 to 31 onto 0 to 255; level 31 gives 255 and level 16 gives 131.
            int gray = level * 255 / 31;
            int rgb;
            if (side == app.installer.Side.FRONT) {
                rgb = Color.rgb(gray, gray, gray);
            } else {
                int column = index % side.width;
                int row = index / side.width;
                // 从第 4 行起两侧按行内收，收掉的边缘像素画成暗灰色
                if (row >= 4 && (column < row - 3 || 245 - column < row - 3)) {
                    rgb = Color.rgb(45, 45, 45);
                } else {
                    // Red follows the grey value, while green and blue scale the level by
                    // SegmentTable's greenScale and blueScale over 31.
                    rgb = Color.rgb(gray, SegmentTable.greenScale * level / 31, level * SegmentTable.blueScale / 31);
                }
            }
            pixels[index] = rgb;
        }
        int drawWidth = side.width;
        // The stride equals side.width, so the buffer maps row by row onto the whole bitmap.
        bitmap.setPixels(pixels, 0, drawWidth, 0, 0, drawWidth, side.height);
        // True only when a buffer was supplied; onDraw uses this to decide whether to keep
        // animating.
        return vehicle != null;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        boolean drivingEvents = updatePixels();
        float yOffset = 0.0f;
        if (side == app.installer.Side.FRONT) {
            float scaleX = ((float) getWidth()) / side.width;
            // The horizontal scale is also applied vertically, which keeps pixels square.
            drawRegion(canvas, 0, side.width, 0.0f, scaleX);
        } else {
            float scaleX = ((float) getWidth()) / totalWidth;
            for (Segment segment : (List<Segment>) items) {
                drawRegion(canvas, segment.start, segment.width, yOffset, scaleX);
                // yOffset is passed as the left edge, so segments run left to right, each followed
                // by its mobileGapAfter gap in scaled pixels.
                yOffset += (segment.width + segment.mobileGapAfter) * scaleX;
            }
        }
        // Redraws again in 90 ms only while data flows, animating is set, and both the view and
        // its window are visible, so hidden previews stop polling.
        if (drivingEvents && animating && isShown() && getWindowVisibility() == View.VISIBLE) {
            postInvalidateDelayed(90L);
        }
    }

    /** 将位图从 segmentWidth 列起的一段区域按比例绘制到画布 */
    public final void drawRegion(Canvas canvas,
            int segmentWidth, int width, float segmentOffset, float scale) {
        Bitmap bitmap = this.bitmap;
        Rect rect = srcRect;
        // segmentWidth is used as the first source column and width as the column count; the full
        // bitmap height is always taken.
        rect.set(segmentWidth, 0, segmentWidth + width, side.height);
        RectF rectF = dstRect;
        // The destination starts at segmentOffset and scales both axes by scale.
        rectF.set(segmentOffset, 0.0f, segmentOffset + width * scale, side.height * scale);
        Paint paint = this.paint;
        canvas.drawBitmap(bitmap, rect, rectF, paint);
    }

    public final View buildSideLayout(boolean wrapInContainer) {
        app.installer.Side side = this.side;
        // Returns this view itself for FRONT or when wrapping is not requested. Otherwise the
        // returned vertical layout holds this view, a row of segment buttons and a hidden
        // PreviewSideView, so this view must not already have a parent.
        if (side == app.installer.Side.FRONT || !wrapInContainer) {
            return this;
        }
        PreviewSideView previewSideView = new PreviewSideView(this, getContext());
        previewSideView.setVisibility(View.GONE);
        // Stored on this preview; ItemClickListener receives the same instance.
        sideView = previewSideView;
        Context context = getContext();
        Context context1 = context;
        LinearLayout linearLayout = new LinearLayout(context1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(this, lp);

        Context context3 = linearLayout.getContext();
        Context context4 = context3;
        LinearLayout linearLayout3 = new LinearLayout(context4);
        int capacity = CollectionsKt.collectionSizeOrDefault(items, 10);
        ArrayList arrayList = new ArrayList(capacity);
        Iterator<Segment> iterator = items.iterator();
        while (iterator.hasNext()) {
            Segment segment = iterator.next();
            Context context5 = linearLayout3.getContext();
            Intrinsics.checkNotNullExpressionValue(context5, "getContext(...)");

            // One button is created per segment in items order, so a button's index equals its
            // segment's index.
            View linkButton = PhoneBinding.createLinkButton(context5, segment.label, new NoOpAction(1));
            linkButton.setContentDescription("".concat(segment.label));
            linkButton.setPadding(0, 0, 0, 0);
            Context context6 = linkButton.getContext();
            Intrinsics.checkNotNullExpressionValue(context6, "getContext(...)");
            // Zero width with weight 1 shares the row equally among the buttons, each 44 dp tall.
            LinearLayout.LayoutParams segParams = new LinearLayout.LayoutParams(0, PhoneBinding.dpToPx(context6, 44), 1.0f);
            // Every button except the last gets a 6 dp gap on its right.
            if (!segment.equals(CollectionsKt.last(items))) {
                Context context8 = linkButton.getContext();
                Context context9 = context8;
                Intrinsics.checkNotNullExpressionValue(context9, "getContext(...)");
                segParams.rightMargin = PhoneBinding.dpToPx(context9, 6);
            }
            linearLayout3.addView(linkButton, segParams);
            arrayList.add(linkButton);
        }
        // Listeners are attached only after all buttons exist, because each listener receives the
        // full list to restyle.
        for (int i1 = 0; i1 < arrayList.size(); i1++) {
            ((Button) arrayList.get(i1))
                .setOnClickListener(new ItemClickListener(this, i1, previewSideView, arrayList, linearLayout3));
        }
        // Styles the initial state, in which nothing is selected.
        updateButtons(arrayList, this, linearLayout3);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Context context10 = linearLayout.getContext();
        Intrinsics.checkNotNullExpressionValue(context10, "getContext(...)");
        // Converts 8 dp to pixels with rounding: at density 2.75 this gives 22.5, truncated to 22.
        lp2.topMargin = (int) (8 * context10.getResources().getDisplayMetrics().density + 0.5f);
        linearLayout.addView(linearLayout3, lp2);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Context context11 = linearLayout.getContext();
        Intrinsics.checkNotNullExpressionValue(context11, "getContext(...)");
        lp3.topMargin = (int) (8 * context11.getResources().getDisplayMetrics().density + 0.5f);
        // The side view sits below the buttons and stays GONE until a segment is chosen.
        linearLayout.addView(previewSideView, lp3);
        return linearLayout;
    }

    /** 更新按钮 */
    public static final void updateButtons(ArrayList buttons, PixelPreviewView view, LinearLayout linearLayout) {
        int i1 = 0;
        for (Object button : buttons) {
            int j1 = i1 + 1;
            // Throws if the running index has wrapped past Integer.MAX_VALUE.
            if (i1 < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            Button button2 = (Button) button;
            // Matching relies on buttons and items sharing the same order.
            boolean contentEquals = Intrinsics.areEqual(view.selected, view.items.get(i1));
            button2.setSelected(contentEquals);
            Context context = linearLayout.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            // Selected buttons use the accent fill and ink; the others use the surface colour and
            // normal text.
            int background = contentEquals ? Theme.palette.accent.fill : Theme.palette.surface;
            button2.setBackground(Theme.rippleBackground(context, background, 12));
            button2.setTextColor(contentEquals ? Theme.palette.accent.ink : Theme.palette.text);
            i1 = j1;
        }
    }

}
