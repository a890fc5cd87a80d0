/*
 * Custom view that draws a circular gauge: a 270-degree background track, a coloured arc for the
 * percentage, and three centred text lines for the value, the label and the remaining range. The
 * constructor formats the distance once and builds an accessibility description from the same
 * values. onDraw sizes everything from the view bounds and the screen density.
 */
package app.installer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.zalmevik.installer.PhoneActivity;

import java.util.Arrays;
import java.util.Locale;

public final class UsageGaugeView extends View {
    public final int color;
    public final String distanceText;
    public final Double fraction;
    public final String label;
    public final Paint paint;

    public UsageGaugeView(PhoneActivity phoneActivity, String str, Double d, Double d2, int i) {
        super(phoneActivity);
        this.label = str;
        this.fraction = d;
        this.color = i;
        // This one Paint is reused for every shape and text, so
        // onDraw resets each property before use.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Values are rounded to whole numbers; for example 123.6 becomes 124 km, and a null
        // distance shows a dash placeholder.
        String string = d2 != null ? String.format(Locale.US, "%.0f km", Arrays.copyOf(new Object[]{Double.valueOf(d2.doubleValue())}, 1)) : "— km";
        this.distanceText = string;
        String string2 = d != null ? String.format(Locale.US, "%.0f%%", Arrays.copyOf(new Object[]{Double.valueOf(d.doubleValue())}, 1)) : "暂无数据";
        setContentDescription(str + " " + string2 + "，剩余续航 " + string);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float f = getResources().getDisplayMetrics().density;
        float width = getWidth() / 2.0f;
        float i = 12 * f;
        // The radius leaves a 12 dp margin on the shorter side, so the 7 dp stroke stays inside
        // the view. For example, a 200 by 160 dp view at density 1 gets radius 68.
        float min = Math.min(width - i, (getHeight() / 2.0f) - i);
        float width2 = getWidth() / 2.0f;
        float height = getHeight() / 2.0f;
        Paint paint = this.paint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7 * f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Theme.palette.well);
        RectF rectF = new RectF(width2 - min, height - min, width2 + min, height + min);
        // The arc starts at 135 degrees and sweeps 270 degrees clockwise, leaving a 90-degree gap
        // at the bottom.
        canvas.drawArc(rectF, 135.0f, 270.0f, false, paint);
        Double d = this.fraction;
        if (d != null && d.doubleValue() > 0.0d) {
            paint.setColor(this.color);
            // The sweep is fraction times 270 over 100, so a fraction of 50 fills 135 degrees. A
            // null or zero fraction draws only the track.
            canvas.drawArc(rectF, 135.0f, (float) ((d.doubleValue() * 270) / 100), false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Theme.palette.text);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(28 * f);
        String string = d != null ? String.format(Locale.US, "%.0f%%", Arrays.copyOf(new Object[]{Double.valueOf(d.doubleValue())}, 1)) : "—";
        canvas.drawText(string, width2, height - (6 * f), paint);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(11 * f);
        paint.setColor(Theme.palette.secondary);
        canvas.drawText(this.label, width2, height + (17 * f), paint);
        // The distance text reuses the 12 dp margin value as its text size.
        paint.setTextSize(i);
        paint.setColor(Theme.palette.text);
        canvas.drawText(this.distanceText, width2, height + (36 * f), paint);
    }
}
