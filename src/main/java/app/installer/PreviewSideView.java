/*
 * Enlarged view of the segment selected in a PixelPreviewView. It draws that segment's columns
 * across its full width by reusing the preview's updatePixels and drawRegion, and it draws nothing
 * while no segment is selected.
 */
package app.installer;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import kotlin.math.MathKt;
import kotlin.jvm.internal.Intrinsics;

public final class PreviewSideView extends View {
    public final PixelPreviewView preview;

    public PreviewSideView(PixelPreviewView preview, Context context) {
        super(context);
        this.preview = preview;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Segment segment = preview.selected;
        if (segment != null) {
            boolean changed = preview.updatePixels();
            // The scale makes the segment's columns fill the width, and the same factor sets the
            // height.
            float scale = ((float) getWidth()) / segment.width;
            preview.drawRegion(canvas, segment.start, segment.width, 0.0f, scale);
            // Repeats every 90 ms under the same conditions as the main preview.
            if (changed && preview.animating && isShown() && getWindowVisibility() == View.VISIBLE) {
                postInvalidateDelayed(90L);
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        PixelPreviewView view = preview;
        int width = getDefaultSize(view.side.width, widthMeasureSpec);

        Segment selected = preview.selected;
        int height = 0;
        if (selected != null) {
            // For a width of 1080, side height 10 and a 60-column segment, the height is 180;
            // without a selection the view asks for 0.
            height = MathKt.roundToInt((float) width * view.side.height / selected.width);
        }

        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }
}
