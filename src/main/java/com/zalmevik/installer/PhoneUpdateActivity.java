/*
 * Builds a screen that shows update status, download progress and a scrolling content area, and
 * launches installation of a downloaded APK. onCreate lays out the views, loads the stored offers
 * and starts a check when no recent one exists. onResume registers PhoneUpdateAction callbacks on
 * the static UpdateManager.listener (and on InstallFlow.progressListener when isCarMode is true),
 * and onPause clears them, so those shared listeners point only at a resumed activity.
 * Installation is started from onResume, either because the launching intent asked for it or after
 * a return from the install-permission settings. installApk checks the file against the offer
 * before handing a content URI to the system installer.
 */
package com.zalmevik.installer;

import app.installer.InstallFlow;
import app.installer.NavBar;
import app.installer.PhoneUpdateAction;
import app.installer.PublishedApk;
import app.installer.ActivityDelegate;
import app.installer.Theme;
import app.installer.UpdateInstaller;
import app.installer.UpdateManager;
import app.installer.PhoneBinding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.io.File;

public final class PhoneUpdateActivity extends Activity {
  public TextView statusText;
  public TextView versionText;
  public ProgressBar progressBar;
  public ProgressBar busyIndicator;
  public Button checkUpdateButton;
  public Button actionButton;
  public LinearLayout contentLayout;
  /**
   * Set true in onResume and false in onPause.
   */
  public boolean isResumed;
  /**
   * Saved in onSaveInstanceState and restored in onCreate, so it survives recreation. onResume
   * consumes it once and retries installApk only if the permission is now granted.
   */
  public boolean awaitingPermission;
  /**
   * Read from the intent only on a fresh creation, so a recreated activity does not repeat the
   * install request.
   */
  public boolean installReady;
  private static final String STATE_AWAITING_PERMISSION = "awaitingPermission";
  private static final String EXTRA_INSTALL_READY = "install_ready";
  /**
   * isCarMode unboxes the value this store returns, so getValue() must yield a non-null Boolean or the
   * cast throws.
   */
  public final Lazy carModeProvider = LazyKt.lazy(new PhoneUpdateAction(this, 4));
  public String displayedText = "";

  public final boolean isCarMode() {
    return (Boolean) carModeProvider.getValue();
  }

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Theme.applyWindowTheme(this);
    if (savedInstanceState != null)
      awaitingPermission = savedInstanceState.getBoolean(STATE_AWAITING_PERMISSION);
    // Example: launched with install_ready=true and no saved state gives true. After rotation
    // savedInstanceState is non-null, so the result is false even though the intent still carries
    // the extra.
    installReady = savedInstanceState == null && getIntent()
      .getBooleanExtra(EXTRA_INSTALL_READY, false);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Theme.palette.background);

    NavBar nav = new NavBar(
      this,
      isCarMode() ? "车机版本与更新日志" : "手机应用更新",
      new PhoneUpdateAction(this, 0),
      56
    );
    nav.setPadding(dpToPx(this, 12), 0, dpToPx(this, 20), 0);
    // In car mode the version label is left empty.
    versionText = PhoneBinding.createLabel(this, isCarMode() ? "" : "v1.20.0", 13, Theme.palette.secondary, android.view.Gravity.CENTER_VERTICAL);
    nav.addView(versionText);
    root.addView(nav);

    LinearLayout statusRow = new LinearLayout(this);
    statusRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
    statusRow.setPadding(dpToPx(this, 20), dpToPx(this, 8), dpToPx(this, 20), dpToPx(this, 12));
    busyIndicator = PhoneBinding.createSpinner(this);
    LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dpToPx(this, 18), dpToPx(this, 18));
    spinnerParams.setMarginEnd(dpToPx(this, 10));
    statusRow.addView(busyIndicator, spinnerParams);
    statusText = PhoneBinding.createLabel(
      this,
      UpdateManager.status,
      14,
      PhoneBinding.accentColor(),
      android.view.Gravity.CENTER_VERTICAL
    );
    // A polite live region makes accessibility services announce status changes without
    // interrupting.
    statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    statusRow.addView(statusText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    root.addView(statusRow);

    progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progressBar.setMax(100);
    progressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(PhoneBinding.accentColor()));
    progressBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(Theme.palette.divider));
    // -1 is MATCH_PARENT, so the bar spans the width minus the 20dp margins set below.
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dpToPx(this, 4));
    progressParams.setMarginStart(dpToPx(this, 20));
    progressParams.setMarginEnd(dpToPx(this, 20));
    root.addView(progressBar, progressParams);

    ScrollView changelogScroll = new ScrollView(this);
    changelogScroll.setFillViewport(true);
    changelogScroll.setClipToPadding(false);
    contentLayout = new LinearLayout(this);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    contentLayout.setPadding(dpToPx(this, 20), dpToPx(this, 12), dpToPx(this, 20), dpToPx(this, 20));
    changelogScroll.addView(contentLayout);
    // Height 0 with weight 1 lets the scroll area take all the space left between the status row
    // and the bottom bar.
    root.addView(changelogScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

    LinearLayout bottomBar = new LinearLayout(this);
    bottomBar.setOrientation(LinearLayout.VERTICAL);
    bottomBar.setPadding(dpToPx(this, 20), dpToPx(this, 12), dpToPx(this, 20), dpToPx(this, 16));
    bottomBar.setBackgroundColor(Theme.palette.surface);
    bottomBar.setElevation(dpToPx(this, 8));
    checkUpdateButton = PhoneBinding.createLinkButton(this, "检查更新", new PhoneUpdateAction(this, 1));
    bottomBar.addView(checkUpdateButton, new LinearLayout.LayoutParams(-1, dpToPx(this, 48)));

    TextView hint = PhoneBinding.createLabel(
      this,
      isCarMode() ? "请先驻车 · 在安装助手连接并核验车机版本" : "保留车辆绑定与设置 · 安装需 Android 系统确认",
      11,
      Theme.palette.secondary,
      android.view.Gravity.CENTER_VERTICAL
    );
    hint.setGravity(android.view.Gravity.CENTER);
    hint.setPadding(0, dpToPx(this, 10), 0, 0);
    bottomBar.addView(hint);
    root.addView(bottomBar);
    setContentView(root);
    PhoneBinding.applyInsets(this, root, bottomBar);

    Context appContext = getApplicationContext();
    // Offers are loaded before the check decision, and are loaded whether or not a new check
    // starts.
    UpdateManager.INSTANCE.loadOffers(appContext);
    // Re-check at most once every five minutes unless a check is already running.
    if (!UpdateManager.checking && (UpdateManager.checkedAt == 0L || System.currentTimeMillis() - UpdateManager.checkedAt >= 300000L)) UpdateManager.INSTANCE.checkForUpdate(appContext);
  }

  @Override public final void onResume() {
    super.onResume();
    isResumed = true;
    // Replaced on every resume and nulled in onPause, so UpdateManager never calls back into a
    // paused screen.
    UpdateManager.listener = new PhoneUpdateAction(this, 2);
    if (isCarMode()) {
      InstallFlow.progressListener = new PhoneUpdateAction(this, 3);
    }
    // onResume runs on the UI thread, so runOnUiThread executes this task immediately, before the
    // install checks below.
    runOnUiThread(new ActivityDelegate(5, this));
    if (installReady) {
      // Cleared before installing so a later resume cannot relaunch the system installer.
      installReady = false;
      if (UpdateManager.readyApk != null) installApk();
    }
    if (awaitingPermission) {
      // Cleared first; if the user came back without granting the permission, nothing further
      // happens on later resumes.
      awaitingPermission = false;
      if (getPackageManager().canRequestPackageInstalls()) installApk();
    }
  }

  @Override public final void onPause() {
    // Listeners are detached before super.onPause so no callback lands after the activity stops
    // being resumed.
    isResumed = false;
    UpdateManager.listener = null;
    if (isCarMode()) InstallFlow.progressListener = null;
    super.onPause();
  }

  @Override public final void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(STATE_AWAITING_PERMISSION, awaitingPermission);
    super.onSaveInstanceState(outState);
  }

  /**
   * Returns silently when there is no ready file or no offer. Without install permission it shows
   * a dialog whose action is PhoneUpdateAction code 5 and stops there. Otherwise it verifies the
   * file digest and package against the offer, and any exception from those checks or from
   * launching ends up in statusText.
   */
  public final void installApk() {
    File readyApk = UpdateManager.readyApk;
    if (readyApk == null) return;
    PublishedApk offer = UpdateManager.offer;
    if (offer == null) return;
    if (!getPackageManager().canRequestPackageInstalls()) {
      PhoneBinding.showDialog(
        this,
        "允许应用更新",
        "Android 需要你允许 Drivo 安装应用。开启后返回本页，继续确认更新。",
        "去设置",
        false,
        null,
        null,
        null,
        null,
        0,
        null,
        new PhoneUpdateAction(this, 5),
        2032
      );
      return;
    }
    try {
      UpdateInstaller.verifyFileDigest(readyApk, offer);
      UpdateInstaller.verifyInstalledPackage(this, readyApk, offer);
      // The authority is the package name plus ".updates"; the file is exposed as a content URI
      // rather than a file path.
      Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", readyApk);
      // FLAG_GRANT_READ_URI_PERMISSION lets the receiving installer read the content URI.
      startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    } catch (Exception e) {
      // Falls back to a fixed retry message when the exception carries no message.
      statusText.setText(e.getMessage() == null ? "无法启动安装，请重试" : e.getMessage());
    }
  }

  public static final int dpToPx(PhoneUpdateActivity activity, int dp) {
    // Adding 0.5 before truncation rounds to the nearest pixel. At density 2.75, 18dp gives 49.5 +
    // 0.5 = 50, and 12dp gives 33 + 0.5 = 33.5, truncated to 33.
    return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

}
