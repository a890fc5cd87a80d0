/*
 * Lays out a car diagram. After the normal FrameLayout pass, every child except the first is moved
 * around the center according to its tag, keeping its measured size.
 */
package app.installer;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

public final class CarLayout extends FrameLayout {
    public CarLayout(Context context) {
        super(context);
    }

    public final int dpToPx(int dp) {
        float density = this.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel; e.g. 52 dp at density 2.625 is
        // 136.5 + 0.5, giving 137.
        return (int) ((float) dp * density + 0.5F);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int centerX = this.getWidth() / 2;
        int centerY = this.getHeight() / 2;
        int i = this.dpToPx(52);
        int available = this.getWidth() / 2 - this.dpToPx(80);
        // The door offset is 52 dp, shrunk on narrow views to half the width minus 80 dp and never
        // below zero. For example, at density 2 and width 360 px it is min(104, 180 − 160) = 20
        // px.
        int doorSpread = Math.min(i, available < 0 ? 0 : available);
        int index = 1;
        int childCount = this.getChildCount();

        // The first child is left where FrameLayout placed it.
        for (; index < childCount; ++index) {
            View child = this.getChildAt(index);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int x;
            if (Intrinsics.areEqual(child.getTag(), "left")) {
                // Left children end doorSpread before the center and right children start
                // doorSpread after it, so the two mirror each other.
                x = centerX - doorSpread - childWidth;
            } else if (Intrinsics.areEqual(child.getTag(), "right")) {
                x = centerX + doorSpread;
            } else if (Intrinsics.areEqual(child.getTag(), "cabin1")) {
                x = centerX - this.dpToPx(84);
            } else if (Intrinsics.areEqual(child.getTag(), "cabin2")) {
                x = centerX + this.dpToPx(4);
            } else {
                x = centerX - childWidth / 2;
            }

            int y;
            if (Intrinsics.areEqual(child.getTag(), "front")) {
                y = this.dpToPx(12);
            } else if (Intrinsics.areEqual(child.getTag(), "rear")) {
                y = this.getHeight() - childHeight - this.dpToPx(12);
            } else if (!Intrinsics.areEqual(child.getTag(), "left") && !Intrinsics.areEqual(child.getTag(), "right")) {
                y = centerY - childHeight / 2;
            } else {
                // Side children sit 56 dp above center; front and rear hug the top and bottom
                // edges by 12 dp, and all other tags are centered vertically.
                y = centerY - this.dpToPx(56) - childHeight / 2;
            }

            child.layout(x, y, x + childWidth, y + childHeight);
        }

    }

}
