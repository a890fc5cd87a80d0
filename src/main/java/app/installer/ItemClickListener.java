/*
 * Click handler for one segment button: it toggles that segment as the preview's selection, shows
 * or hides the enlarged side view to match, and restyles every button.
 */
package app.installer;

import android.view.View;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class ItemClickListener implements View.OnClickListener {
    public final PixelPreviewView preview;
    public final int position;
    public final PreviewSideView sideView;
    public final ArrayList buttons;
    public final LinearLayout container;

    public ItemClickListener(PixelPreviewView preview, int position, PreviewSideView sideView, ArrayList buttons, LinearLayout container) {
        this.preview = preview;
        this.position = position;
        this.sideView = sideView;
        this.buttons = buttons;
        this.container = container;
    }

    @Override
    public final void onClick(View view) {
        PixelPreviewView preview = this.preview;
        Object segment = preview.items.get(position);
        // Clicking the segment that is already selected clears the selection; clicking any other
        // segment selects it.
        preview.selected = Intrinsics.areEqual((Segment) segment, preview.selected) ? null : (Segment) segment;
        Segment segment2 = preview.selected;
        String desc = segment2 != null ? "" + segment2.label + "" : null;
        sideView.setContentDescription(desc);
        sideView.setVisibility(preview.selected == null ? View.GONE : View.VISIBLE);
        // The side view's measured height depends on the selected segment, so it must be
        // re-measured, not only redrawn.
        sideView.requestLayout();
        sideView.invalidate();
        PixelPreviewView.updateButtons(buttons, preview, container);
    }
}
