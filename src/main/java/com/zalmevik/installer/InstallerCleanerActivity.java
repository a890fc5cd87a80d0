/*
 * Provides a screen that cleans up apps on a head unit over ADB, using a host and port the user
 * enters or that are detected from the Wi-Fi gateway. onCreate builds the connection card, loads
 * the saved address from the "vehicle-cleaner" preferences and hands the card to a
 * CleanerController that runs the scans and actions. Two text watchers on the inputs keep the
 * one-line endpoint summary and the controller in step with edits. The lifecycle methods set flags
 * on the controller, stop or resume its work, and dismiss its dialogs, so work does not continue
 * unseen after the page is paused or closed.
 */
package com.zalmevik.installer;

import app.installer.CleanerController;
import app.installer.Colors;
import app.installer.Connection;
import app.installer.ConnectionSetupTask;
import app.installer.DismissAwareDialog;
import app.installer.DispatchTask;
import app.installer.HostValidationAction;
import app.installer.InstallerAddressWatcher;
import app.installer.InstallerBaseActivity;
import app.installer.NavBar;
import app.installer.PhoneBinding;
import app.installer.TextWatcherAdapter;
import app.installer.ActionTask;
import app.installer.Theme;
import app.installer.WindowInsetsPadder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.installer.InstallController;

import java.util.concurrent.ExecutorService;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.jvm.internal.Intrinsics;

import app.installer.util.InstallUtils;

import kotlin.text.StringsKt;

public final class InstallerCleanerActivity extends InstallerBaseActivity {
    /**
     * Null until onCreate finishes building it; every lifecycle method checks for null first.
     */
    public CleanerController cleaner;

    public EditText hostInput;

    public EditText portInput;


    /**
     * Renders the summary as "host : port" and replaces a blank host with a placeholder; the port
     * is shown as typed, even when empty.
     */
    public static final void bindEndpoint(TextView textView, InstallerCleanerActivity installerCleanerActivity) {
        EditText editText = installerCleanerActivity.hostInput;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("host");
            throw null;
        }
        String host = editText.getText().toString();
        if (StringsKt.isBlank(host)) {
            host = "\u672a\u8bc6\u522b\u8f66\u673a\u5730\u5740";
        }
        EditText editText2 = installerCleanerActivity.portInput;
        if (editText2 != null) {
            textView.setText(host + " : " + editText2.getText());
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("port");
            throw null;
        }
    }

    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
    }

    @Override
    public final void onBackPressed() {
        // Before onCreate has created the controller there is nothing to confirm, so the page
        // simply finishes.
        CleanerController cleanerController = this.cleaner;
        if (cleanerController == null) {
            finish();
            return;
        }
        HostValidationAction hostValidationAction = new HostValidationAction(this, 0);
        // While an operation is running, leaving needs confirmation.
        if (!cleanerController.scanning || cleanerController.quickScan) {
            hostValidationAction.invoke();
        } else {
            // The dialog is stored on the controller so onPause can dismiss it; confirming runs
            // the same action as leaving directly.
            cleanerController.dialog = InstallController.showConfirmDialog(cleanerController.uiHelper, "操作尚未结束", "离开会停止后续查询和操作，但已经发出的清除或卸载可能已执行。再次进入后请先扫描核对结果。", "离开页面", hostValidationAction, 8);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Vertical root with 16dp side and bottom padding; the scroll content column is weighted
        // to fill the height under the nav bar.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Theme.palette.background);
        linearLayout.setPadding(dpToPx(16), 0, dpToPx(16), dpToPx(16));
        linearLayout.setOnApplyWindowInsetsListener(new WindowInsetsPadder(this, 1));
        linearLayout.addView(new NavBar(this, "车机清理", new HostValidationAction(this, 1), 4));
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(linearLayout2);
        linearLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setInstallerContent(linearLayout);
        // Saved values are only read here: host defaults to empty, port to "5555".
        SharedPreferences sharedPreferences = getSharedPreferences("vehicle-cleaner", Context.MODE_PRIVATE);
        ViewGroup createCard = PhoneBinding.createCard(this);
        createCard.addView(PhoneBinding.createTitleText(this, "连接车机热点，开启车机调试后扫描。", 14, Theme.palette.secondary, 16));
        EditText createInput = createInput(this, "车机 IP 地址");
        String savedHost = sharedPreferences.getString("host", "");
        createInput.setText(savedHost == null ? "" : savedHost);
        // A URI text input suits an IP address; the port input below is numeric.
        createInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        this.hostInput = createInput;
        EditText createInput2 = createInput(this, "ADB 端口");
        createInput2.setText(sharedPreferences.getString("port", "5555"));
        createInput2.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.portInput = createInput2;
        TextView createTitleText = PhoneBinding.createTitleText(this, "", 12, Theme.palette.secondary, 16);
        // The hint line stays hidden until address detection fails or the re-detect button reports
        // something.
        createTitleText.setVisibility(View.GONE);
        LinearLayout linearLayout3 = new LinearLayout(this);
        linearLayout3.setGravity(Gravity.CENTER_VERTICAL);
        TextView createTextView = PhoneBinding.createTextView(this, "", 14, Theme.palette.text, true);
        LinearLayout linearLayout4 = new LinearLayout(this);
        linearLayout4.setOrientation(LinearLayout.VERTICAL);
        // The edit panel holding both inputs starts hidden; the "修改" button below gets this panel,
        // and the compact summary row is what shows by default.
        linearLayout4.setVisibility(View.GONE);
        linearLayout4.addView(PhoneBinding.createTitleText(this, "车机地址", 12, Theme.palette.secondary, 16));
        EditText editText = this.hostInput;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("host");
            throw null;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, dpToPx(48));
        layoutParams.topMargin = dpToPx(6);
        layoutParams.bottomMargin = dpToPx(12);
        linearLayout4.addView(editText, layoutParams);
        linearLayout4.addView(PhoneBinding.createTitleText(this, "调试端口", 12, Theme.palette.secondary, 16));
        EditText editText2 = this.portInput;
        if (editText2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("port");
            throw null;
        }
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, dpToPx(48));
        layoutParams2.topMargin = dpToPx(6);
        layoutParams2.bottomMargin = dpToPx(12);
        linearLayout4.addView(editText2, layoutParams2);
        // The re-detect button gets both the hint line and the summary text so it can update both.
        linearLayout4.addView(PhoneBinding.createOutlineButton(this, "重新识别地址", new DispatchTask(this, createTitleText, createTextView, 1)));
        linearLayout3.addView(createTextView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        linearLayout3.addView(PhoneBinding.createOutlineButton(this, "修改", new ActionTask(0, linearLayout4)), new LinearLayout.LayoutParams(dpToPx(64), dpToPx(48)));
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.topMargin = dpToPx(8);
        createCard.addView(linearLayout3, layoutParams3);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams4.topMargin = dpToPx(8);
        createCard.addView(linearLayout4, layoutParams4);
        createCard.addView(createTitleText);
        // One watcher shared by host and port, so editing either one refreshes the summary.
        TextWatcherAdapter textWatcherAdapter = new TextWatcherAdapter(createTextView, this, 0);
        EditText editText3 = this.hostInput;
        if (editText3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("host");
            throw null;
        }
        editText3.addTextChangedListener(textWatcherAdapter);
        EditText editText4 = this.portInput;
        if (editText4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("port");
            throw null;
        }
        editText4.addTextChangedListener(textWatcherAdapter);
        // Called once up front because setting the saved text happened before the watchers were
        // attached.
        bindEndpoint(createTextView, this);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams5.bottomMargin = dpToPx(12);
        linearLayout2.addView(createCard, layoutParams5);
        (this.cleaner = new CleanerController(this, new InstallController(this), new HostValidationAction(this, 2))).setConnectionControls(createCard);
        CleanerController cleanerController2 = this.cleaner;
        if (cleanerController2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cleaner");
            throw null;
        }
        linearLayout2.addView(cleanerController2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Attached after the controller exists, and after the saved text is set, so loading saved
        // values does not trigger it.
        InstallerAddressWatcher installerAddressWatcher = new InstallerAddressWatcher(this, 0);
        EditText editText5 = this.hostInput;
        if (editText5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("host");
            throw null;
        }
        editText5.addTextChangedListener(installerAddressWatcher);
        EditText editText6 = this.portInput;
        if (editText6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("port");
            throw null;
        }
        editText6.addTextChangedListener(installerAddressWatcher);
        EditText editText7 = this.hostInput;
        if (editText7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("host");
            throw null;
        }
        if (editText7.getText().length() == 0) {
            // With no saved address, try the Wi-Fi gateway (the head unit's hotspot).
            Object gateway;
            // gateway ends as either the gateway string or a Failure wrapping the thrown error; a
            // missing route or gateway is turned into an exception so both cases take the same
            // failure path.
            try {
                Connection route = InstallUtils.findWifiRoute(this);
                if (route == null || (gateway = route.gateway) == null) {
                    throw new IllegalArgumentException("请先连接车机热点，再点自动识别。若通过路由器连接，请在高级连接设置中填写车机地址。");
                }
            } catch (Throwable error) {
                gateway = ResultKt.createFailure(error);
            }
            if (!(gateway instanceof Result.Failure)) {
                EditText editText8 = this.hostInput;
                if (editText8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("host");
                    throw null;
                }
                // Setting the text fires both watchers, updating the summary and the controller
                // with the detected address.
                editText8.setText((String) gateway);
            }
            // On failure the host stays empty and the hint line is shown instead.
            if ((gateway instanceof Result.Failure ? ((Result.Failure) gateway).exception : null) != null) {
                createTitleText.setText("未识别到热点，请连接车机热点或点修改填写地址。");
                createTitleText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onDestroy() {
        CleanerController cleanerController = this.cleaner;
        if (cleanerController != null) {
            // Sets the inspecting flag before stopping so the controller can tell this stop comes
            // from closing the page.
            cleanerController.inspecting = true;
            cleanerController.stopWithMessage("页面已关闭");
            Handler handler = cleanerController.mainHandler;
            // A null token removes every pending callback and message, so nothing posted earlier
            // runs against the destroyed page.
            handler.removeCallbacksAndMessages(null);
            ExecutorService executorService = cleanerController.executor;
            // shutdownNow interrupts running tasks and drops queued ones; the executor cannot be
            // reused afterward.
            executorService.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        CleanerController cleanerController = this.cleaner;
        if (cleanerController != null) {
            // Set before the dialog is dismissed and work is stopped; onResume clears it again.
            cleanerController.cleaning = true;
            DismissAwareDialog dismissAwareDialog = cleanerController.dialog;
            if (dismissAwareDialog != null) {
                dismissAwareDialog.dismiss();
            }
            // Only a full scan is stopped; a quick scan is left running, matching the check in
            // onBackPressed.
            if (cleanerController.scanning && !cleanerController.quickScan) {
                cleanerController.stopWithMessage("页面已暂停，操作可能已部分执行，返回后请重新扫描确认。");
            }
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        CleanerController cleanerController = this.cleaner;
        if (cleanerController != null) {
            cleanerController.cleaning = false;
            ConnectionSetupTask connectionSetupTask = cleanerController.activeJob;
            // The job is cleared before it runs, so a deferred job runs only once, even if the
            // page pauses again.
            cleanerController.activeJob = null;
            if (connectionSetupTask != null) {
                connectionSetupTask.invoke();
            } else if (cleanerController.scanning && !StringsKt.isBlank(cleanerController.scanTarget)) {
                cleanerController.setScanning(cleanerController.scanTarget, true);
            }
        }
    }

    /**
     * Every input shares this style: single line, 14sp, at least 48dp high, 16dp side padding.
     */
    public static final EditText createInput(InstallerCleanerActivity installerCleanerActivity, String hint) {
        EditText editText = new EditText(installerCleanerActivity);
        editText.setHint(hint);
        editText.setSingleLine(true);
        editText.setTextSize(14.0f);
        editText.setTextColor(Theme.palette.text);
        editText.setHintTextColor(Theme.palette.secondary);
        editText.setMinimumHeight(installerCleanerActivity.dpToPx(48));
        editText.setPadding(installerCleanerActivity.dpToPx(16), 0, installerCleanerActivity.dpToPx(16), 0);
        Colors colors = Theme.palette;
        // Rounded ripple background on the palette well color with radius 12; applyEditTextColors
        // then sets the remaining EditText colors.
        editText.setBackground(Theme.rippleBackground(installerCleanerActivity, Theme.palette.well, 12));
        Theme.applyEditTextColors(editText);
        return editText;
    }
}
