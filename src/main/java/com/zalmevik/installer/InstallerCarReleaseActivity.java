/*
 * Shows the published head-unit release next to the version last verified on the head unit, and
 * renders its release notes as cards. onCreate builds a fixed layout and stores the status text,
 * spinner, retry button and body container in fields that refreshContent later fills. onResume
 * loads the cached offer, registers callbacks on OfferCache.startHook and
 * InstallFlow.progressListener, redraws, and may start a fetch; onPause clears those callbacks.
 * refreshContent reads the shared static state in OfferCache on each call and rebuilds the body
 * only when the release content has changed.
 */
package com.zalmevik.installer;

import app.installer.CarReleaseAction;
import app.installer.CoreUtilsKt;
import app.installer.InstallFlow;
import app.installer.InstallerBaseActivity;
import app.installer.ListItem;
import app.installer.NavBar;
import app.installer.OfferCache;
import app.installer.PhoneBinding;
import app.installer.PublishedApk;
import app.installer.Section;
import app.installer.Theme;
import app.installer.TintedProgressBar;
import app.installer.WindowInsetsPadder;

import adbwifi.AdbHelper;
import adbwifi.VehicleBinding;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class InstallerCarReleaseActivity extends InstallerBaseActivity {
    public LinearLayout body;

    public Button retryButton;

    public TintedProgressBar spinner;

    public TextView statusText;
    /**
     * Set only between onResume and onPause; refreshContent does nothing while it is false, so
     * callbacks that arrive after a pause cannot touch the views.
     */
    public boolean resumed;
    /**
     * Identity of the content the body now shows; it starts null, so the first refreshContent
     * after onCreate always builds the body.
     */
    public String renderedKey;

    // Bits of defaultsMask pick defaults: 2 = size 14, 4 = primary text color, 8 = regular weight.
    public static TextView newText(InstallerCarReleaseActivity activity, String value, int textSize, int color, int defaultsMask) {
        // Example: mask 14 (2|4|8) gives size 14, the palette text color and regular weight,
        // whatever was passed; mask 4 keeps the given size, uses the palette color, and passes
        // medium=true because bit 8 is clear.
        return activity.newStyledText(value, (defaultsMask & 2) != 0 ? 14 : textSize, (defaultsMask & 4) != 0 ? Theme.palette.text : color, (defaultsMask & 8) == 0);
    }

    public final int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel; at density 2.75, 16dp gives
        // 44.0 + 0.5 = 44.5, which becomes 44.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
    }

    public final void refreshContent() {
        String status;
        // Also returns on a destroyed activity, because refreshContent can run from the OfferCache
        // and InstallFlow callbacks.
        if (!this.resumed || isDestroyed()) {
            return;
        }
        PublishedApk cachedOffer = OfferCache.cachedOffer;
        Long versionCode = VehicleBinding.getInstalledVersion(this);
        TextView textView = this.statusText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        // Status cases in priority order: fetch in progress, then last fetch error, then no cached
        // offer, then no installed version known, then a comparison of the installed and published
        // version codes.
        if (OfferCache.fetching) {
            status = "\u6b63\u5728\u8bfb\u53d6\u7248\u672c\u5185\u5bb9\u2026";
        } else {
            String lastError = OfferCache.lastError;
            if (lastError != null) {
                status = CoreUtilsKt.concatThreeStrings("\u68c0\u67e5\u672a\u5b8c\u6210\uff1a", lastError, " \u00b7 \u8bf7\u91cd\u8bd5");
            } else if (cachedOffer == null) {
                status = "\u6682\u672a\u53d6\u5f97\u7248\u672c\u5185\u5bb9\uff0c\u8bf7\u91cd\u8bd5";
            } else if (versionCode == null) {
                status = CoreUtilsKt.concatThreeStrings("\u5df2\u53d1\u5e03 v", cachedOffer.version, " \u00b7 \u5b89\u88c5\u7248\u672c\u5f85\u8fde\u63a5\u6838\u9a8c");
            } else {
                // Only a strictly lower installed code takes the update-available text; equal or
                // higher codes take the other text.
                status = versionCode.longValue() < cachedOffer.code ? CoreUtilsKt.concatThreeStrings("\u5df2\u53d1\u5e03 v", cachedOffer.version, " \u00b7 \u4e0a\u6b21\u6838\u9a8c\u7248\u672c\u53ef\u66f4\u65b0") : CoreUtilsKt.concatThreeStrings("\u5df2\u53d1\u5e03 v", cachedOffer.version, " \u00b7 \u4e0a\u6b21\u6838\u9a8c\u5df2\u5b89\u88c5\u6b64\u7248\u672c\u6216\u66f4\u9ad8\u7248\u672c");
            }
        }
        textView.setText(status);
        View view = this.spinner;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spinner");
            throw null;
        }
        // The spinner shows only while a fetch is running.
        view.setVisibility(OfferCache.fetching ? View.VISIBLE : View.GONE);
        TextView textView2 = this.retryButton;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("retry");
            throw null;
        }
        // Disabled during a fetch so a retry cannot start a second one; the label below differs
        // only by whether the last fetch failed.
        textView2.setEnabled(!OfferCache.fetching);
        TextView textView3 = this.retryButton;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("retry");
            throw null;
        }
        textView3.setText(OfferCache.lastError != null ? "\u91cd\u8bd5" : "\u91cd\u65b0\u68c0\u67e5");
        // The body is rebuilt only when the release content changes.
        String key = cachedOffer != null ? cachedOffer.sha + "|" + cachedOffer.releaseNotes : "empty";
        if (key == null) {
            key = "empty";
        }
        // With no offer the key is "empty", so the offline hint is added once and is not rebuilt
        // on every status change.
        if (key.equals(this.renderedKey)) {
            return;
        }
        this.renderedKey = key;
        ViewGroup viewGroup = this.body;
        if (viewGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("body");
            throw null;
        }
        // Rebuilds from scratch; anything added to body elsewhere is removed here.
        viewGroup.removeAllViews();
        if (cachedOffer != null) {
            ViewGroup viewGroup2 = this.body;
            if (viewGroup2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("body");
                throw null;
            }
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // The header card has 20dp padding on all sides and a rounded surface background.
            linearLayout.setPadding(PhoneBinding.contextDp(this, 20), PhoneBinding.contextDp(this, 20), PhoneBinding.contextDp(this, 20), PhoneBinding.contextDp(this, 20));
            linearLayout.setBackground(PhoneBinding.createRoundedDrawable(this, Theme.palette.surface, 16));
            linearLayout.addView(newStyledText("AUTOHUB / \u8f66\u673a\u7248\u672c\u53d1\u5e03", 12, Theme.palette.accent.ink, true));
            // Mask 4: size 24, palette text color, medium weight.
            linearLayout.addView(newText(this, "v".concat(cachedOffer.version), 24, 0, 4));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = dpToPx(16);
            viewGroup2.addView(linearLayout, layoutParams);
            // Release notes are split into titled sections of items; an empty list shows a
            // placeholder line instead of cards.
            List<Section> parseSections = AdbHelper.parseSections(cachedOffer.releaseNotes);
            if (parseSections.isEmpty()) {
                ViewGroup viewGroup3 = this.body;
                if (viewGroup3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("body");
                    throw null;
                }
                // Mask 10 (8|2): size 14, the given secondary color, regular weight.
                viewGroup3.addView(newText(this, "\u6b64\u7248\u672c\u6682\u672a\u63d0\u4f9b\u66f4\u65b0\u8bf4\u660e\u3002", 0, Theme.palette.secondary, 10));
            }
            for (Section section : parseSections) {
                ViewGroup viewGroup4 = this.body;
                if (viewGroup4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("body");
                    throw null;
                }
                ViewGroup createCard = PhoneBinding.createCard(this);
                TextView newStyledText = newStyledText(section.title, 16, Theme.palette.accent.ink, true);
                newStyledText.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
                // Each section title is a padded pill with a rounded accent background inside its
                // card.
                newStyledText.setBackground(PhoneBinding.createRoundedDrawable(this, Theme.palette.accent.fill, 24));
                createCard.addView(newStyledText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                for (ListItem listItem : section.items) {
                    // Mask 14: size 14, palette text color, regular weight; each item is one
                    // bullet line with 12dp top padding.
                    TextView newText = newText(this, CoreUtilsKt.concatStrings("•  ", listItem.title), 0, 0, 14);
                    newText.setPadding(0, dpToPx(12), 0, 0);
                    createCard.addView(newText);
                    // The detail line is added only when it has non-blank text, at size 12 in the
                    // secondary color.
                    if (!StringsKt.isBlank(listItem.detail)) {
                        createCard.addView(newText(this, listItem.detail, 12, Theme.palette.secondary, 8));
                    }
                }
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams2.bottomMargin = dpToPx(16);
                viewGroup4.addView(createCard, layoutParams2);
            }
            return;
        }
        ViewGroup viewGroup5 = this.body;
        if (viewGroup5 != null) {
            // No cached offer at all, so only a single hint line is shown.
            viewGroup5.addView(newText(this, "联网后可查看车机版本与更新说明。", 0, Theme.palette.secondary, 10));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("body");
            throw null;
        }
    }

    /**
     * medium selects the sans-serif-medium typeface; otherwise the default typeface is kept.
     */
    public final TextView newStyledText(String value, int textSize, int color, boolean medium) {
        Intrinsics.checkNotNullParameter(value, "value");
        TextView textView = new TextView(this);
        textView.setText(value);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        if (medium) {
            textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        // Adds a fixed 3dp of extra spacing between lines and keeps the multiplier at 1.
        textView.setLineSpacing(PhoneBinding.contextDp(this, 3), 1.0f);
        return textView;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Root column: nav bar, status row, scrollable body, retry and primary buttons, footer
        // note. The status text, spinner, body and retry button must be assigned here before
        // refreshContent runs.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(dpToPx(20), 0, dpToPx(20), dpToPx(16));
        linearLayout.setBackgroundColor(Theme.palette.background);
        linearLayout.setOnApplyWindowInsetsListener(new WindowInsetsPadder(this, 0));
        linearLayout.addView(new NavBar(this, "车机版本与更新日志", new CarReleaseAction(this, 0), 4));
        TextView newText = newText(this, "", 0, 0, 14);
        // Polite live region, so accessibility services announce status text changes without the
        // user focusing it.
        newText.setAccessibilityLiveRegion(1);
        this.statusText = newText;
        TintedProgressBar tintedProgressBar = new TintedProgressBar(this);
        tintedProgressBar.setIndeterminateTintList(ColorStateList.valueOf(Theme.palette.accent.ink));
        this.spinner = tintedProgressBar;
        LinearLayout linearLayout2 = new LinearLayout(this);
        // Aligns the 24dp spinner with the status text.
        linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout2.setPadding(0, dpToPx(8), 0, dpToPx(12));
        TintedProgressBar tintedProgressBar2 = this.spinner;
        if (tintedProgressBar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spinner");
            throw null;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
        layoutParams.setMarginEnd(dpToPx(12));
        linearLayout2.addView(tintedProgressBar2, layoutParams);
        TextView textView = this.statusText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        // Zero width with weight 1, so the status text takes all width left after the spinner and
        // its 12dp end margin.
        linearLayout2.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        linearLayout.addView(linearLayout2);
        LinearLayout linearLayout3 = new LinearLayout(this);
        linearLayout3.setOrientation(LinearLayout.VERTICAL);
        linearLayout3.setPadding(0, dpToPx(12), 0, dpToPx(20));
        this.body = linearLayout3;
        ScrollView scrollView = new ScrollView(this);
        ViewGroup viewGroup = this.body;
        if (viewGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("body");
            throw null;
        }
        scrollView.addView(viewGroup);
        // Zero height with weight 1, so the scroll area fills the space between the status row and
        // the buttons at the bottom.
        linearLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // The initial label matches the no-error label that refreshContent sets.
        Button createOutlineButton = PhoneBinding.createOutlineButton(this, "重新检查", new CarReleaseAction(this, 1));
        this.retryButton = createOutlineButton;
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.bottomMargin = dpToPx(12);
        linearLayout.addView(createOutlineButton, layoutParams2);
        linearLayout.addView(PhoneBinding.createPrimaryButton(this, "去更新", new CarReleaseAction(this, 2)));
        linearLayout.addView(newText(this, "请先驻车 · 在安装助手连接并核验车机版本", 11, Theme.palette.secondary, 8));
        setInstallerContent(linearLayout);
    }

    @Override
    public final void onPause() {
        // Cleared before the hooks are removed, so a late callback that still runs returns early
        // in refreshContent.
        this.resumed = false;
        OfferCache.startHook = null;
        InstallFlow.progressListener = null;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        // Loads the cached offer before drawing, so the last known release shows at once.
        OfferCache.loadCachedOffer(this);
        OfferCache.startHook = new CarReleaseAction(this, 3);
        // Both hooks are set before the first refresh and before any fetch starts, so their
        // callbacks are not missed.
        InstallFlow.progressListener = new CarReleaseAction(this, 4);
        refreshContent();
        // Passes false as the second argument, so the fetch starts only when startFetchIfDue
        // judges one to be due.
        OfferCache.startFetchIfDue(this, false);
    }
}
