/*
 * Runs the phone-side screen with a default home tab and one other tab, refilling its whole view
 * tree in buildContent whenever the tab, theme, binding or update state changes. onCreate builds a
 * fixed frame of top bar, scrolling content and bottom nav bar, and buildContent refills it; on
 * the home tab it shows a vehicle status card and, once a binding exists, a dashboard with sync
 * and quota text. onResume reloads the stored vehicle snapshot, installs update listeners, may
 * start a throttled ConnectionProbe thread over Wi-Fi, then calls refreshStatus to start
 * RemoteSession and the InstallCheckScheduler. onPause undoes all of this, and the tab and last
 * probed binding survive recreation through the saved instance state.
 */
package com.zalmevik.installer;

import app.installer.NavBar;
import app.installer.PublishedApk;
import app.installer.AppearanceTheme;
import app.installer.PhoneClickListener;
import app.installer.ConnectionProbe;
import app.installer.PhoneNavigationAction;
import app.installer.ConnectionStatusTask;
import app.installer.PhoneMenuAction;
import app.installer.PhoneActivityRunnable;
import app.installer.ActivityCallback;
import app.installer.SubtitleEntry;
import app.installer.DelayedScrollTask;
import app.installer.CoreUtilsKt;
import app.installer.PrefsAndRangeFunction;
import app.installer.Theme;
import app.installer.PhoneBinding;
import app.installer.RemoteSession;
import app.installer.UpdateManager;
import app.installer.DashboardView;
import app.installer.InstallCheckScheduler;
import app.installer.InstallFlow;

import adbwifi.VehicleBinding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.Result;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import app.installer.util.InstallUtils;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class PhoneActivity extends Activity {

  /**
   * Yields the InstallCheckScheduler that refreshStatus starts and that onPause and the non-home
   * branch of refreshStatus stop.
   */
  public final Lazy localStatusHolder;
  /**
   * Bound to the main looper, so anything posted through it runs on the UI thread.
   */
  public final Handler mainHandler;

  /**
   * The frame views are created once in onCreate; buildContent only clears and refills them, so it
   * returns early until contentLayout exists.
   */
  public LinearLayout rootLayout;
  public LinearLayout topBar;
  public LinearLayout navBar;
  public LinearLayout contentLayout;
  public ScrollView scrollView;
  public ImageButton onlineStatusButton;
  public TextView updateButton;
  /**
   * Rebuilt by each home-tab buildContent and nulled first, so on the other tab it stays null and
   * refreshIfNeeded falls back to a full rebuild.
   */
  public ConnectionStatusTask statusCard;
  public String currentTab;
  public boolean darkMode;
  public boolean resumed;
  public boolean destroyed;
  /**
   * Acts as a serial: onResume hands ++refreshCount to each ConnectionProbe, and onPause bumps it
   * again so it no longer equals any serial already handed out.
   */
  public int refreshCount;
  public boolean refreshing;
  public String lastBindingKey;
  /**
   * Hash of the binding last probed; it is saved in the instance state so a recreated activity
   * does not probe the same binding again.
   */
  public String localAttempt;
  /**
   * Stored snapshot loaded in onResume; its nested "vehicle" object supplies the fresh flag and
   * the updatedAt time read by the dashboard.
   */
  public JSONObject vehicleInfo;
  public String syncError;
  /**
   * Keeps the scroll offset per tab, saved by switchTab before the tab changes.
   */
  public final LinkedHashMap scrollPositions;
  public Boolean cachedBound;
  public Boolean cachedFresh;
  public Boolean cachedVisible;

  public PhoneActivity() {
    // This value is the default home tab, and every later comparison against it decides home-tab
    // behaviour.
    currentTab = "\u9996\u9875";
    localStatusHolder = LazyKt.lazy(new PhoneMenuAction(this, 9));
    mainHandler = new Handler(Looper.getMainLooper());
    scrollPositions = new LinkedHashMap<>();
  }

  public final boolean hasBoundVehicle() {
    // A vehicle counts as bound exactly when the SEALED snapshot loads as non-null.
    return PhoneBinding.SEALED.loadSnapshot(this) != null;
  }

  public final int dpToPx(int dp) {
    // Adding 0.5 before truncating rounds to the nearest pixel: 14 dp at density 2.75 gives 38.5 +
    // 0.5, which becomes 39 px, where plain truncation would give 38.
    return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
  }

  /**
   * Remote and local status polling run only while resumed on the home tab with a bound vehicle;
   * in every other case both are torn down, so calling this after any state change keeps them
   * consistent.
   */
  public final void refreshStatus(boolean force) {
    Lazy statusHolder = localStatusHolder;
    if (resumed && Intrinsics.areEqual(currentTab, "\u9996\u9875") && hasBoundVehicle()) {
      // RemoteSession is configured through static fields, so the application context is stored
      // rather than the activity, and the listener and binding hash are replaced on each call.
      RemoteSession.appContext = getApplicationContext();
      RemoteSession.listener = new PrefsAndRangeFunction(0, this);
      RemoteSession.setCurrentKey(PhoneBinding.hashBinding(PhoneBinding.SEALED.loadSnapshot(this)));
      // force is passed straight through; the result says whether RemoteSession took the request
      // and decides below whether the local retry time is cleared.
      boolean accepted = RemoteSession.tryRequest(force);
      RemoteSession.publishState();
      InstallCheckScheduler scheduler = (InstallCheckScheduler) statusHolder.getValue();
      scheduler.active = true;
      // The Wi-Fi network callback (transport type 1 is TRANSPORT_WIFI) is registered at most
      // once; a thrown error is caught and stored as false, so the next call tries again.
      if (!scheduler.callbackRegistered) {
        Object result;
        try {
          scheduler.connectivity.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(1).build(), scheduler.networkCallback);
          result = Boolean.TRUE;
        } catch (Throwable t) {
          result = new Result.Failure(t);
        }
        scheduler.callbackRegistered = (Boolean) ((result instanceof Result.Failure) ? Boolean.FALSE : result);
      }
      // When the remote request was accepted, retryAtMillis is reset to 0 before scheduleCheck
      // runs.
      if (accepted) InstallCheckScheduler.retryAtMillis = 0L;
      scheduler.scheduleCheck();
    } else {
      ((InstallCheckScheduler) statusHolder.getValue()).stop();
      RemoteSession.release();
    }
  }

  public final void switchTab(String tab) {
    // Choosing the current tab again does nothing, which also avoids saving a scroll offset and
    // rebuilding for no change.
    if (!Intrinsics.areEqual(tab, currentTab)) {
      scrollPositions.put(currentTab, scrollView.getScrollY());
      // This tab value opens PhoneLightActivity with request code 73 instead of switching;
      // currentTab stays as it is, and onActivityResult handles the tab the child returns.
      if (Intrinsics.areEqual(tab, "\u706f\u8bed\u521b\u4f5c")) {
        startActivityForResult(new Intent(this, PhoneLightActivity.class), 73);
        // Below API 34 the launch animation is suppressed with overridePendingTransition(0, 0).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) overridePendingTransition(0, 0);
      } else {
        currentTab = tab;
        buildContent();
        // Polling follows the tab: leaving home stops it, and returning home starts it without
        // forcing a request.
        refreshStatus(false);
        // Posted so it runs after the rebuilt content has been laid out.
        scrollView.post(new PhoneActivityRunnable(this, 3));
      }
    }
  }

  @Override
  public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    super.dump(prefix, fd, writer, args);
    localStatusHolder.getValue();
    String local = "requests=" + InstallCheckScheduler.attempts + " busy=" + InstallCheckScheduler.checking
      + " cached=" + (InstallCheckScheduler.cachedResult != null);
    String cloud = "requests=" + RemoteSession.attempts + " busy=" + (RemoteSession.pendingKey != null)
      + " cached=" + (RemoteSession.lastFlag != null);
    writer.println(prefix + "HomePresence local=" + local + " cloud=" + cloud);
  }

  public final void buildContent() {
    if (contentLayout == null) return;
    // The offset is read before the views are cleared, then handed to DelayedScrollTask at the end
    // so the rebuilt page can return to the same position.
    int scrollY = scrollView.getScrollY();
    contentLayout.removeAllViews();
    topBar.removeAllViews();
    navBar.removeAllViews();
    rootLayout.setBackgroundColor(Theme.palette.background);
    navBar.setBackgroundColor(Theme.palette.surface);
    statusCard = null;
    // The home tab shows a fixed title; any other tab shows its own name.
    ViewGroup navBarView = new NavBar(this, Intrinsics.areEqual(currentTab, "\u9996\u9875") ? "ZalmeVik" : currentTab, null, 60);
    ImageButton availableBadge;
    // The refresh icon exists only on the home tab with a binding; otherwise onlineStatusButton is
    // set to null.
    if (Intrinsics.areEqual(currentTab, "\u9996\u9875") && hasBoundVehicle()) {
      ImageButton refreshButton = new ImageButton(this);
      refreshButton.setImageResource(R.drawable.ic_menu_refresh);
      // The first state set, minus state_enabled, matches a disabled button and uses the secondary
      // colour; the empty set is the default and uses the accent foreground.
      refreshButton.setImageTintList(new ColorStateList(
        new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
        new int[]{Theme.palette.secondary, Theme.palette.accent.foreground}
      ));
      refreshButton.setBackground(Theme.rippleBackground(refreshButton.getContext(), Theme.palette.background, 24));
      refreshButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      refreshButton.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
      refreshButton.setContentDescription("刷新车辆在线状态");
      refreshButton.setOnClickListener(new PhoneClickListener(this, 0));
      navBarView.addView(refreshButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
      availableBadge = refreshButton;
    } else {
      availableBadge = null;
    }
    onlineStatusButton = availableBadge;
    // The update badge is always added to the nav bar; updateInstallButton then sets its text and
    // hides it when UpdateManager has no status.
    TextView updateBadge = PhoneBinding.createTextViewDp(this, "", 12, PhoneBinding.accentColor(), true);
    updateBadge.setGravity(Gravity.CENTER);
    updateBadge.setMinimumHeight(dpToPx(40));
    updateBadge.setPadding(dpToPx(12), 0, dpToPx(12), 0);
    updateBadge.setBackground(PhoneBinding.createRippleBackground(this, Theme.palette.accent.background, 20));
    updateBadge.setFocusable(true);
    updateBadge.setOnClickListener(new PhoneClickListener(this, 1));
    LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(-2, dpToPx(40));
    updateParams.setMarginStart(dpToPx(8));
    navBarView.addView(updateBadge, updateParams);
    updateButton = updateBadge;
    updateInstallButton();
    topBar.addView(navBarView);
    if (Intrinsics.areEqual(currentTab, "\u9996\u9875")) {
      boolean hasBinding = hasBoundVehicle();
      LinearLayout statusCardView = PhoneBinding.createPanel(this);
      LinearLayout statusHeader = new LinearLayout(this);
      statusHeader.setGravity(Gravity.CENTER_VERTICAL);
      LinearLayout statusText = new LinearLayout(this);
      statusText.setOrientation(LinearLayout.VERTICAL);
      statusText.addView(PhoneBinding.createLabel(this, "我的车辆", 23, 0, 8));
      LinearLayout connectionRow = new LinearLayout(this);
      connectionRow.setGravity(Gravity.CENTER_VERTICAL);
      connectionRow.setPadding(0, dpToPx(6), 0, 0);
      ProgressBar spinner = PhoneBinding.createSpinner(this);
      TextView statusDot = PhoneBinding.createLabel(this, "●", 12, 0, 24);
      statusDot.setGravity(Gravity.CENTER);
      FrameLayout statusIndicator = new FrameLayout(this);
      statusIndicator.addView(statusDot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      // The dot and the spinner share one 14 dp frame, so ConnectionStatusTask can swap which of
      // the two is visible without moving the status text.
      statusIndicator.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      LinearLayout.LayoutParams statusIndicatorParams = new LinearLayout.LayoutParams(dpToPx(14), dpToPx(14));
      statusIndicatorParams.setMarginEnd(dpToPx(6));
      connectionRow.addView(statusIndicator, statusIndicatorParams);
      TextView connectionStatus = PhoneBinding.createLabel(this, "", 12, 0, 24);
      connectionStatus.setSingleLine(true);
      connectionStatus.setEllipsize(TextUtils.TruncateAt.END);
      // Mode 1 is the polite live region, so accessibility services announce text changes to the
      // connection status.
      connectionStatus.setAccessibilityLiveRegion(1);
      connectionRow.addView(connectionStatus, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
      statusText.addView(connectionRow, new LinearLayout.LayoutParams(-1, dpToPx(28)));
      statusHeader.addView(statusText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
      Configuration configuration = getResources().getConfiguration();
      // Screens at most 380 dp wide get a smaller car image: 144 by 84 dp instead of 168 by 96 dp.
      boolean compact = configuration.screenWidthDp <= 380;
      int boostDegrees = compact ? 144 : 168;
      int boostWidth = compact ? 84 : 96;
      FrameLayout carBoostView = new FrameLayout(this);
      Context carBoostContext = carBoostView.getContext();
      ImageView carBoost = new ImageView(carBoostContext);
      carBoost.setImageResource(R.drawable.ic_car_boost);
      carBoost.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // The image is laid out as boostWidth wide and boostDegrees tall and then rotated by -90
      // degrees, so its parent below reserves the swapped size, 168 wide by 96 high on wider
      // screens.
      carBoost.setRotation(-90.0F);
      carBoost.setContentDescription("车辆俯视示意，车头朝左");
      carBoostView.addView(carBoost, new FrameLayout.LayoutParams(dpToPx(boostWidth), dpToPx(boostDegrees), 17));
      statusHeader.addView(carBoostView, new LinearLayout.LayoutParams(dpToPx(boostDegrees), dpToPx(boostWidth)));
      PhoneBinding.addWithBottomMargin(statusCardView, statusHeader, 8);
      // The error line exists only with a binding; ConnectionStatusTask receives null otherwise.
      TextView errorLabel = hasBinding ? PhoneBinding.createLabel(this, "", 12, Theme.palette.secondary, 16) : null;
      if (errorLabel != null) {
        errorLabel.setMinLines(1);
        errorLabel.setMaxLines(1);
        errorLabel.setEllipsize(TextUtils.TruncateAt.END);
        PhoneBinding.addWithBottomMargin(statusCardView, errorLabel, 12);
      }
      Button primaryCta = PhoneBinding.createLinkButton(this, hasBinding ? "远程看车" : "绑定车辆", new PhoneNavigationAction(0, this, hasBinding));
      Drawable ctaIcon = primaryCta.getContext().getDrawable(hasBinding ? R.drawable.ic_menu_dashboard : R.drawable.ic_menu_link);
      // mutate() keeps the bounds and tint set below from reaching other users of the same
      // drawable resource, and explicit bounds are needed because setCompoundDrawablesRelative
      // uses the drawable's own bounds.
      Drawable rightIcon = ctaIcon != null ? ctaIcon.mutate() : null;
      if (rightIcon != null) rightIcon.setBounds(0, 0, dpToPx(22), dpToPx(22));
      primaryCta.setCompoundDrawablesRelative(rightIcon, null, null, null);
      primaryCta.setCompoundDrawableTintList(primaryCta.getTextColors());
      primaryCta.setCompoundDrawablePadding(dpToPx(10));
      statusCardView.addView(primaryCta, new LinearLayout.LayoutParams(-1, dpToPx(48)));
      ConnectionStatusTask connectionStatusTask = new ConnectionStatusTask(this, hasBinding, connectionStatus, statusDot, spinner, errorLabel, primaryCta);
      statusCard = connectionStatusTask;
      // Run once right away so the card shows the current state before anything else updates it.
      connectionStatusTask.invoke();
      PhoneBinding.addWithBottomMargin(contentLayout, statusCardView, 16);
      if (!hasBinding) {
        addMenuItem("初次使用？安装车机 ZalmeVik", "在“我的”中打开车机安装助手", 2130968611, new PhoneMenuAction(this, 0));
      } else {
        // manualFresh reflects the nested vehicle object's fresh flag, which decides between real
        // and placeholder dashboard wording.
        boolean manualFresh = false;
        JSONObject bindingSnapshot = vehicleInfo;
        JSONObject vehicleSnapshot = bindingSnapshot != null ? bindingSnapshot.optJSONObject("vehicle") : null;
        if (vehicleSnapshot != null) manualFresh = vehicleSnapshot.optBoolean("fresh", false);
        long lastSuccessAt = vehicleSnapshot != null ? vehicleSnapshot.optLong("updatedAt", 0L) : 0L;
        boolean justFetched = false;
        // The "just updated" label also needs the outer snapshot's fresh flag and an updatedAt
        // within 15000 ms: 10 s ago gives age 10000 and qualifies, while a future timestamp gives
        // a negative age and does not.
        if (manualFresh && syncError == null) {
          bindingSnapshot = vehicleInfo;
          if (bindingSnapshot != null && bindingSnapshot.optBoolean("fresh")) {
            long age = System.currentTimeMillis() - lastSuccessAt;
            justFetched = 0L <= age && age < 15001L;
          }
        }
        // Priority order is syncing, then error (split by whether fresh data exists), then just
        // updated, then fresh snapshot, then waiting; for example, with refreshing false, no error
        // and a fresh snapshot 40 s old, the historical-snapshot wording is chosen.
        String dashboardStatus = refreshing ? "正在同步…" : (syncError != null ? (manualFresh ? "显示上次数据" : "同步失败") : (justFetched ? "刚刚更新" : (manualFresh ? "历史快照" : "等待车辆信号")));
        LinearLayout dashboardHeader = new LinearLayout(this);
        dashboardHeader.setGravity(Gravity.CENTER_VERTICAL);
        dashboardHeader.addView(PhoneBinding.createLabel(dashboardHeader.getContext(), "车况总览", 20, 0, 8), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        dashboardHeader.addView(PhoneBinding.createLabel(dashboardHeader.getContext(), dashboardStatus, 12, Theme.palette.secondary, 16));
        PhoneBinding.addWithBottomMargin(contentLayout, dashboardHeader, 10);
        LinearLayout dashboardFooter = new LinearLayout(this);
        dashboardFooter.setOrientation(LinearLayout.VERTICAL);
        // With no recorded success (updatedAt missing or 0) the last-success line is left out.
        if (lastSuccessAt > 0L) {
          PhoneBinding.addWithBottomMargin(dashboardFooter, PhoneBinding.createLabel(this, CoreUtilsKt.concatStrings("上次成功更新：",
            new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(lastSuccessAt))), 12, Theme.palette.secondary, 16), 6);
        }
        JSONObject quotaSnapshot = InstallUtils.readStoredQuota(this);
        String quotaStatus;
        // With no stored quota, only the general rules are shown, since the remaining count is
        // known only after a remote query.
        if (quotaSnapshot == null) {
          quotaStatus = "远程刷新：每车每天30次，间隔30秒；所有绑定手机共用\n局域网刷新不计入；剩余次数将在远程查询后显示";
        } else {
          long serverTime = InstallUtils.currentServerTime(this, quotaSnapshot);
          // Once the server time reaches resetAt, the stored remaining count belongs to an earlier
          // day and is not shown.
          if (serverTime >= quotaSnapshot.optLong("resetAt")) {
            quotaStatus = "远程刷新：今日额度待查询（每车30次）\n局域网刷新不计入；北京时间每日00:00重置";
          } else {
            long nextRefreshAt = quotaSnapshot.optLong("nextRefreshAt");
            // Times are formatted in the Asia/Shanghai zone to match the daily reset wording,
            // whatever the phone's own zone is.
            SimpleDateFormat nextFormatter = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
            nextFormatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            // If nextRefreshAt is already past on the server clock, the text says a remote refresh
            // is possible now instead of showing a past time.
            String nextAvailability = nextRefreshAt > serverTime
              ? CoreUtilsKt.concatThreeStrings("下次可远程刷新：", nextFormatter.format(new Date(nextRefreshAt)), "（北京时间）")
              : "现在可远程刷新";
            quotaStatus = "远程刷新剩余 " + quotaSnapshot.optInt("remaining") + "/30 次（上次查询，所有手机共用）\n"
              + nextAvailability + "\n局域网不计次数；北京时间每日00:00重置";
          }
        }
        PhoneBinding.addWithBottomMargin(dashboardFooter, PhoneBinding.createLabel(this, quotaStatus, 12, Theme.palette.secondary, 16), 6);
        if (syncError != null) PhoneBinding.addWithBottomMargin(dashboardFooter, PhoneBinding.createLabel(this, syncError, 12, Theme.palette.secondary, 16), 6);
        Button refreshButton = PhoneBinding.createLinkButton(this, refreshing ? "同步中" : "刷新车况", new PhoneMenuAction(this, 1));
        // Disabled while a probe runs, so the manual refresh cannot start a second one.
        refreshButton.setEnabled(!refreshing);
        PhoneBinding.addWithBottomMargin(dashboardFooter, refreshButton, 16);
        PhoneBinding.addWithBottomMargin(contentLayout, new DashboardView(this, vehicleSnapshot, manualFresh, dashboardFooter), 12);
      }
    } else {
      // The install row's text and badge come from VehicleBinding, given the car offer and whether
      // UpdateManager's status says a check did not finish.
      SubtitleEntry installEntry = VehicleBinding.buildUpdateStatus(this, UpdateManager.carOffer,
        StringsKt.contains(UpdateManager.status, "\u68c0\u67e5\u672a\u5b8c\u6210", false));
      PhoneBinding.addWithBottomMargin(contentLayout, PhoneBinding.createInfoRow(this, "车机安装助手", installEntry.subtitle, 2130968611, installEntry.badge,
        new PhoneMenuAction(this, 2), 16), 12);
      PhoneBinding.addWithBottomMargin(contentLayout, PhoneBinding.createInfoRow(this, "车机版本与更新日志", "查看已发布版本与更新说明",
        2130968611, null, new PhoneMenuAction(this, 3), 48), 12);
      addMenuItem("车机清理", "扫描车机应用 · 清理卸载残留", 2130968611, new PhoneMenuAction(this, 4));
      addSectionHeader("车辆与权限");
      addMenuItem("车辆绑定", hasBoundVehicle() ? "已绑定车辆 · 管理绑定与访问权限" : "尚未绑定车辆", R.drawable.ic_menu_link,
        new PhoneMenuAction(this, 5));
      addSectionHeader("应用");
      AppearanceTheme selectedTheme = PhoneBinding.readThemeMode(this);
      addMenuItem("主题色", selectedTheme.label, 2130968613, new PhoneMenuAction(this, 6));
      PublishedApk phoneApk = UpdateManager.offer;
      // Priority: downloaded apk ready, then download progress, then unfinished download, then
      // unfinished check, then no offer, and finally an offer code above 186 shown as an available
      // update, otherwise up to date.
      String updateSubtitle = UpdateManager.readyApk != null
        ? CoreUtilsKt.concatStrings("\u66f4\u65b0\u5df2\u4e0b\u8f7d \u00b7 \u70b9\u51fb\u5b89\u88c5 v", phoneApk != null ? phoneApk.version : null)
        : (UpdateManager.downloadProgress != null ? "后台下载中 · " + UpdateManager.downloadProgress + "%" : (StringsKt.contains(UpdateManager.status, "更新未完成", false)
        ? "下载未完成 · 点击重试"
        : (StringsKt.contains(UpdateManager.status, "检查未完成", false)
        ? "当前版本 · v1.20.0 · 检查未完成"
        : (phoneApk == null ? "当前版本 · v1.20.0"
        : (phoneApk.code > 186L ? "可更新至 v".concat(phoneApk.version) : "已是最新版本 · v1.20.0")))));
      PhoneBinding.addWithBottomMargin(contentLayout, PhoneBinding.createInfoRow(this, "手机应用更新", updateSubtitle, 2130968611, UpdateManager.getBadgeText(),
        new PhoneMenuAction(this, 7), 16), 12);
      addMenuItem("关于 ZalmeVik", "版本 1.20.0", R.drawable.ic_menu_about, new PhoneMenuAction(this, 8));
    }
    // The bottom nav is rebuilt for the current tab and reports taps through ActivityCallback.
    navBar.addView(new NavBar(this, currentTab, new ActivityCallback(this, 1)));
    scrollView.post(new DelayedScrollTask(this, scrollY, 0));
  }

  public final void updateInstallButton() {
    // Does nothing until buildContent has created the badge.
    if (updateButton != null) {
      String releaseStatus = UpdateManager.getBadgeText();
      updateButton.setVisibility(releaseStatus == null ? View.GONE : View.VISIBLE);
      // A downloaded apk takes priority and shows the install label; otherwise the badge shows the
      // UpdateManager status text.
      updateButton.setText(UpdateManager.readyApk != null ? "\u5b89\u88c5\u66f4\u65b0" : releaseStatus);
      updateButton.setContentDescription(UpdateManager.readyApk != null
        ? "手机更新已下载，点击安装"
        : CoreUtilsKt.concatThreeStrings("手机更新：", releaseStatus, "，点击查看"));
    }
  }

  public final void addMenuItem(String title, String description, int icon, Function0 onClick) {
    // Every plain menu row uses no badge, size 48 and a 12 dp bottom margin.
    PhoneBinding.addWithBottomMargin(contentLayout, PhoneBinding.createInfoRow(this, title, description, icon, null, onClick, 48), 12);
  }

  public final void addSectionHeader(String title) {
    TextView header = PhoneBinding.createTextViewDp(this, title, 14, Theme.palette.secondary, true);
    header.setPadding(dpToPx(4), dpToPx(12), 0, dpToPx(4));
    PhoneBinding.addWithBottomMargin(contentLayout, header, 8);
  }

  public final void refreshIfNeeded() {
    if (resumed && Intrinsics.areEqual(currentTab, "\u9996\u9875")) {
      // A live status card whose invoke() returns true has updated in place; if the card is missing
      // or returns false, the whole page is rebuilt.
      if (!(statusCard != null && (Boolean) statusCard.invoke())) buildContent();
    }
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only results from the PhoneLightActivity launch in switchTab (request code 73) that return a
    // tab extra are used.
    if (requestCode == 73 && resultCode == RESULT_OK && data != null) {
      String targetTab = data.getStringExtra("tab");
      if (targetTab != null) {
        // Only the two known tab values are accepted; anything else is dropped rather than
        // becoming currentTab.
        if (!targetTab.equals("\u9996\u9875") && !targetTab.equals("\u6211\u7684")) targetTab = null;
        if (targetTab != null) switchTab(targetTab);
      }
    }
  }

  @Override
  public final void onBackPressed() {
    // Back from the other tab returns home first; only on the home tab does it leave the activity.
    if (!Intrinsics.areEqual(currentTab, "\u9996\u9875")) switchTab("\u9996\u9875");
    else super.onBackPressed();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Theme.applyWindowTheme(this);
    // Restoring localAttempt keeps onResume from probing the same binding again after recreation.
    localAttempt = savedInstanceState != null ? savedInstanceState.getString("local_attempt") : null;
    String selectedTab = savedInstanceState != null ? savedInstanceState.getString("tab") : null;
    // Saved state wins over the launch intent; the intent's tab is used only when nothing was
    // saved.
    if (selectedTab == null) selectedTab = getIntent().getStringExtra("tab");
    if (selectedTab != null) {
      // Only the non-home tab value is honoured; any other value, including the light-creation
      // tab, falls back to home.
      if (!selectedTab.equals("\u6211\u7684")) selectedTab = null;
      currentTab = selectedTab == null ? "\u9996\u9875" : selectedTab;
    } else {
      currentTab = "\u9996\u9875";
    }
    // Remembering the theme lets onResume detect a dark-mode change made while the activity was in
    // the background.
    darkMode = Theme.isDark;
    rootLayout = new LinearLayout(this);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    rootLayout.setBackgroundColor(Theme.palette.background);
    topBar = new LinearLayout(this);
    topBar.setPadding(dpToPx(20), 0, dpToPx(12), 0);
    rootLayout.addView(topBar, new LinearLayout.LayoutParams(-1, dpToPx(64)));
    contentLayout = new LinearLayout(this);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    contentLayout.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(24));
    scrollView = new ScrollView(this);
    scrollView.setFillViewport(true);
    scrollView.addView(contentLayout);
    // Weight 1 with height 0 lets the scroll area take all space between the top bar and the nav
    // bar.
    rootLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
    navBar = new LinearLayout(this);
    rootLayout.addView(navBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    setContentView(rootLayout);
    // Insets are applied before buildContent, with the frame views already in place.
    PhoneBinding.applyInsets(this, rootLayout, navBar);
    buildContent();
  }

  @Override
  public final void onDestroy() {
    // The remote session is released here as well as in onPause.
    RemoteSession.release();
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    ((InstallCheckScheduler) localStatusHolder.getValue()).stop();
    RemoteSession.release();
    resumed = false;
    UpdateManager.listener = null;
    InstallFlow.progressListener = null;
    // Bumping the serial here keeps it from matching any ConnectionProbe still running, and
    // refreshing is cleared so the next resume may probe again.
    refreshCount++;
    refreshing = false;
    super.onPause();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Window theme and system bars are reapplied only when the dark setting changed while paused.
    if (darkMode != Theme.isDark) {
      darkMode = Theme.isDark;
      Theme.applyWindowTheme(this);
      PhoneBinding.configureSystemBars(this, rootLayout);
    }
    resumed = true;
    String bindingKey = PhoneBinding.hashBinding(PhoneBinding.SEALED.loadSnapshot(this));
    // A missing snapshot or a changed binding hash reloads the stored vehicle info and drops the
    // old sync error, so a new binding never shows the previous binding's data.
    if (vehicleInfo == null || !Intrinsics.areEqual(bindingKey, lastBindingKey)) {
      vehicleInfo = PhoneBinding.UNBIND.loadSnapshot(this);
      syncError = null;
    }
    lastBindingKey = bindingKey;
    // The listeners are replaced on every resume and cleared in onPause, so only a resumed
    // activity receives update and install progress callbacks.
    UpdateManager.listener = new PhoneMenuAction(this, 10);
    InstallFlow.progressListener = new PhoneMenuAction(this, 11);
    // The page is rebuilt first, so it shows the reloaded data before any probe starts.
    buildContent();
    if (!refreshing && resumed && Intrinsics.areEqual(currentTab, "\u9996\u9875")) {
      String attemptKey = PhoneBinding.hashBinding(PhoneBinding.SEALED.loadSnapshot(this));
      // Each binding is probed at most once per activity instance, because localAttempt records
      // the last attempted hash even when the throttle below rejects it.
      if (attemptKey != null && !Intrinsics.areEqual(localAttempt, attemptKey)) {
        localAttempt = attemptKey;
        boolean accepted = false;
        // The Wi-Fi check, throttle read and preference write share one lock, so two callers
        // cannot both pass the check and write at the same time.
        synchronized (PhoneBinding.SNAPSHOT) {
          ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
          boolean localWifi = false;
          for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            // Transport 1 is TRANSPORT_WIFI; any Wi-Fi network counts as local access.
            if (capabilities != null && capabilities.hasTransport(1)) {
              localWifi = true;
              break;
            }
          }
          SharedPreferences preferences = getSharedPreferences("local-status-refresh", Context.MODE_PRIVATE);
          long now = SystemClock.elapsedRealtime();
          long wallNow = System.currentTimeMillis();
          // The boot count, -1 when unavailable, tells whether the stored elapsed time comes from
          // the current boot; stored boot defaults to -2, so with no saved record the two never
          // match.
          int bootCount = Settings.Global.getInt(getContentResolver(), "boot_count", -1);
          String lastBinding = preferences.getString("binding", null);
          long previousElapsed = preferences.getLong("elapsed", 0L);
          int lastBootCount = preferences.getInt("boot", -2);
          long previousWall = preferences.getLong("wall", 0L);
          // Over Wi-Fi, a new binding refreshes at once; the same binding at most once per 30 s,
          // measured on the elapsed clock within one boot and on the wall clock otherwise.
          boolean due;
          if (!localWifi) {
            due = false;
          } else if (!attemptKey.equals(lastBinding)) {
            due = true;
          } else {
            // Example: same boot with the stored elapsed time at 20000 and now at 45000 gives age
            // 25000, under 30000, so the probe is skipped; after a reboot, or if the elapsed clock
            // went backwards, the wall-clock difference is used instead.
            long age = bootCount == lastBootCount && now >= previousElapsed
              ? now - previousElapsed
              : wallNow - previousWall;
            due = !(0L <= age && age < 30000L);
          }
          // accepted takes commit()'s result, so a failed preference write also cancels the probe.
          if (due) accepted = preferences.edit().putString("binding", attemptKey).putLong("elapsed", now).putLong("wall", wallNow).putInt("boot", bootCount).commit();
        }
        if (accepted) {
          refreshing = true;
          // The probe gets the new serial, so results from a run started before a later pause or
          // resume can be told apart.
          int serial = ++refreshCount;
          // Rebuilding here shows the syncing label and disables the refresh button before the
          // thread starts.
          if (Intrinsics.areEqual(currentTab, "\u9996\u9875")) buildContent();
          Context applicationContext = getApplicationContext();
          // The probe runs on a plain background thread and receives the application context along
          // with the activity.
          new Thread(new ConnectionProbe(this, applicationContext, attemptKey, serial)).start();
        }
      }
    }
    // Runs on every resume, after the local probe decision, without forcing a remote request.
    refreshStatus(false);
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    // Saving both values lets onCreate restore the tab and skip a repeat probe of the same
    // binding.
    outState.putString("local_attempt", localAttempt);
    outState.putString("tab", currentTab);
    super.onSaveInstanceState(outState);
  }
}
