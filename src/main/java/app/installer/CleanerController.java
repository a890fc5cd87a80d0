/*
 * Builds the cleaner screen as one vertical layout: a row with the scan and log buttons, a status
 * line, a filter card (user-space chooser, search box, install-state choice, system-app switch)
 * and a package list panel with a loading overlay on top. startScan runs a scan on a single
 * background executor, guarded by a generation counter and a main-thread timeout. The scan results
 * are held in connection, cleaner and snapshot, and refreshUserSpaces and refreshPackages rebuild
 * their views from them. setScanning switches the busy state and enables or disables the controls.
 * stopWithMessage ends the session, and confirmRemove plans a removal and shows a dialog.
 */
package app.installer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalmevik.installer.InstallerCleanerActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class CleanerController extends LinearLayout {
    
    public final InstallerCleanerActivity activity;
    /**
     * Supplies text views and dialogs, and its target field is cast to InstallerCleanerActivity
     * whenever a row or chooser needs an activity.
     */
    public final InstallController uiHelper;
    public final HostValidationAction settings;
    
    /**
     * Bound to the main looper, so the scan timeout task posted through it runs on the UI thread.
     */
    public final Handler mainHandler;
    
    /**
     * Single-threaded, so only one submitted scan runs at a time and later submissions wait in its
     * queue.
     */
    public final ExecutorService executor;
    
    public final LinearLayout filterCard;
    
    public final LinearLayout userSpaceList;
    
    public final LinearLayout packageList;
    
    public final TextView statusText;
    
    public final TextView summaryText;
    
    public final LoadingOverlay progressOverlay;
    
    public final EditText searchBox;
    
    public final Button scanButton;
    
    public View connectionControls;
    
    /**
     * Declared volatile so a write on one thread is seen by reads on another; stopWithMessage
     * closes it and sets it to null, and confirmRemove reads its endpoint for the dialog text.
     */
    public volatile DiagnosticConnection connection;
    
    public PackageCleaner cleaner;
    
    /**
     * Current device data; while null, refreshPackages shows only the placeholder summary and
     * refreshUserSpaces leaves the chooser area empty.
     */
    public DeviceProfile snapshot;
    
    /**
     * Incremented by every startScan and stopWithMessage; the timeout task and background task of
     * each scan are built with the value current at that moment.
     */
    public int generation;
    
    /**
     * Starts at -1, so the first refreshUserSpaces normally finds no listed user with this id and
     * switches to the profile's default user.
     */
    public int selectedUser;
    
    public int filterMode; // 0 = all, 1 = installed only, 2 = retained records only
    
    public boolean showSystem;
    
    /**
     * While scanning, inspecting or cleaning is true, startScan and confirmRemove return at once
     * without doing anything.
     */
    public boolean scanning;
    
    public boolean inspecting;
    
    public boolean cleaning;
    
    public ConnectionSetupTask activeJob;
    
    /**
     * Set by startScan; a quick scan gets a 120-second timeout and a full scan 240 seconds, and
     * stopWithMessage resets it to false.
     */
    public boolean quickScan;
    
    /**
     * Future of the latest submitted scan, kept so stopWithMessage can cancel it.
     */
    public Future scanTask;
    
    /**
     * Last dialog opened by confirmRemove, dismissed by stopWithMessage.
     */
    public DismissAwareDialog dialog;
    
    public String scanTarget;
    
    /**
     * Text of the operation log; stopWithMessage appends its message only when a scan was running.
     */
    public String log;
    
    public CleanerController(InstallerCleanerActivity activity, InstallController uiHelper, HostValidationAction settings) {
        super(activity);
        this.activity = activity;
        this.uiHelper = uiHelper;
        this.settings = settings;
        Looper mainLooper = Looper.getMainLooper();
        this.mainHandler = new Handler(mainLooper);
        this.executor = Executors.newSingleThreadExecutor();
        this.scanTarget = "";
        this.selectedUser = -1;
        this.log = "尚未执行操作。";
        LinearLayout filterLayout = new LinearLayout(activity);
        filterLayout.setOrientation(LinearLayout.VERTICAL);
        this.filterCard = filterLayout;
        LinearLayout userSpaceLayout = new LinearLayout(activity);
        userSpaceLayout.setOrientation(LinearLayout.VERTICAL);
        this.userSpaceList = userSpaceLayout;
        LinearLayout packageLayout = new LinearLayout(activity);
        packageLayout.setOrientation(LinearLayout.VERTICAL);
        this.packageList = packageLayout;
        this.statusText = uiHelper.createTextView("扫描后查看应用与卸载残留");
        this.summaryText = uiHelper.createTextView("尚未取得车机应用列表");
        // 14sp converted to pixels through scaledDensity, so the overlay text follows the system
        // font scale.
        Float textSize = getResources().getDisplayMetrics().scaledDensity * 14.0f;
        int iconSize = PhoneBinding.contextDp(activity, 28);
        int padding = PhoneBinding.contextDp(activity, 16);
        int smallPadding = PhoneBinding.contextDp(activity, 12);
        Colors palette = Theme.palette;
        int scrim = palette.loadingScrim;
        AccentColors accentColors = palette.accent;
        int textColor = palette.text;
        int inkColor = accentColors.ink;
        TextView summaryText = this.summaryText;
        TextView statusText = this.statusText;
        LoadingOverlay loading = new LoadingOverlay(activity, textSize, iconSize, padding, smallPadding, scrim, textColor, inkColor);
        // The overlay starts with a null message, the same value setScanning passes whenever no
        // scan is active.
        loading.setMessage(null);
        this.progressOverlay = loading;
        EditText createInput = InstallerCleanerActivity.createInput((InstallerCleanerActivity) uiHelper.target, "搜索完整包名或关键词");
        this.searchBox = createInput;
        InstallerCleanerActivity cleanerActivity = (InstallerCleanerActivity) uiHelper.target;
        Button scanButton = PhoneBinding.createPrimaryButton(cleanerActivity, "连接并扫描", new MenuActionHandler(this, 0));
        this.scanButton = scanButton;
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);
        int buttonHeight = PhoneBinding.contextDp(activity, 48);
        // Zero width with weight 1 lets the scan button take all the width left next to the fixed
        // 100dp log button.
        buttonRow.addView(scanButton, new LinearLayout.LayoutParams(0, buttonHeight, 1.0f));
        Button logButton = PhoneBinding.createOutlineButton(activity, "操作日志", new MenuActionHandler(this, 1));
        int logWidth = PhoneBinding.contextDp(activity, 100);
        int logHeight = PhoneBinding.contextDp(activity, 48);
        LinearLayout.LayoutParams logParams = new LinearLayout.LayoutParams(logWidth, logHeight);
        logParams.leftMargin = PhoneBinding.contextDp(activity, 12);
        buttonRow.addView(logButton, logParams);
        addView(buttonRow);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = PhoneBinding.contextDp(activity, 8);
        statusParams.bottomMargin = PhoneBinding.contextDp(activity, 12);
        addView(statusText, statusParams);
        LinearLayout listPanel = new LinearLayout(activity);
        listPanel.setOrientation(LinearLayout.VERTICAL);
        // userSpaceList is added first, so the chooser that refreshUserSpaces puts into it always
        // sits above the search box.
        filterCard.addView(userSpaceList);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchParams.bottomMargin = PhoneBinding.contextDp(activity, 16);
        filterCard.addView(createInput, searchParams);
        // The labels are in the same order as the filterMode values described on that field, and
        // index 0 (all states) is preselected below.
        List chipOptions = CollectionsKt.listOf(new String[]{"全部状态", "已安装", "保留记录"});
        CommandCompletionHandler statusCallback = new CommandCompletionHandler(this, 1);
        ChoiceButton statusChoice = new ChoiceButton(cleanerActivity, "安装状态", chipOptions, 0, null, statusCallback);
        CommandCompletionHandler systemCallback = new CommandCompletionHandler(this, 2);
        Switch systemSwitch = new Switch(cleanerActivity);
        systemSwitch.setText("系统应用");
        systemSwitch.setTextColor(Theme.palette.text);
        systemSwitch.setMinimumHeight(cleanerActivity.dpToPx(48));
        systemSwitch.setTextSize(14.0f);
        // ColorStateList uses the first state set that matches, so the empty second set is the
        // fallback for every other state.
        int[][] thumbStates = {new int[]{16842912}, new int[0]};
        int[] thumbColors = new int[2];
        Colors thumbPalette = Theme.palette;
        thumbColors[0] = thumbPalette.online;
        thumbColors[1] = thumbPalette.secondary;
        systemSwitch.setThumbTintList(new ColorStateList(thumbStates, thumbColors));
        int[][] trackStates = {new int[]{16842912}, new int[0]};
        int[] trackColors = new int[2];
        Colors trackPalette = Theme.palette;
        AccentColors trackAccent = trackPalette.accent;
        int divider = trackPalette.divider;
        trackColors[0] = trackAccent.fill;
        trackColors[1] = divider;
        systemSwitch.setTrackTintList(new ColorStateList(trackStates, trackColors));
        systemSwitch.setOnCheckedChangeListener(new CheckedListener(systemCallback));
        LinearLayout filterRow = new LinearLayout(activity);
        filterRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        choiceParams.rightMargin = PhoneBinding.contextDp(activity, 12);
        filterRow.addView(statusChoice, choiceParams);
        filterRow.addView(systemSwitch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        filterCard.addView(filterRow);
        LinearLayout filterCardLayout = filterCard;
        // Padding is 16dp left and right and 12dp top and bottom; the list panel below uses the
        // same values except for a 16dp bottom.
        filterCardLayout.setPadding(PhoneBinding.contextDp(activity, 16), PhoneBinding.contextDp(activity, 12), PhoneBinding.contextDp(activity, 16), PhoneBinding.contextDp(activity, 12));
        filterCardLayout.setBackground(PhoneBinding.createRoundedDrawable(activity, Theme.palette.surface, 16));
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        panelParams.bottomMargin = PhoneBinding.contextDp(activity, 12);
        addView(filterCardLayout, panelParams);
        listPanel.setPadding(PhoneBinding.contextDp(activity, 16), PhoneBinding.contextDp(activity, 12), PhoneBinding.contextDp(activity, 16), PhoneBinding.contextDp(activity, 16));
        listPanel.setBackground(PhoneBinding.createRoundedDrawable(activity, Theme.palette.surface, 16));
        listPanel.setMinimumHeight(PhoneBinding.contextDp(activity, 200));
        listPanel.addView(summaryText);
        listPanel.addView(packageList);
        // The overlay is added after the list panel and at full size, so it is drawn over the
        // list; the 200dp minimum height keeps room for it when the list is empty.
        FrameLayout listContainer = new FrameLayout(activity);
        listContainer.setMinimumHeight(PhoneBinding.contextDp(activity, 200));
        listContainer.addView(listPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        listContainer.addView(progressOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(listContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        createInput.addTextChangedListener(new InstallerAddressWatcher(this, 1));
    }
    
    /**
     * Sets the flag on the view and then, depth first, on every descendant, because Android does
     * not pass setEnabled on from a ViewGroup to its children.
     */
    public static void setEnabledRecursively(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                setEnabledRecursively(child, enabled);
            }
        }
    }
    
    public final void stopWithMessage(String message) {
        // Incrementing generation first leaves the cancelled scan's timeout and background tasks
        // with a value older than this field.
        generation++;
        activeJob = null;
        quickScan = false;
        Future scanFuture = scanTask;
        if (scanFuture != null) {
            // cancel(true) interrupts the executor thread if the scan is running, or stops it from
            // starting if it is still queued.
            scanFuture.cancel(true);
        }
        DiagnosticConnection conn = connection;
        if (conn != null) {
            conn.close();
        }
        connection = null;
        cleaner = null;
        snapshot = null;
        userSpaceList.removeAllViews();
        DismissAwareDialog currentDialog = dialog;
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        // This has to run before setScanning below, because setScanning clears the scanning flag
        // this check reads.
        if (scanning) {
            log = log + "\n" + message;
        }
        setScanning(message, false);
        // With snapshot now null, this empties the list and shows the placeholder summary.
        refreshPackages();
    }
    
    /**
     * Shows a confirmation or refusal dialog for removing one entry. It does nothing while a job
     * runs or until a scan has set both cleaner and snapshot.
     */
    public final void confirmRemove(PackageEntry entry, boolean clearData) {
        if (scanning || inspecting || cleaning) return;
        PackageCleaner cleanerRef = cleaner;
        if (cleanerRef == null) return;
        DeviceProfile profile = snapshot;
        if (profile == null) return;
        Object createFailure;
        // Exceptions from planCleanup are caught here and not rethrown; the result, plan or
        // wrapped error, is then split into a failure and a plan state.
        try {
            createFailure = cleanerRef.planCleanup(profile, entry.userId, entry.packageName, clearData);
        } catch (Throwable th) {
            createFailure = ResultKt.createFailure(th);
        }
        Throwable failure = createFailure instanceof Result.Failure ? ((Result.Failure) createFailure).exception : null;
        DismissAwareDialog created;
        if (failure == null) {
            VehicleState state = (VehicleState) createFailure;
            InstallController uiHelper = this.uiHelper;
            String title;
            // An idle plan state gets the residue-cleanup title; otherwise clearData chooses
            // between the clear-data-and-uninstall title and the plain uninstall title.
            if (state.isIdle()) {
                title = "清理这个包的残留？";
            } else if (clearData) {
                title = "清除数据并卸载？";
            } else {
                title = "卸载这个应用？";
            }
            DiagnosticConnection conn = this.connection;
            // The endpoint prints as null when no connection exists; the text lists the device,
            // package, user space and the plan's description.
            String message = "车机：" + (conn != null ? conn.endpoint : null) +
                "\n包名：" + entry.packageName +
                "\n选择空间：user " + entry.userId +
                "\n\n" + state.description +
                "\n\n删除的数据无法恢复。执行前会重新核对车机状态。";
            // The confirm action is built with the same cleaner and plan state whose description
            // is shown, so the dialog describes exactly what it will run.
            created = uiHelper.createDialog(title, message, "确认卸载", true, new DispatchTask(this, cleanerRef, state, 7));
        } else {
            InstallController uiHelper2 = this.uiHelper;
            String message2 = entry.packageName + "\n\n" + failure.getMessage();
            created = InstallController.showConfirmDialog(uiHelper2, "此应用暂不能清理", message2, "知道了", null, 24);
        }
        // Kept so stopWithMessage can dismiss it if the session ends while it is open.
        dialog = created;
    }
    
    /**
     * Rebuilds the list from snapshot in two passes: it keeps entries of selectedUser (system apps
     * only when showSystem is on), then applies the install-state filter and the search text, and
     * sorts the result. Example: 5 matched entries with 3 installed, filterMode 2 and a search
     * that matches all of them give 2 rows and the summary "installed 3, retained 2, shown 2".
     */
    public final void refreshPackages() {
        ViewGroup packageView = packageList;
        packageView.removeAllViews();
        DeviceProfile profile = snapshot;
        TextView summary = summaryText;
        if (profile == null) {
            summary.setText("尚未取得车机应用列表");
            return;
        }
        ArrayList matched = new ArrayList();
        ArrayList extras = profile.extras;
        int size = extras.size();
        int i1 = 0;
        while (i1 < size) {
            Object item = extras.get(i1);
            i1++;
            PackageEntry entry = (PackageEntry) item;
            // The summary counts below come from this first pass only, so the install-state filter
            // and the search do not change them.
            if (entry.userId == selectedUser && (showSystem || !entry.system)) {
                matched.add(item);
            }
        }
        ArrayList filtered = new ArrayList();
        int size1 = matched.size();
        int i2 = 0;
        while (i2 < size1) {
            Object item = matched.get(i2);
            i2++;
            PackageEntry entry = (PackageEntry) item;
            int mode = filterMode;
            if (mode == 1 && !entry.installed || mode == 2 && entry.installed) continue;
            if (StringsKt.contains(entry.packageName, StringsKt.trim(searchBox.getText().toString()).toString(), true)) {
                filtered.add(item);
            }
        }
        FileOrderComparator comparator = new FileOrderComparator(3);
        List sorted = CollectionsKt.sortedWith(filtered, new SortComparator(comparator));
        int installedCount;
        if (matched.isEmpty()) {
            installedCount = 0;
        } else {
            int size2 = matched.size();
            installedCount = 0;
            int i3 = 0;
            while (i3 < size2) {
                Object item2 = matched.get(i3);
                i3++;
                // Counts installed entries among matched; the check below 0 throws if the int
                // count wraps past Integer.MAX_VALUE.
                if (((PackageEntry) item2).installed && (installedCount = installedCount + 1) < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        int retainedCount;
        if (matched.isEmpty()) {
            retainedCount = 0;
        } else {
            int size3 = matched.size();
            retainedCount = 0;
            int i4 = 0;
            while (i4 < size3) {
                Object item3 = matched.get(i4);
                i4++;
                PackageEntry entry3 = (PackageEntry) item3;
                // Counts the entries that are not installed, so together with the installed count
                // it always adds up to the size of matched.
                if (!entry3.installed && (retainedCount = retainedCount + 1) < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        }
        summary.setText("已安装 " + installedCount + " · 保留记录 " + retainedCount + " · 当前显示 " + sorted.size());
        // When nothing passes the filters, a hint row is shown so the panel is not blank.
        if (sorted.isEmpty()) {
            packageView.addView(this.uiHelper.createTextView("没有符合筛选条件的包记录。"));
        }
        Iterator iterator = sorted.iterator();
        while (iterator.hasNext()) {
            PackageEntry entry2 = (PackageEntry) iterator.next();
            String status = entry2.installed ? "已安装" : "保留记录";
            String systemFlag = entry2.system ? " · 系统应用" : "";
            String protectedFlag;
            // A non-empty protectionReason takes precedence over sharedUid, both in this flag and
            // in the action hint below.
            if (entry2.protectionReason.length() > 0) {
                protectedFlag = " · 已保护";
            } else if (entry2.sharedUid) {
                protectedFlag = " · 共享 UID";
            } else {
                protectedFlag = "";
            }
            String statusText = status + systemFlag + protectedFlag;
            String packageName = entry2.packageName;
            String friendlyName;
            // A few fixed package names get a display name; any other package is shown under its
            // own name.
            switch (packageName) {
                case "com.auralis.player":
                    friendlyName = "曜音播放器";
                    break;
                case "com.ss.android.ugc.aweme":
                    friendlyName = "抖音包名应用";
                    break;
                case "com.qqgame.happymj":
                    friendlyName = "欢乐麻将包名应用";
                    break;
                default:
                    friendlyName = packageName;
                    break;
            }
            // The holder goes to the click callback before the row exists; its field element receives
            // the finished row at the end of this iteration.
            Ref.ObjectRef holder = new Ref.ObjectRef();
            // When a display name replaces the package name, the raw package name is put first in
            // the description so it stays visible.
            String prefix = friendlyName.equals(packageName) ? "" : packageName + "\n";
            String description;
            if (entry2.protectionReason.length() > 0) {
                description = "查看保护原因";
            } else if (entry2.sharedUid) {
                description = "选择卸载方式 ›";
            } else if (entry2.installed) {
                description = "清除数据并卸载 ›";
            } else {
                description = "检查并清理残留 ›";
            }
            String message2 = prefix + statusText + "\n" + description;
            DispatchTask clickCallback = new DispatchTask(this, entry2, holder, 8);
            InstallerCleanerActivity uiActivity = (InstallerCleanerActivity) uiHelper.target;
            LinearLayout row = new LinearLayout(uiActivity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(PhoneBinding.contextDp(uiActivity, 76));
            row.setPadding(
                    PhoneBinding.contextDp(uiActivity, 24),
                    PhoneBinding.contextDp(uiActivity, 12),
                    PhoneBinding.contextDp(uiActivity, 24),
                    PhoneBinding.contextDp(uiActivity, 12));
            row.setBackground(Theme.rippleBackground(uiActivity, Theme.palette.surface, 16));
            row.setFocusable(true);
            ClickDispatcher clickListener = new ClickDispatcher(0, clickCallback);
            row.setOnClickListener(clickListener);
            LinearLayout textColumn = new LinearLayout(uiActivity);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            TextView nameView = PhoneBinding.createTitleText(uiActivity, friendlyName, 16, 0, 8);
            textColumn.addView(nameView);
            if (message2.length() > 0) {
                TextView descView = PhoneBinding.createTitleText(uiActivity, message2, 12, Theme.palette.secondary, 16);
                descView.setPadding(0, PhoneBinding.contextDp(uiActivity, 6), 0, 0);
                textColumn.addView(descView);
            }
            row.addView(textColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            TextView chevronView = PhoneBinding.createTitleText(uiActivity, "›", 24, Theme.palette.secondary, 16);
            row.addView(chevronView);
            View rowView = row;
            holder.element = rowView;
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = 12;
            packageView.addView(rowView, rowParams);
        }
        // Rows built during a scan start disabled, the same state setScanning gave the earlier
        // rows.
        setEnabledRecursively(packageView, !scanning);
    }
    
    /**
     * Rebuilds the user-space chooser from snapshot.items. It first makes sure selectedUser names
     * a listed user, then builds one label per user and preselects the matching one.
     */
    public final void refreshUserSpaces() {
        ViewGroup userSpaces = userSpaceList;
        userSpaces.removeAllViews();
        DeviceProfile profile = snapshot;
        if (profile == null) return;
        ArrayList users = profile.items;
        boolean empty = users.isEmpty();
        int selectedIndex = 0;
        // Fall back to the profile's default user when the selected one is not listed.
        found:
        {
            searched:
            {
                if (!empty) {
                    int userCount = users.size();
                    int i2 = 0;
                    Object item;
                    do {
                        if (i2 >= userCount) break searched;
                        item = users.get(i2);
                        i2++;
                    } while (((User) item).id != selectedUser);
                    break found;
                }
            }
            // Reached when the list is empty or no id matched; profile.count is used as the
            // default user id, and the labels below call that user the current main space.
            selectedUser = profile.count;
        }
        // Sized from users, because exactly one label is added per user.
        List labels = new ArrayList(CollectionsKt.collectionSizeOrDefault(users, 10));
        int userCount1 = users.size();
        int i3 = 0;
        while (i3 < userCount1) {
            Object item2 = users.get(i3);
            i3++;
            User user = (User) item2;
            String userType;
            // The type checks run in order, so a CLONE or GUEST user is labeled by its type even
            // when its id equals the default.
            if (StringsKt.contains(user.type, "CLONE", false)) {
                userType = "移动空间";
            } else if (StringsKt.contains(user.type, "GUEST", false)) {
                userType = "访客空间";
            } else {
                DeviceProfile current = snapshot;
                if (current != null && user.id == current.count) {
                    userType = "当前主空间";
                } else if (StringsKt.contains(user.type, "HEADLESS", false)) {
                    userType = "系统空间";
                } else {
                    userType = "用户空间";
                }
            }
            // Locked users get an extra suffix, e.g. user 10 locked gives the label type · user 10
            // · 未解锁.
            String unlocked = user.unlocked ? "" : " · 未解锁";
            labels.add(userType + " · user " + user.id + unlocked);
        }
        int userCount2 = users.size();
        int i4 = 0;
        // Finds the index of selectedUser in users; e.g. ids [0, 10] with selectedUser 10 give
        // index 1, and -1 when the fallback id is not itself listed.
        while (true) {
            if (i4 >= userCount2) {
                selectedIndex = -1;
                break;
            }
            Object item3 = users.get(i4);
            i4++;
            User user3 = (User) item3;
            if (user3.id == selectedUser) break;
            selectedIndex++;
        }
        InstallerStepCallback callback = new InstallerStepCallback(this, profile, 7);
        ChoiceButton chooser = new ChoiceButton(
                (InstallerCleanerActivity) this.uiHelper.target,
                "车机用户空间",
                labels,
                selectedIndex,
                null,
                callback);
        LinearLayout.LayoutParams chooserParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Context context = activity;
        // 16dp converted to pixels, with 0.5 added so the cast rounds instead of truncating.
        chooserParams.bottomMargin = (int) (16 * context.getResources().getDisplayMetrics().density + 0.5f);
        userSpaces.addView(chooser, chooserParams);
    }
    
    /**
     * Starts a background scan unless a job is already running. The order matters: generation is
     * incremented and the UI locked before the timeout is posted and the task is submitted, and
     * both are built with the new generation.
     */
    public final void startScan(String target, boolean quick, Function0 supplier, Function1 callback) {
        if (scanning || inspecting || cleaning) return;
        int next = generation + 1;
        generation = next;
        quickScan = quick;
        activeJob = null;
        scanTarget = target;
        setScanning(target, true);
        // Timeout guard for this scan generation.
        DelayedScrollTask timeoutTask = new DelayedScrollTask(this, next, 2);
        // Example: a quick scan posts its timeout 120000 ms (2 minutes) ahead and a full scan
        // 240000 ms (4 minutes); the same timeout task is also handed to the background task.
        mainHandler.postDelayed(timeoutTask, quick ? 120000L : 240000L);
        DeliveryRunnable task = new DeliveryRunnable(supplier, this, timeoutTask, next, quick, callback);
        // The future is stored so stopWithMessage can cancel it.
        scanTask = executor.submit(task);
    }
    
    /**
     * Sets the busy state in one place: the status line always shows text, the overlay shows it
     * only while active, and the scan button, filter card, list and connectionControls (if set)
     * are disabled while active. The log button is not touched, so it stays usable during a scan.
     */
    public final void setScanning(String text, boolean active) {
        scanning = active;
        statusText.setText(text);
        String message = !active ? null : text;
        progressOverlay.setMessage(message);
        View button = scanButton;
        boolean enabled = !active;
        button.setEnabled(enabled);
        setEnabledRecursively(filterCard, enabled);
        setEnabledRecursively(packageList, enabled);
        View controls = this.connectionControls;
        if (controls != null) {
            setEnabledRecursively(controls, enabled);
        }
    }
    
    public final View getConnectionControls() {
        return connectionControls;
    }
    
    /**
     * Only later setScanning calls enable or disable the new view; its current state is left as it
     * is.
     */
    public final void setConnectionControls(View view) {
        connectionControls = view;
    }
}
