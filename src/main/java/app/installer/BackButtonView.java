/*
 * A 48 dp back button drawn as a stroked chevron. onDraw scales the path to the view's shorter
 * side. The constructor sets the paint, the accessibility text, a ripple background and the layout
 * params, and wires clicks to onBack through ActionClickListener.
 */
package app.installer;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import kotlin.jvm.functions.Function0;

public final class BackButtonView extends View {

    public final Paint strokePaint;

    @Override
    public CharSequence getAccessibilityClassName() {
        // Reported as a Button so accessibility services announce it as one, although it is a
        // plain View.
        return "android.widget.Button";
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The geometry is given in fractions of the shorter side, so a non-square view draws it
        // anchored at the top-left. For example, size 96 px gives a 5.28 px stroke through (54.72,
        // 28.8), (35.52, 48) and (54.72, 67.2).
        strokePaint.setStrokeWidth(0.055F * size);
        Path path = new Path();
        {
            Path building = path;
            building.moveTo(0.57F * size, 0.30F * size);
            building.lineTo(0.37F * size, 0.50F * size);
            building.lineTo(0.57F * size, 0.70F * size);
        }
        canvas.drawPath(path, this.strokePaint);
    }

    public BackButtonView(InstallerBaseActivity activity, Function0 onBack) {
        super(activity);
        // Round caps and joins soften the chevron's tip and ends.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Theme.palette.text);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint = paint;
        this.setContentDescription("返回".concat("上一级"));
        this.setFocusable(true);
        this.setClickable(true);
        // Ripple uses the accent color at a fixed translucent alpha.
        this.setBackground(new RippleDrawable(ColorStateList.valueOf((Theme.palette.accent.ink & 0xffffff) | 0x33000000),
                new ColorDrawable(0), null));
        ViewGroup.MarginLayoutParams params = new
                LinearLayout.LayoutParams(PhoneBinding.contextDp(activity, 48), PhoneBinding.contextDp(activity, 48));
        params.setMarginEnd(PhoneBinding.contextDp(activity, 4));
        this.setLayoutParams(params);
        this.setOnClickListener(new ActionClickListener(onBack, 6));
    }

}
