/*
 * Builds the in-car installer screen in code and keeps it tied to the shared `InstallFlow` state.
 * `onCreate` only builds the layout when the launch intent asks for the installer flow; otherwise
 * it hands off to `PhoneActivity`. Before building, and only when no flow is busy, it marks
 * unfinished diagnostic reports as failed and restores the last saved status from preferences. The
 * step rows are kept in four parallel lists, and every action button is built once and stored in a
 * field. `onStart` and `onStop` register and clear this activity as the `InstallFlow` listener, so
 * callbacks can only reach a started instance.
 */
package com.zalmevik.installer;

import app.installer.ActionClickListener;
import app.installer.BackgroundTask;
import app.installer.InstallPhase;
import app.installer.DispatchTask;
import app.installer.InsetsPaddingListener;
import app.installer.InstallFlow;
import app.installer.InstallerActivityTask;
import app.installer.InstallerBaseActivity;
import app.installer.InstallerStep;
import app.installer.MeasuredScrollView;
import app.installer.InstallerNavTask;
import app.installer.NavBar;
import app.installer.PhoneBinding;
import app.installer.RecoveryPhase;
import app.installer.ActivityDelegate;
import app.installer.Theme;
import app.installer.TintedProgressBar;

import app.installer.util.InstallUtils;

import adbwifi.AdbHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.builders.ListBuilder;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class InstallerActivity
  extends InstallerBaseActivity
{
  
  /**
   * Both colours are read once, in the constructor, so a palette change later does not reach text
   * that is already built; `onConfigurationChanged` recreates the activity instead.
   */
  public final int primaryTextColor;
  public final int secondaryTextColor;
  
  /**
   * Set in `onStart` and cleared in `onStop`, so it stays true only while the activity is visible
   * and registered as the flow listener.
   */
  public boolean started;
  public boolean restoring;
  public boolean manualMode;
  
  public Button installButton;
  public Button restrictionButton;
  public Button rebootContinueButton;
  public Button restoreVerifierButton;
  public Button rebootButton;
  public Button primaryActionButton;
  public Button moreButton;
  public Button advancedButton;
  public Button connectModeButton;
  public Button rebindButton;
  /**
   * `getEnabledButtons` always leaves this button out, even when it is enabled.
   */
  public Button clickedButton;
  public Button rebootStatusButton;
  public Button checkButton;
  
  public TextView titleText;
  public TextView subtitleText;
  public TextView percentText;
  public TextView diagnosticsText;
  
  public EditText hostInput;
  public EditText portInput;
  
  public ProgressBar progressBar;
  public TintedProgressBar busyIndicator;
  public LinearLayout errorPanel;
  
  /**
   * The four lists are filled in step order inside `onCreate`, one entry per step, so index i in
   * each list belongs to the same row: 0 to 2 for the three steps.
   */
  public final ArrayList<LinearLayout> stepRows = new ArrayList<>();
  public final ArrayList<TextView> stepNumbers = new ArrayList<>();
  public final ArrayList<TextView> stepStatuses = new ArrayList<>();
  public final ArrayList<TintedProgressBar> stepSpinners = new ArrayList<>();
  
  /**
   * Holds a message from the latest failed connect attempt. `onSaveInstanceState` saves it and
   * `onCreate` restores it, so it survives recreation; each new connect call clears it first.
   */
  public String localFailure;
  
  
  public InstallerActivity() {
    super();
    this.primaryTextColor = Theme.palette.text;
    this.secondaryTextColor = Theme.palette.secondary;
  }
  
  public static int highlightColor() {
    return Theme.palette.accent.ink;
  }
  
  /**
   * Starts the installer service with port 5555 and then, at most once per preferences store, asks
   * for notification permission. Any exception thrown by either step is turned into `localFailure`
   * instead of being passed up. The bits of `defaults` override arguments: bit 8 set makes
   * `allowInputChange` false, and bit 16 set replaces the phase. For example, defaults = 24 gives
   * no input change and `InstallPhase.NONE`.
   */
  public static void connect(InstallerActivity activity, SharedPreferences preferences, boolean privileged, InstallPhase phase, int defaults) {
    // defaults 为缺省参数的位标记
    boolean allowInputChange = (defaults & 8) == 0;
    
    // Bit 16 wins over any phase the caller passed in.
    if ((defaults & 16) != 0) {
      phase = InstallPhase.NONE;
    }
    
    // Cleared before the attempt so an error from an earlier attempt does not outlive a successful
    // retry.
    activity.localFailure = null;
    
    try {
      InstallUtils.startInstallerService(activity, 5555, privileged, allowInputChange, phase);
      
      // The runtime notification permission only exists from API 33 (TIRAMISU), so older releases
      // skip this block entirely. The request is made only while the permission is missing and the
      // `notificationAsked` flag is unset.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED &&
        !preferences.getBoolean("notificationAsked", false)) {
        // The flag is written before the request, so a denial or a dismissed prompt is never asked
        // again from here.
        preferences.edit().putBoolean("notificationAsked", true).apply();
        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4102);
      }
      
    } catch (Exception e) {
      String message = e.getMessage();
      
      // Some exceptions carry a null message, so the simple class name is used and `localFailure`
      // is never left null after a failure.
      activity.localFailure = message != null ? message : e.getClass().getSimpleName();
      activity.runOnUiThread(new ActivityDelegate(0, activity));
    }
  }
  
  /**
   * Shows a dialog with "暂不处理" as its dismiss label. `DispatchTask` carries the activity, the
   * phase and the preferences so it can act on the choice.
   */
  public static final void showConfirmDialog(InstallerActivity activity, SharedPreferences prefs, String title, String message, InstallPhase phase) {
    PhoneBinding.showDialog(activity, title, message, title, false, "暂不处理", null,
      null, null, 0, null, new DispatchTask(activity, phase, prefs, 0), 2000);
  }
  
  /**
   * Static so it can be called with any activity. It prefills the field with the value passed in,
   * which callers read from preferences. Each field is a single line of text at least 52dp tall.
   */
  public static final EditText createInputField(InstallerActivity activity, String hint, String prefsValue) {
    EditText et = new EditText(activity);
    et.setHint(hint);
    et.setTextSize(17.0f);
    et.setSingleLine(true);
    et.setText(prefsValue);
    et.setMinimumHeight(activity.dpToPx(52));
    et.setPadding(activity.dpToPx(12), 0, activity.dpToPx(12), 0);
    et.setBackground(Theme.rippleBackground(et.getContext(), Theme.palette.well, 12));
    Theme.applyEditTextColors(et);
    return et;
  }
  
  /**
   * Builds a styled button whose click is routed through `ActionClickListener` to `click`.
   * `isPrimary` selects both the enabled text colour and the background fill.
   */
  public final Button createButton(String text, boolean isPrimary, final Function0 click) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(14.0f);
    button.setGravity(Gravity.CENTER);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
    button.setMinHeight(dpToPx(48));
    button.setMinimumHeight(dpToPx(48));
    
    // The disabled state must come first: the empty state set matches every state, so putting it
    // first would mean the disabled colour is never picked.
    int[][] states = {{-android.R.attr.state_enabled}, new int[0]};
    int[] colors = {secondaryTextColor, isPrimary ? highlightColor() : primaryTextColor};
    button.setTextColor(new ColorStateList(states, colors));
    
    button.setBackground(
      Theme.rippleBackground(
        button.getContext(),
        isPrimary ? Theme.palette.accent.fill : Theme.palette.well,
        16
      )
    );
    
    // Setting null removes the default state-list animator, so pressing the button does not
    // animate its elevation.
    button.setStateListAnimator(null);
    
    button.setOnClickListener(new ActionClickListener(click, 0));
    
    return button;
  }
  
  /**
   * Collects the buttons that are actionable right now, for the current mode. While
   * `InstallFlow.busy` is set it returns `EmptyList.INSTANCE` straight away and looks at no buttons.
   */
  public final List getEnabledButtons() {
    if (InstallFlow.busy) {
      return EmptyList.INSTANCE;
    }
    
    boolean hasRecoveryAccess = InstallFlow.hasRecovery;
    ListBuilder builder = new ListBuilder(10);
    
    // In recovery mode the restore and check buttons are always offered. The reboot button is
    // added only when `restoreBootPending` fails the `Intrinsics.areEqual` check against TRUE and the recovery
    // phase is WAIT_BOOT or WAIT_RESTORE_BOOT.
    if (hasRecoveryAccess) {
      Button restoreVerifier = this.restoreVerifierButton;
      builder.add(restoreVerifier);
      
      Button check = this.checkButton;
      builder.add(check);
      
      if (!Intrinsics.areEqual(InstallFlow.restoreBootPending, Boolean.TRUE) &&
        AdbHelper.setOf(new RecoveryPhase[]{
          RecoveryPhase.WAIT_BOOT,
          RecoveryPhase.WAIT_RESTORE_BOOT
        }).contains(InstallFlow.recoveryPhase)) {
        Button reboot = this.rebootButton;
        builder.add(reboot);
      }
    } else {
      Button check = this.checkButton;
      builder.add(check);
      
      // The restriction button is only offered while a transfer is in progress.
      if (InstallFlow.transferring) {
        Button restriction = this.restrictionButton;
        builder.add(restriction);
      }
      
      View bind = this.rebindButton;
      
      // A visibility of 0 is `View.VISIBLE`, so the rebind button is offered only while something
      // has made it visible.
      if (bind.getVisibility() == 0) {
        Button bindButton = this.rebindButton;
        builder.add(bindButton);
      }
    }
    
    // 构建只读列表，再过滤掉刚点击的和不可用的按钮
    Iterable buttons = CollectionsKt.distinct(builder.build());
    ArrayList enabled = new ArrayList<>();
    for (Object button : buttons) {
      Button view = (Button) button;
      // Removes the button that was just clicked and any disabled button. The result is a new
      // `ArrayList`, so callers may change it without touching the builder.
      if (view != clickedButton && view.isEnabled()) {
        enabled.add(button);
      }
    }
    return enabled;
  }
  
  /**
   * Adds one line with the flow's busy flag and status text after the base dump output.
   */
  @Override
  public final void dump(String prefix, FileDescriptor descriptor, PrintWriter writer, String[] args) {
    super.dump(prefix, descriptor, writer, args);
    writer.println(prefix + " Installer busy=" + InstallFlow.busy + "; status=" + InstallFlow.statusText);
  }
  
  public final TextView createTextView(String text, float size, int color) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setLineSpacing(dpToPx(3), 1.0f);
    return view;
  }
  
  /**
   * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 1dp at density 1.5
   * gives 1.5 + 0.5 = 2.0, which becomes 2px, where plain truncation would give 1.
   */
  public final int dpToPx(int dp) {
    return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
  }
  
  /**
   * The corner radius is given in dp and converted here, so callers pass the same numbers on every
   * screen density.
   */
  public final GradientDrawable createRoundedDrawable(int fillColor, int radius) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fillColor);
    d.setCornerRadius((float) this.dpToPx(radius));
    return d;
  }
  
  // ================== Activity生命周期 ==================
  
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Without the `installer_flow` extra no views are built and every view field stays null;
    // `onStart` checks `primaryActionButton` for exactly this case.
    if (getIntent().getBooleanExtra("installer_flow", false)) {
      localFailure = savedInstanceState != null ? savedInstanceState.getString("localFailure") : null;
      // The report repair and the status restore run only when no flow is active, so a report
      // still being written by a running flow is left alone.
      if (!InstallFlow.busy) {
        try {
          // `listFiles` returns null when the directory is missing, which simply skips the repair.
          File[] files = new File(getFilesDir(), "install-diagnostics").listFiles();
          if (files != null) {
            List<File> texts = new java.util.ArrayList<>();
            for (File file : files) {
              // Only files whose `FilesKt.getExtension` value equals "json" are considered, and at most the
              // set passed through `CollectionsKt.take` with 10 is rewritten.
              if (FilesKt.getExtension(file).equals("json")) {
                texts.add(file);
              }
            }
            
            for (File file : (List<File>) CollectionsKt.take(texts, 10)) {
              String txt = FilesKt.readText(file, Charsets.UTF_8);
              org.json.JSONObject report = new org.json.JSONObject(txt);
              org.json.JSONObject payload = new org.json.JSONObject(report.getString("payload"));
              org.json.JSONArray events = payload.getJSONArray("events");
              // A report is skipped when it has no events, or when `Intrinsics.areEqual` matches its last
              // event's phase against "end", which marks a finished report.
              if (events.length() <= 0 || Intrinsics.areEqual(events.getJSONObject(events.length() - 1).optString("phase"), "end")) {
                continue;
              }
              // The closing events are copies of the last recorded event, so they keep its fields
              // and only change `phase` and `at`.
              org.json.JSONObject failed = new org.json.JSONObject(events.getJSONObject(events.length() - 1).toString())
                .put("phase", "failed")
                .put("at", System.currentTimeMillis());
              // `getJSONObject` throws when the copied event has no "stats" object. That exception
              // reaches the outer catch and stops the repair of any remaining files.
              failed.getJSONObject("stats").put("errorCode", 12);
              // Removes from index 1 until 21 events are left, keeping the first event and the
              // latest 20. For example, 30 events lose 9; adding "failed" and "end" then gives 23.
              while (events.length() > 21) {
                events.remove(1);
              }
              events.put(failed);
              events.put(new org.json.JSONObject(failed.toString()).put("phase", "end"));
              // `events` is the same array object held by `payload`, so the edits above are
              // included when the payload is stored back as a string.
              report.put("payload", payload.toString());
              // `AtomicFile` writes to a side file and swaps it in only on `finishWrite`, so a
              // failed write leaves the old report in place.
              AtomicFile af = new AtomicFile(file);
              FileOutputStream out = af.startWrite();
              try {
                String bytes = report.toString();
                byte[] data = bytes.getBytes(Charsets.UTF_8);
                out.write(data);
                af.finishWrite(out);
              } catch (Exception e) {
                // Rolls back the partial write and rethrows; the outer catch then abandons the
                // rest of the repair.
                af.failWrite(out);
                throw e;
              }
            }
          }
        } catch (Throwable e) {}
        
        // These steps must come before the status checks below, which read `hasRecovery` and
        // `details` as filled in here.
        InstallUtils.initOnce(this);
        InstallFlow.refreshRecoveryState(this);
        InstallFlow.details = InstallFlow.loadSavedDetails(this);
        if (InstallFlow.hasRecovery) {
          String reason;
          // The status is suffixed with a reason only when `details` passes the `StringsKt.isBlank` check. The
          // reason is the first item from `StringsKt.lineSequence`, and an empty sequence throws.
          if (!StringsKt.isBlank(InstallFlow.details)) {
            Iterator lines = StringsKt.lineSequence(InstallFlow.details).iterator();
            if (!lines.hasNext()) {
              throw new NoSuchElementException("Sequence is empty.");
            }
            reason = "\n\u4E0A\u6B21\u539F\u56E0\uFF1A" + lines.next();
          } else {
            reason = "";
          }
          InstallFlow.postStatus("\u6709\u672A\u7ED3\u675F\u7684\u624B\u673A\u5B89\u88C5\u4EFB\u52A1\uFF0C\u8BF7\u68C0\u67E5\u8FDB\u5EA6\u5E76\u7EE7\u7EED\uFF1B\u624B\u673A\u6570\u636E\u548C\u539F\u7ED1\u5B9A\u5DF2\u4FDD\u7559\u3002" + reason, null);
        } else {
          // The "running" flag still being true at this point means the previous run ended without
          // clearing it. It is reset so the warning is posted once, and `ready` is forced false.
          android.content.SharedPreferences operation = getSharedPreferences("installer_operation", Context.MODE_PRIVATE);
          InstallFlow.binding = operation.getBoolean("bindingRetry", false);
          if (operation.getBoolean("running", false)) {
            operation.edit().putBoolean("running", false).apply();
            InstallFlow.ready = false;
            InstallFlow.postStatus(InstallFlow.binding
                    ? "上次绑定尚未确认，可点击重新绑定；也可重新连接检查安装状态。"
                    : "上次任务被系统中断，尚未确认安装结果。请重新连接车机检查状态，再选择是否重试。",
              null);
          } else if (Intrinsics.areEqual(InstallFlow.statusText, "先检查连接，在车机上允许调试授权。")) {
            // This branch runs only when `statusText` still matches the initial connect prompt
            // under `Intrinsics.areEqual`. Saved details are restored, with a null value becoming empty, and a
            // saved result is reposted.
            String storedDetails = operation.getString("details", "");
            InstallFlow.details = storedDetails != null ? storedDetails : "";
            String result = operation.getString("result", null);
            if (result != null) {
              InstallFlow.postStatus(result, null);
            }
          }
        }
        
      }
      // The screen stays on while this activity is shown.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      
      final int padding = dpToPx(20);
      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(Theme.palette.background);
      root.setPadding(padding, 0, padding, dpToPx(12));
      setInstallerContent(root);
      // The listener receives the base padding of 20dp, and the inset request makes it run once
      // now instead of waiting for the next inset change.
      root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(padding, this));
      root.requestApplyInsets();
      
      // 顶部标题栏/导航栏
      NavBar nav = new NavBar(this, "车机安装助手", new InstallerActivityTask(2, this), 4);
      root.addView(nav);
      
      // 滚动布局
      ScrollView scroll = new ScrollView(this);
      scroll.setFillViewport(true);
      scroll.setVerticalScrollBarEnabled(false);
      // A height of 0 with weight 1 makes the scroll view take all the space the nav bar and the
      // button layout added later leave free, so the buttons stay pinned at the bottom.
      root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
      
      // 内容布局
      LinearLayout content = new LinearLayout(this);
      content.setOrientation(LinearLayout.VERTICAL);
      content.setPadding(0, dpToPx(10), 0, dpToPx(12));
      scroll.addView(content);
      
      // 步骤与错误详情容器
      LinearLayout control = new LinearLayout(this);
      control.setOrientation(LinearLayout.VERTICAL);
      
      // 安装状态卡片
      LinearLayout installCard = new LinearLayout(this);
      installCard.setOrientation(LinearLayout.VERTICAL);
      int cardPadding = dpToPx(20);
      installCard.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
      installCard.setBackground(
        createRoundedDrawable(Theme.palette.surface, 24)
      );
      
      // 标题文本
      titleText = createTextView("准备连接", 22, primaryTextColor);
      
      titleText.setTypeface(
        titleText.getTypeface(),
        Typeface.BOLD
      );
      installCard.addView(titleText);
      
      // 副标题文本
      subtitleText = createTextView("", 14, secondaryTextColor);
      subtitleText.setPadding(0, dpToPx(8), 0, 0);
      subtitleText.setTextIsSelectable(true);
      installCard.addView(subtitleText);
      
      // 百分比文本
      percentText = createTextView("", 38, highlightColor());
      
      percentText.setTypeface(
        percentText.getTypeface(),
        Typeface.BOLD
      );
      // The percentage, the progress bar and the busy indicator all start as GONE; only the title
      // and subtitle show until the flow reports state.
      percentText.setVisibility(View.GONE);
      LinearLayout.LayoutParams percentParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      
      percentParams.topMargin = dpToPx(16);
      installCard.addView(percentText, percentParams);
      
      // 进度条
      progressBar = new ProgressBar(
        this,
        null,
        android.R.attr.progressBarStyleHorizontal
      );
      
      progressBar.setMax(100);
      progressBar.setIndeterminate(false);
      
      GradientDrawable background =
        createRoundedDrawable(
          Theme.palette.well,
          6
        );
      
      GradientDrawable fill =
        createRoundedDrawable(
          highlightColor(),
          6
        );
      
      // `ClipDrawable` reveals the fill from the start edge in proportion to its level, which the
      // `ProgressBar` drives from 0 to 100.
      ClipDrawable clippedFill =
        new ClipDrawable(
          fill,
          Gravity.START,
          ClipDrawable.HORIZONTAL
        );
      
      LayerDrawable progressDrawable =
        new LayerDrawable(
          new Drawable[]{background, clippedFill}
        );
      
      // The `ProgressBar` finds its layers by these IDs. Without the progress ID the fill would be
      // drawn unclipped at every value.
      progressDrawable.setId(0, android.R.id.background);
      progressDrawable.setId(1, android.R.id.progress);
      
      progressBar.setProgressDrawable(progressDrawable);
      progressBar.setVisibility(View.GONE);
      
      // 繁忙指示器
      busyIndicator = new TintedProgressBar(this);
      busyIndicator.setIndeterminateTintList(
        ColorStateList.valueOf(highlightColor())
      );
      
      busyIndicator.setVisibility(View.GONE);
      LinearLayout.LayoutParams busyParams = new LinearLayout.LayoutParams(
        dpToPx(28),
        dpToPx(28)
      );
      busyParams.topMargin = dpToPx(12);
      installCard.addView(busyIndicator, busyParams);
      
      LinearLayout.LayoutParams progressParams =
        new LinearLayout.LayoutParams(
          -1,
          dpToPx(12)
        );
      
      progressParams.topMargin = dpToPx(12);
      installCard.addView(progressBar, progressParams);
      
      LinearLayout.LayoutParams installParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      installParams.bottomMargin = dpToPx(16);
      content.addView(installCard, installParams);
      
      // ==== 创建 stepCard ====
      content.addView(control, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      LinearLayout stepCard = new LinearLayout(this);
      stepCard.setOrientation(LinearLayout.VERTICAL);
      stepCard.setBackground(createRoundedDrawable(Theme.palette.surface, 24));
      int stepPadding = dpToPx(16);
      stepCard.setPadding(stepPadding, stepPadding, stepPadding, stepPadding);
      
      // ==== stepCard 标题 ====
      TextView stepTitle = createTextView("安装步骤", 18f, primaryTextColor);
      stepTitle.setTypeface(stepTitle.getTypeface(), android.graphics.Typeface.BOLD);
      stepCard.addView(stepTitle);
      
      // ==== 循环创建步骤行 ====
      java.util.List<String> steps =
        CollectionsKt.listOf(new String[]{"连接车机", "确认授权", "安装 ZalmeVik"});
      // `index` is 0-based and `stepNumber` is the 1-based label shown in the badge, so the rows
      // are numbered 1, 2 and 3.
      int index = 0;
      for (String stepText : steps){
        int stepNumber = index + 1;
        if (index < 0) {
          CollectionsKt.throwIndexOverflow();
          throw null;
        }
        // Dividers go only between rows, never above the first one.
        if (index > 0) {
          View divider = new View(this);
          divider.setBackgroundColor(Theme.palette.divider);
          LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dpToPx(1));
          stepCard.addView(divider, dividerParams);
        }
        
        LinearLayout stepRow = new LinearLayout(this);
        stepRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        stepRow.setMinimumHeight(dpToPx(52));
        stepRow.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
        stepRows.add(stepRow);
        
        // 步骤编号文本
        TextView numberText = createTextView(String.valueOf(stepNumber), 13f, secondaryTextColor);
        numberText.setGravity(android.view.Gravity.CENTER);
        
        // 步骤加载指示器
        TintedProgressBar stepSpinner = new TintedProgressBar(this);
        stepSpinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(highlightColor()));
        stepSpinner.setVisibility(View.GONE);
        
        stepNumbers.add(numberText);
        stepSpinners.add(stepSpinner);
        
        int badgeSize = dpToPx(30);
        int iconSize = dpToPx(18);
        
        LinearLayout.LayoutParams numberParams =
          new LinearLayout.LayoutParams(
            badgeSize,
            badgeSize
          );
        
        numberParams.setMarginEnd(
          dpToPx(10)
        );
        
        // The number and the spinner share one badge, with the spinner centred on top of the
        // number, so either can be shown in the same 30dp slot.
        FrameLayout numberHost =
          new FrameLayout(this);
        
        numberHost.addView(
          numberText,
          new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
          )
        );
        
        numberHost.addView(
          stepSpinner,
          new FrameLayout.LayoutParams(
            iconSize,
            iconSize,
            Gravity.CENTER
          )
        );
        
        stepRow.addView(
          numberHost,
          numberParams
        );
        
        TextView nameText = createTextView(stepText, 16f, primaryTextColor);
        nameText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        stepRow.addView(nameText);
        
        
        // Every step starts as "待处理"; each status is stored at the same index as its row.
        TextView statusText = createTextView("待处理", 13f, secondaryTextColor);stepStatuses.add(statusText);
        stepRow.addView(statusText);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        stepCard.addView(stepRow, rowParams);
        index = stepNumber;
      }
      LinearLayout.LayoutParams stepCardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      control.addView(stepCard, stepCardParams);
      
      diagnosticsText = createTextView("", 13f, primaryTextColor);diagnosticsText.setTextIsSelectable(true);
      errorPanel = PhoneBinding.createCard(this);
      int errorPadding = dpToPx(12);
      errorPanel.setPadding(errorPadding, errorPadding, errorPadding, errorPadding);
      errorPanel.setBackground(createRoundedDrawable(Theme.palette.dangerFill, 16));
      // The panel starts hidden and only becomes visible once `diagnosticsText`
      // has something to show.
      errorPanel.setVisibility(View.GONE);
      Context ctx = errorPanel.getContext();
      errorPanel.addView(PhoneBinding.createTextView(ctx, "\u9519\u8BEF\u8BE6\u60C5", 14, Theme.palette.danger, true));
      MeasuredScrollView errorScroll = new MeasuredScrollView(this, errorPanel.getContext());
      errorScroll.setScrollbarFadingEnabled(false);
      
      errorScroll.addView(diagnosticsText);
      LinearLayout.LayoutParams errorScrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      errorScrollParams.topMargin = dpToPx(4);
      errorPanel.addView(errorScroll, errorScrollParams);
      LinearLayout.LayoutParams errorPanelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      errorPanelParams.topMargin = dpToPx(10);
      control.addView(errorPanel, errorPanelParams);
      
      // 高级设置卡
      android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      
      LinearLayout advancedSettings = PhoneBinding.createCard(this);
      advancedSettings.setVisibility(View.GONE);
      
      String savedHost = prefs.getString("host", "");
      hostInput = createInputField(this, "车机 IP", savedHost);
      // The soft keyboard offers digits for both the host and the port.
      hostInput.setInputType(InputType.TYPE_CLASS_PHONE);
      
      String savedPort = prefs.getString("port", "5555");
      portInput = createInputField(this, "ADB 端口", savedPort);
      portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
      connectModeButton = createButton("连接方式：自动识别（点击改为手动）", false, new InstallerActivityTask(3, this));
      
      advancedButton = PhoneBinding.createOutlineButton(this, "高级设置  ▾", new BackgroundTask(this, advancedSettings, 0));
      
      
      // 按钮布局
      LinearLayout buttonLayout = new LinearLayout(this);
      buttonLayout.setOrientation(LinearLayout.VERTICAL);
      // Added to the root after the scroll view, so it sits below the scrolling content rather
      // than inside it.
      root.addView(buttonLayout);
      
      // Each `InstallerStep` gets the same preferences plus a code that selects its action. These
      // buttons are stored in fields but not attached here; `getEnabledButtons` hands them out by
      // state.
      checkButton =
        createButton(
          "连接车机",
          true,
          new InstallerStep(
            this,
            prefs,
            8
          )
        );
      
      installButton =
        createButton(
          "安装 ZalmeVik",
          false,
          new InstallerStep(
            this,
            prefs,
            0
          )
        );
      
      restrictionButton =
        createButton(
          "处理安装限制",
          true,
          new InstallerStep(
            this,
            prefs,
            1
          )
        );
      
      rebootContinueButton =
        createButton(
          "重启后继续安装",
          true,
          new InstallerStep(
            this,
            prefs,
            2
          )
        );
      
      restoreVerifierButton =
        createButton(
          "恢复校验并取消续装",
          false,
          new InstallerStep(
            this,
            prefs,
            3
          )
        );
      
      rebootButton =
        createButton(
          "重启车机",
          false,
          new InstallerStep(
            this,
            prefs,
            4
          )
        );
      
      rebindButton =
        createButton(
          "重新绑定",
          true,
          new InstallerStep(
            this,
            prefs,
            6
          )
        );
      
      rebootStatusButton =
        createButton(
          "检查重启状态",
          true,
          new InstallerStep(
            this,
            prefs,
            7
          )
        );
      
      // Only the "more" button and this primary button are placed in the bottom layout, with
      // "more" added first so it appears above.
      primaryActionButton =
        createButton(
          "连接车机",
          true,
          new InstallerActivityTask(
            0,
            this
          )
        );
      
      moreButton =
        PhoneBinding.createOutlineButton(this, "更多操作  ▾", new InstallerActivityTask(1, this));
      
      LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      moreParams.topMargin = dpToPx(10);
      buttonLayout.addView(moreButton, moreParams);
      
      LinearLayout.LayoutParams primaryParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      primaryParams.topMargin = dpToPx(10);
      buttonLayout.addView(primaryActionButton, primaryParams);
    }
    else {
      // Launches with a null `remote_link` extra and finishes, so the back stack does not keep an
      // empty installer screen.
      startActivity(new Intent(this, PhoneActivity.class).putExtra("remote_link", (String) null));
      finish();
    }
  }
  
  @Override
  public final void onStart() {
    super.onStart();
    // 未进入安装流程时界面未创建
    if (primaryActionButton == null) return;
    
    // Marked as started before the listener is registered, so a callback that arrives straight
    // away sees the activity as visible.
    started = true;
    // Registers this instance's `refresh` as the flow listener; `onStop` clears it, so the
    // registration lasts only while the activity is started.
    InstallFlow.listener = new InstallerNavTask(0, this, InstallerActivity.class, "refresh", "refresh()V", 0);
    
    // Queues the same `ActivityDelegate` the connect failure path posts, so the view is brought up to
    // date with the current flow state as soon as it starts.
    runOnUiThread(new ActivityDelegate(0, this));
  }
  
  @Override
  public final void onStop() {
    // Unregisters before the base `onStop` runs, pairing with the registration in `onStart`.
    started = false;
    InstallFlow.listener = null;
    super.onStop();
  }
  
  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in `onCreate` only on the installer-flow path.
    outState.putString("localFailure", localFailure);
  }
  
  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Rebuilds the whole activity on any configuration change, so the layout and colours are
    // created again through `onCreate`.
    recreate();
  }
  

  // The names the screen renderer (ActivityDelegate kind 0) reads these views and values under.
  public static int accentColor() { return highlightColor(); }
  public Button getPrimaryAction() { return primaryActionButton; }
  public Button getBind() { return rebindButton; }
  public Button getRestriction() { return restrictionButton; }
  public Button getResumeInstall() { return rebootContinueButton; }
  public Button getRestoreVerifier() { return restoreVerifierButton; }
  public Button getReboot() { return rebootButton; }
  public Button getAdvanced() { return advancedButton; }
  public Button getCheck() { return checkButton; }
  public Button getInstall() { return installButton; }
  public Button getInspectAction() { return rebootStatusButton; }
  public Button getMoreActions() { return moreButton; }
  public Button getConnectionMode() { return connectModeButton; }
  public TextView getStatusTitle() { return titleText; }
  public TextView getStatus() { return subtitleText; }
  public TextView getProgressValue() { return percentText; }
  public TextView getDiagnostics() { return diagnosticsText; }
  public EditText getHost() { return hostInput; }
  public EditText getPort() { return portInput; }
  public ProgressBar getProgress() { return progressBar; }
  public TintedProgressBar getRecoveryLoading() { return busyIndicator; }
  public LinearLayout getDiagnosticsCard() { return errorPanel; }
  public boolean getManualEndpoint() { return manualMode; }
  public final List moreActionItems() { return getEnabledButtons(); }

  /** InstallFlow.listener (InstallerNavTask "refresh"): re-renders the screen on the UI thread. */
  public final void refresh() { runOnUiThread(new ActivityDelegate(0, this)); }

}
