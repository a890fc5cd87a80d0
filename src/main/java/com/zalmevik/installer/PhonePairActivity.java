/*
 * Runs the vehicle pairing screen as a state machine on job.stage, with strings such as intro,
 * connecting, success, error and unbinding. onCreate builds a fixed frame: a navigation bar,
 * scrolling content and an elevated footer. render then clears content and footer and refills them
 * from the current stage. A scan result in onActivityResult moves the job to connecting and starts
 * pairing on a background thread. The PairingState job survives rotation as the non-configuration
 * instance, while its session callback exists only between onResume and onPause.
 */
package com.zalmevik.installer;

import app.installer.ActionRunnable;
import app.installer.NavBar;
import app.installer.ConfigValueProvider;
import app.installer.PairTask;
import app.installer.PairingState;
import app.installer.PhoneBinding;
import app.installer.Theme;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

public final class PhonePairActivity extends Activity {
    /**
     * Retained across configuration changes and handed to the pairing thread; never null after
     * onCreate.
     */
    public PairingState job;
    public LinearLayout content;
    public LinearLayout footer;


    public final void handleBack() {
        // While a pairing request is in flight, back asks for confirmation, with PairTask tag 0 as
        // the confirm action, instead of finishing at once.
        if (job.stage.equals("connecting")) {
            PhoneBinding.showDialog(this, "离开绑定页面", "绑定请求已经发出。离开后若验证成功，车辆绑定仍会安全保存在本机。", "离开", false, null, null, null, null, 0, null, new PairTask(this, 0), 2032);
            return;
        }
        finish();
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 16 dp gives 44.0 + 0.5, truncated to 44; at
     * density 3, 72 dp gives 216.
     */
    public final int dpToPx(int i) {
        return (int) ((i * getResources().getDisplayMetrics().density) + 0.5f);
    }

    public final void render() {
        if (isDestroyed()) {
            return;
        }
        // Every render starts from empty containers, so each stage change rebuilds the whole
        // screen.
        content.removeAllViews();
        footer.removeAllViews();
        ImageView icon = new ImageView(this);
        // One icon resource is used for success and another for every other stage.
        icon.setImageResource(job.stage.equals("success") ? 2130968608 : 2130968615);
        icon.setColorFilter(PhoneBinding.accentColor());
        icon.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        icon.setBackground(PhoneBinding.roundedBackground(this, Theme.palette.accent.tint, 12));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(72), dpToPx(72));
        iconParams.bottomMargin = dpToPx(24);
        content.addView(icon, iconParams);
        String title;
        // Any stage not listed, including intro, falls to the default title; the subtitle switch
        // below maps stages the same way.
        switch (job.stage) {
            case "success":
                title = "\u5df2\u7ed1\u5b9a\u8f66\u8f86";
                break;
            case "connecting":
                title = "\u6b63\u5728\u7ed1\u5b9a\u8f66\u8f86";
                break;
            case "error":
                title = "\u7ed1\u5b9a\u672a\u5b8c\u6210";
                break;
            case "unbinding":
                title = "\u6b63\u5728\u89e3\u9664\u7ed1\u5b9a";
                break;
            default:
                title = "\u628a\u624b\u673a\u4e0e\u7231\u8f66\u8fde\u63a5\u8d77\u6765";
                break;
        }
        PhoneBinding.addWithBottomMargin(content, PhoneBinding.createLabel(this, title, 24, 0, 8), 16);
        String subtitle;
        switch (job.stage) {
            case "success":
                subtitle = "\u4ee5\u540e\u53ef\u76f4\u63a5\u67e5\u770b\u8f66\u8f86\u72b6\u6001\u548c\u5df2\u5141\u8bb8\u7684\u6444\u50cf\u5934\u3002\u8f66\u8f86\u79bb\u7ebf\u4e0d\u4f1a\u89e3\u9664\u7ed1\u5b9a\uff0c\u8f66\u673a\u53ef\u968f\u65f6\u64a4\u9500\u672c\u673a\u6743\u9650\u3002";
                break;
            case "connecting":
                subtitle = "\u6b63\u5728\u9a8c\u8bc1\u8f66\u673a\u4e8c\u7ef4\u7801\u5e76\u5efa\u7acb\u5b89\u5168\u8fde\u63a5\uff0c\u8bf7\u7a0d\u5019\u3002";
                break;
            case "error":
                // In the error stage the subtitle is job.message itself, drawn in the danger
                // color.
                subtitle = job.message;
                break;
            case "unbinding":
                subtitle = "\u6b63\u5728\u79fb\u9664\u672c\u673a\u5bf9\u8f66\u8f86\u7684\u8bbf\u95ee\u6743\u9650\uff0c\u8bf7\u7a0d\u5019\u3002";
                break;
            default:
                subtitle = "\u7ed1\u5b9a\u53ea\u9700\u5b8c\u6210\u4e00\u6b21\u3002\u8bf7\u5728\u8f66\u8f86\u505c\u7a33\u65f6\u64cd\u4f5c\uff0c\u5e76\u786e\u4fdd\u624b\u673a\u4e0e\u8f66\u673a\u5747\u53ef\u8054\u7f51\u3002";
                break;
        }
        PhoneBinding.addWithBottomMargin(content, PhoneBinding.createLabel(this, subtitle, 14, job.stage.equals("error") ? Theme.palette.danger : Theme.palette.secondary, 16), 24);
        // Busy stages show a progress row and a disabled button wired to ConfigValueProvider(4), so the footer
        // keeps a button that cannot be pressed.
        if (job.stage.equals("connecting") || job.stage.equals("unbinding")) {
            PhoneBinding.addWithBottomMargin(content,
                    PhoneBinding.createProgressRow(this,
                            job.stage.equals("unbinding") ? "\u6b63\u5728\u89e3\u9664\u7ed1\u5b9a\u2026"
                                    : "\u6b63\u5728\u7ed1\u5b9a\u8f66\u8f86\u2026"), 16);
            View busyButton = PhoneBinding.createLinkButton(this,
                    job.stage.equals("unbinding") ? "\u6b63\u5728\u89e3\u9664\u2026" : "\u6b63\u5728\u7ed1\u5b9a\u2026",
                    new ConfigValueProvider(4));
            busyButton.setEnabled(false);
            PhoneBinding.addWithBottomMargin(footer, busyButton, 16);
        } else if (job.stage.equals("success")) {
            PhoneBinding.addWithBottomMargin(content,
                    PhoneBinding.createLabel(this,
                            "\u540c\u4e00\u8f86\u8f66\u53ef\u540c\u65f6\u7ed1\u5b9a\u624b\u673a\u4e0e\u7f51\u9875\uff0c\u540c\u4e00\u65f6\u95f4\u53ea\u5141\u8bb8\u4e00\u8def\u89c6\u9891\u3002\u66f4\u6362\u8f66\u8f86\u524d\uff0c\u8bf7\u5148\u89e3\u9664\u5f53\u524d\u7ed1\u5b9a\uff1b\u4e0d\u4f1a\u6e05\u9664\u8f66\u673a\u8bbe\u7f6e\u3001\u8ba2\u5355\u6216\u5df2\u8d2d\u6743\u76ca\u3002",
                            14, Theme.palette.secondary, 16), 24);
            // When StringsKt.isBlank(job.message) is false, the message is shown in the danger color and the
            // unbind button switches to its second label.
            if (!StringsKt.isBlank(job.message)) {
                PhoneBinding.addWithBottomMargin(content, PhoneBinding.createLabel(this, job.message, 14, Theme.palette.danger, 16), 16);
            }
            Button unbindButton = PhoneBinding.createLinkButton(this,
                    StringsKt.isBlank(job.message) ? "\u89e3\u9664\u8f66\u8f86\u7ed1\u5b9a" : "\u91cd\u8bd5\u89e3\u9664\u7ed1\u5b9a",
                    new PairTask(this, 1));
            unbindButton.setTextColor(Theme.palette.danger);
            unbindButton.setBackground(PhoneBinding.createRippleBackground(this, Theme.palette.dangerFill, 12));
            PhoneBinding.addWithBottomMargin(footer, unbindButton, 16);
        } else {
            // Intro, error and any other stage show three numbered steps and a scan button bound
            // to PairTask tag 2, whose label changes only for error.
            LinearLayout steps = PhoneBinding.createPanel(this);
            Iterator iterator = CollectionsKt.listOf(new String[]{"1  \u5728\u8f66\u673a\u6253\u5f00 ZalmeVik \u2192 \u624b\u8f66\u4e92\u8054",
                    "2  \u70b9\u51fb\u300c\u626b\u7801\u7ed1\u5b9a\u624b\u673a\u6216\u7f51\u9875\u300d\u663e\u793a\u4e8c\u7ef4\u7801",
                    "3  \u70b9\u51fb\u4e0b\u65b9\u6309\u94ae\uff0c\u626b\u63cf\u8f66\u673a\u4e8c\u7ef4\u7801"})
                    .iterator();
            while (iterator.hasNext()) {
                PhoneBinding.addWithBottomMargin(steps, PhoneBinding.createLabel(this, (String) iterator.next(), 14, 0, 24), 12);
            }
            PhoneBinding.addWithBottomMargin(content, steps, 24);
            PhoneBinding.addWithBottomMargin(footer,
                    PhoneBinding.createLinkButton(this,
                            job.stage.equals("error") ? "\u91cd\u65b0\u626b\u7801" : "\u626b\u7801\u7ed1\u5b9a\u8f66\u673a",
                            new PairTask(this, 2)), 16);
        }
        // The closing note is added for every stage.
        TextView note = PhoneBinding.createLabel(this,
                "\u4ec5\u7ed1\u5b9a\u4f60\u6709\u6743\u4f7f\u7528\u7684\u8f66\u8f86\u3002\u624b\u673a\u76f8\u673a\u4ec5\u7528\u4e8e\u626b\u63cf\u914d\u5bf9\u4e8c\u7ef4\u7801\uff0c\u4e0d\u7528\u4e8e\u4e0a\u4f20\u62cd\u6444\u753b\u9762\u3002",
                12, Theme.palette.secondary, 16);
        note.setPadding(0, dpToPx(12), 0, 0);
        PhoneBinding.addWithBottomMargin(content, note, 16);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IntentIntegrator.parseActivityResult returns null for results it does not handle, and those go to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String token = result.getContents();
            if (token != null) {
                PairingState pendingJob = job;
                // A token starts pairing only if the job is not already connecting, so a repeated
                // result cannot start a second thread.
                if (!pendingJob.stage.equals("connecting")) {
                    pendingJob.stage = "connecting";
                    PairTask session = pendingJob.session;
                    // session is null while the activity is paused, so the call is skipped then;
                    // the screen is still redrawn, because onResume runs after onActivityResult
                    // and calls render.
                    if (session != null) {
                        session.invoke();
                    }
                    // Pairing runs off the main thread on the shared job with the token.
                    new Thread(new ActionRunnable(pendingJob, token, 3)).start();
                }
            } else if (!job.stage.equals("success")) {
                // A result without a token returns to intro and redraws, unless binding has
                // already succeeded.
                job.stage = "intro";
                render();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Theme.applyWindowTheme(this);
        Object lastNonConfigurationInstance = getLastNonConfigurationInstance();
        PairingState restored;
        // Reuses the job kept by onRetainNonConfigurationInstance, so a rotation during connecting
        // keeps the stage and the job the thread works on.
        if (lastNonConfigurationInstance instanceof PairingState) {
            restored = (PairingState) lastNonConfigurationInstance;
        } else {
            restored = null;
        }
        if (restored == null) {
            Context applicationContext = getApplicationContext();
            restored = new PairingState(applicationContext);
            // A fresh job starts in success when PhoneBinding.SEALED already has a saved snapshot.
            if (PhoneBinding.SEALED.loadSnapshot(this) != null) {
                restored.stage = "success";
            }
        }
        job = restored;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.palette.background);
        View navBar = new NavBar(this, "车辆绑定", new PairTask(this, 3), 56);
        navBar.setPadding(dpToPx(12), 0, dpToPx(20), 0);
        root.addView(navBar);
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(24));
        content = contentLayout;
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll view fill the space between the navigation bar
        // and the footer.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout footerLayout = new LinearLayout(this);
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        footerLayout.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(16));
        footerLayout.setBackgroundColor(Theme.palette.surface);
        footerLayout.setElevation(dpToPx(8));
        footer = footerLayout;
        root.addView(footerLayout);
        setContentView(root);
        // Insets apply after setContentView, and the first render follows once content and footer
        // exist.
        PhoneBinding.applyInsets(this, root, footer);
        render();
    }

    @Override
    public final void onPause() {
        // Detaches this instance from the job; after rotation, the new instance attaches its own
        // in onResume.
        job.session = null;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Each resume installs a PairTask tagged 4 for this instance and redraws, showing any
        // stage change made while paused.
        job.session = new PairTask(this, 4);
        render();
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return job;
    }
}
