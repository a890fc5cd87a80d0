/*
 * Delivers a thumbnail load result to a TrimTimelineView on the main thread. The result is applied
 * only if the view is still attached and its generation still matches the one the load was started
 * for. Otherwise the bitmaps are recycled, because nothing else will use them.
 */
package app.installer;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Result;

public final class ThumbnailPost implements Runnable {
    public final TrimTimelineView owner;
    public final long targetGeneration;
    public final ArrayList bitmaps;
    public final Object result;

    public ThumbnailPost(TrimTimelineView owner, long targetGeneration, ArrayList bitmaps, Object result) {
        this.owner = owner;
        this.targetGeneration = targetGeneration;
        this.bitmaps = bitmaps;
        this.result = result;
    }

    @Override
    public final void run() {
        boolean canApply;
        TrimTimelineView owner = this.owner;
        if (owner.isAttachedToWindow()) {
            long number = this.targetGeneration;
            long number2 = owner.generation;
            canApply = number == number2;
        } else {
            canApply = false;
        }
        if (canApply) {
            owner.loadingBadge.setVisibility(View.GONE);
            // The retry button is shown only when the outcome is a Result.Failure failure, and is
            // hidden otherwise. Partial frames from a failed load are still kept.
            owner.retryButton.setVisibility(this.result instanceof Result.Failure ? View.VISIBLE : View.GONE);
            // The view takes ownership of the list here, and redrawing the playhead view shows the
            // new frames.
            owner.thumbnails = this.bitmaps;owner.playheadView.invalidate();
            return;
        }
        // Results for a stale or detached view are discarded
        Iterator it = this.bitmaps.iterator();
        while (it.hasNext()) {
            Bitmap bitmap = (Bitmap) it.next();
            bitmap.recycle();
        }
    }
}
