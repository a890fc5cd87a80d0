/*
 * A full-size overlay that centers a spinner, a title, a message and an action button in one
 * vertical column. The constructor builds and styles the views and wraps the column in a
 * ScrollView that fills the frame. showResult then switches the panel to its finished state by
 * hiding the spinner, filling in the texts and revealing the button. The button is wired to the
 * action passed in at construction.
 */
package app.installer;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalmevik.installer.RemotePhoneActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ResultPanelView extends FrameLayout {
    public static final int DEFAULT_MODE = 0;
    public final TextView messageView;
    public final TextView titleView;
    public final ScrollView contentScroll;
    public final ProgressBar progressBar;
    public final Button actionButton;

    /**
     * Build a panel with a full-screen progress + centered result layout.
     */
    public ResultPanelView(RemotePhoneActivity activity, final kotlin.jvm.functions.Function0 session) {
        super(activity);
        progressBar = PhoneBinding.createSpinner(activity);
        // The tint is read from Theme.palette.accent.onDark once, at construction, so a later
        // palette change does not recolor an existing spinner.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(Theme.palette.accent.onDark));

        titleView = PhoneBinding.createTextViewDp(activity, "", 16, -919819, true);
        titleView.setGravity(Gravity.CENTER);

        messageView = PhoneBinding.createLabel(activity, "", 13, -4141625, 16);
        messageView.setGravity(Gravity.CENTER);
        // Live region 1 is polite: accessibility services announce new message text when
        // showResult changes it, without interrupting other speech.
        messageView.setAccessibilityLiveRegion(1);

        actionButton = PhoneBinding.createLinkButton(activity, "\u5f00\u59cb\u67e5\u770b", session);

        setBackgroundColor(-402323193);

        final LinearLayout resultLayout = new LinearLayout(activity);
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        resultLayout.setGravity(Gravity.CENTER);
        int padH = PhoneBinding.dpToPx(activity, 24);
        int padV = PhoneBinding.dpToPx(activity, 20);
        resultLayout.setPadding(padH, padV, padH, padV);

        // The spinner is a fixed 32dp square with 12dp below it. Title and message use -1 (match
        // parent) width and -2 (wrap content) height, so their centered text spans the column.
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(PhoneBinding.dpToPx(activity, 32), PhoneBinding.dpToPx(activity, 32));
        progressLp.bottomMargin = PhoneBinding.dpToPx(activity, 12);
        resultLayout.addView(progressBar, progressLp);
        resultLayout.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = PhoneBinding.dpToPx(activity, 6);
        resultLayout.addView(messageView, msgLp);
        // The button wraps its text horizontally at a fixed 48dp height, 16dp below the message.
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-2, PhoneBinding.dpToPx(activity, 48));
        btnLp.topMargin = PhoneBinding.dpToPx(activity, 16);
        resultLayout.addView(actionButton, btnLp);

        ScrollView sv = new ScrollView(activity);
        // fillViewport stretches the column to at least the panel height, so center gravity keeps
        // short content vertically centered while long messages can still scroll.
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(resultLayout);
        contentScroll = sv;

        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(contentScroll, scrollLp);
    }

    /**
     * Show a completed result: progress hidden, action enabled.
     */
    public final void showResult(String title, String message, String buttonText) {
        // Only title is checked; message and buttonText go straight to setText.
        Intrinsics.checkNotNullParameter(title, "title");
        setBackgroundColor(-402323193);
        View content = contentScroll;
        if (content == null) {
            Intrinsics.throwUninitializedPropertyAccessException("content");
            throw null;
        }
        // GONE takes the spinner out of layout, so the title moves up into its space.
        content.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        titleView.setText(title);
        messageView.setText(message);
        actionButton.setText(buttonText);
        actionButton.setVisibility(View.VISIBLE);
    }
}
