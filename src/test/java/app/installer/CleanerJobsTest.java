/*
 * The head-unit cleaner's jobs, each run from the start as a user would, against the ADB
 * stand-in device (stubs/stub/AdbDevice.java: a head unit with model L946, current user 10, a
 * headless system user 0 and a locked clone space 11; com.example.game installed for user 10 with
 * data, a retained record of com.example.maps for user 10, and the system package android): the
 * user types 127.0.0.1 and the device's port. The jobs: open the screen (saved address, Wi-Fi
 * gateway, edits); connect and scan (plus a bad port and an unreachable address); pick the user
 * space, search and filter; clean one app for one user, and be refused a protected one; the log
 * dialog and its copy, leaving or pausing during a cleanup, a quick scan whose
 * result waits for onResume, and the timeout.
 */
package app.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.zalmevik.installer.InstallerCleanerActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.AdbDevice;

/**
 * Each test builds its own screen through open, so anything added to the device before open, as in
 * the shared-UID test, is already there at the first scan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CleanerJobsTest {
    /**
     * A new directory for each test, deleted afterwards, so files the device changes in one test
     * never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    AdbDevice device;
    ActivityController<InstallerCleanerActivity> controller;
    InstallerCleanerActivity activity;

    @Before
    public void setUp() throws Exception {
        // No Wi-Fi network unless a test adds one, so sockets keep the default route.
        shadowOf(context().getSystemService(ConnectivityManager.class)).clearAllNetworks();
        // All tests start from this device. The last two flags of packageUser differ per package:
        // game has true,true, while maps has false,false and is the one treated as a retained
        // record.
        device = new AdbDevice(tmp.newFolder("headunit"), 0)
                .prop("ro.product.model", "L946")
                .currentUser(10)
                .user(0, "Driver", "c13", "android.os.usertype.system.HEADLESS", "RUNNING_UNLOCKED", -1)
                .user(10, "Owner", "c12", "android.os.usertype.full.SECONDARY", "RUNNING_UNLOCKED", -1)
                .user(11, "Clone", "1030", "android.os.usertype.profile.CLONE", "RUNNING_LOCKED", 10)
                .packageInfo("android", 1000, "SYSTEM HAS_CODE", null, 35, "15")
                .packageInfo("com.example.game", 10123, "HAS_CODE ALLOW_CLEAR_USER_DATA", null, 3, "1.2")
                .packageInfo("com.example.maps", 10124, "HAS_CODE ALLOW_CLEAR_USER_DATA", null, 7, "2.0")
                .packageUser("android", 0, true, false)
                .packageUser("android", 10, true, false)
                .packageUser("android", 11, true, false)
                .packageUser("com.example.game", 10, true, true)
                .packageUser("com.example.maps", 10, false, false)
                .authPrompt("always");
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test never opened the screen. In the first test the screen is destroyed and
        // reopened, so this tears down only the second instance.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Closed only after the activity has gone through pause, stop and destroy.
        device.close();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    void open() {
        controller = Robolectric.buildActivity(InstallerCleanerActivity.class).setup();
        activity = controller.get();
    }

    CleanerController cleaner() {
        return activity.cleaner;
    }

    String status() {
        return cleaner().statusText.getText().toString();
    }

    /**
     * Runs every task already posted to the main looper, so handlers posted by clicks or
     * background results take effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 60 s, idling the looper each time so that results posted back
     * from worker threads are applied. On timeout the failure message carries the current status
     * line.
     */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; status: " + status());
            }
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Depth-first and parent before children, so the list follows the view tree order. A Switch is
     * a TextView subclass, so it is found by its label too.
     */
    static void texts(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Returns the first exact match, with no trimming, or null.
     */
    static TextView find(View root, String text) {
        List<TextView> all = new ArrayList<>();
        texts(root, all);
        for (TextView view : all) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Asserts that the view exists and is enabled, so a missing or locked control fails the test
     * instead of the click being ignored.
     */
    static void click(View root, String text) {
        TextView view = find(root, text);
        assertNotNull("no view \"" + text + "\"", view);
        assertTrue(text + " is clickable", view.isEnabled());
        view.performClick();
        idle();
    }

    /** Clicks the row whose text column shows this name (the click listener sits on the row). */
    void clickRow(String name) {
        TextView label = find(cleaner().packageList, name);
        assertNotNull("no row " + name, label);
        ((View) label.getParent().getParent()).performClick();
        idle();
    }

    /** The names shown in the package list, in order. */
    List<String> rows() {
        List<String> names = new ArrayList<>();
        ViewGroup list = cleaner().packageList;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ViewGroup) {
                // Only ViewGroup children are rows; a single TextView, such as the empty-list
                // message, is skipped. That is why the locked-space check sees zero rows.
                names.add(((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(0)).getText().toString());
            }
        }
        return names;
    }

    /**
     * One line per TextView in tree order, so assertions can look for several consecutive lines
     * with one contains.
     */
    static String dialogText(Dialog dialog) {
        List<TextView> all = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), all);
        StringBuilder sb = new StringBuilder();
        for (TextView view : all) {
            sb.append(view.getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Fails unless the newest dialog exists and is still showing.
     */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Opens the address panel with "修改" and types the address as a user would. */
    void typeAddress(String host, String port) {
        // Clicks the edit control to open the address panel, then types into the host and port
        // fields.
        click(activity.getWindow().getDecorView(), "修改");
        activity.hostInput.setText(host);
        activity.portInput.setText(port);
        idle();
    }

    void connect() throws InterruptedException {
        // device.port is the port the AdbDevice listens on, read after it has been built.
        typeAddress("127.0.0.1", String.valueOf(device.port));
        click(cleaner(), "连接并扫描");
        waitFor(() -> !cleaner().scanning);
        assertEquals("已连接 L946 · 127.0.0.1:" + device.port, status());
    }

    /** Picks an entry of a ChoiceButton's popup. */
    void choose(View button, String option) {
        // The option list opens as a PopupWindow, which is fetched as the latest one shown by the
        // application.
        button.performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        click(popup.getContentView(), option);
        assertFalse(popup.isShowing());
    }

    void chooseUser(String option) {
        // The user-space ChoiceButton is the first child of userSpaceList.
        choose(cleaner().userSpaceList.getChildAt(0), option);
    }

    // ---- open the screen ----

    @Test
    public void opensWithSavedAddressDetectsGatewayAndEditEndsIdleSession() throws Exception {
        // A saved host and port are prefilled into the fields and shown as "host : port" in the
        // address line.
        context().getSharedPreferences("vehicle-cleaner", 0).edit().putString("host", "127.0.0.1").putString("port", "5556").commit();
        open();
        View root = activity.getWindow().getDecorView();
        assertEquals("127.0.0.1", activity.hostInput.getText().toString());
        assertNotNull(find(root, "127.0.0.1 : 5556"));
        // Closes the first screen so the next open starts without saved values.
        controller.pause().stop().destroy();

        // No saved address and no Wi-Fi: the hint line asks for the hotspot.
        context().getSharedPreferences("vehicle-cleaner", 0).edit().clear().commit();
        // With no saved address and no Wi-Fi, the address line falls back to the default port
        // 5555.
        open();
        root = activity.getWindow().getDecorView();
        TextView hint = find(root, "未识别到热点，请连接车机热点或点修改填写地址。");
        assertNotNull(hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertNotNull(find(root, "未识别车机地址 : 5555"));

        // The head unit's hotspot comes up: "重新识别地址" takes its gateway.
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        Network wifi = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        LinkProperties link = new LinkProperties();
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("0.0.0.0"), 0), InetAddress.getByName("127.0.0.1")));
        shadowOf(cm).setLinkProperties(wifi, link);
        click(root, "修改");
        click(root, "重新识别地址");
        assertEquals("127.0.0.1", activity.hostInput.getText().toString());
        assertEquals(View.GONE, hint.getVisibility());
        assertNotNull(find(root, "127.0.0.1 : 5555"));

        // Editing the address of an idle session ends it.
        activity.portInput.setText("5557");
        // Typing 5557 counts as an edit on a connected-free, idle screen, so the session ends and
        // the address line follows the new port.
        idle();
        assertEquals("车机地址已改变，请重新连接并扫描。", status());
        assertNotNull(find(root, "127.0.0.1 : 5557"));
    }

    // ---- connect and scan ----

    @Test
    public void connectsAndScansTheTypedAddress() throws Exception {
        open();
        // 70000 is above 65535, so the check fails at once without any network call and no waiting
        // is needed.
        typeAddress("127.0.0.1", "70000");
        click(cleaner(), "连接并扫描");
        assertEquals("连接失败：端口须为 1\u201365535 · 点击重试", status());

        activity.portInput.setText(String.valueOf(device.port));
        click(cleaner(), "连接并扫描");
        // The progress line and the overlay show while the scan runs; the controls are locked.
        assertTrue(cleaner().scanning);
        // While the scan runs, the scan button is disabled and the overlay is shown.
        assertFalse(cleaner().scanButton.isEnabled());
        assertEquals(View.VISIBLE, cleaner().progressOverlay.getVisibility());
        waitFor(() -> !cleaner().scanning);
        assertEquals("已连接 L946 · 127.0.0.1:" + device.port, status());
        assertEquals(View.GONE, cleaner().progressOverlay.getVisibility());
        // The log's third line counts the three user spaces set up in setUp: 0, 10 and 11.
        assertTrue(cleaner().log.startsWith("扫描成功\n车机：L946\n地址：127.0.0.1:" + device.port + "\n用户空间：3"));
        // Host and port are saved only after a successful scan; the unreachable-address test
        // checks the opposite.
        assertEquals("127.0.0.1", context().getSharedPreferences("vehicle-cleaner", 0).getString("host", null));
        assertEquals(String.valueOf(device.port), context().getSharedPreferences("vehicle-cleaner", 0).getString("port", null));
        // The clone space of the current user is chosen first.
        assertEquals("移动空间 · user 11 · 未解锁", ((TextView) cleaner().userSpaceList.getChildAt(0)).getText().toString());
    }

    @Test
    public void unreachableAddressEndsInScanFailureAndKeepsNothing() throws Exception {
        int port;
        // Binds a free loopback port and closes it before the scan, so nothing in the test listens
        // there when the screen connects.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        open();
        typeAddress("127.0.0.1", String.valueOf(port));
        click(cleaner(), "连接并扫描");
        waitFor(() -> !cleaner().scanning);
        assertTrue(status(), status().startsWith("扫描失败\n"));
        assertTrue(status(), status().endsWith("\n点击连接并扫描重试"));
        // A failed scan keeps neither a connection nor a snapshot, and the host is not saved.
        assertNull(cleaner().connection);
        assertNull(cleaner().snapshot);
        assertNull(context().getSharedPreferences("vehicle-cleaner", 0).getString("host", null));
    }

    // ---- user space, search and filters ----

    @Test
    public void choosesUserSpaceSearchesAndFilters() throws Exception {
        open();
        connect();
        // The locked clone space holds only the system package, hidden by default.
        assertEquals(0, rows().size());
        // The empty-list message appears in place of rows.
        assertNotNull(find(cleaner().packageList, "没有符合筛选条件的包记录。"));

        chooseUser("当前主空间 · user 10");
        assertEquals(10, cleaner().selectedUser);
        // Retained records come before installed apps.
        assertEquals(List.of("com.example.maps", "com.example.game"), rows());
        // Counts for user 10: game installed, maps retained, and both shown.
        assertEquals("已安装 1 · 保留记录 1 · 当前显示 2", cleaner().summaryText.getText().toString());

        // " GAME " still matches com.example.game, so the search ignores surrounding spaces and
        // letter case.
        cleaner().searchBox.setText(" GAME ");
        idle();
        assertEquals(List.of("com.example.game"), rows());
        // Clears the search before the filters are tried; the idle inside the next choose applies
        // it.
        cleaner().searchBox.setText("");

        // The filter button is found by its current label, which becomes the option just picked,
        // so each step looks up the previous choice's text.
        choose(find(cleaner().filterCard, "全部状态"), "已安装");
        assertEquals(List.of("com.example.game"), rows());
        choose(find(cleaner().filterCard, "已安装"), "保留记录");
        assertEquals(List.of("com.example.maps"), rows());
        choose(find(cleaner().filterCard, "保留记录"), "全部状态");

        Switch system = (Switch) find(cleaner().filterCard, "系统应用");
        system.setChecked(true);
        idle();
        // With system apps shown, android joins the list. The retained maps stays first, followed
        // by the two installed packages.
        assertEquals(List.of("com.example.maps", "android", "com.example.game"), rows());
        // Installed rises to 2 because android now counts.
        assertEquals("已安装 2 · 保留记录 1 · 当前显示 3", cleaner().summaryText.getText().toString());
    }

    // ---- clean one app for one user ----

    @Test
    public void cleansOneAppForOneUser() throws Exception {
        open();
        connect();
        chooseUser("当前主空间 · user 10");
        clickRow("com.example.game");
        Dialog confirm = shownDialog();
        String plan = dialogText(confirm);
        assertTrue(plan, plan.contains("清除数据并卸载？"));
        // The confirmation names the target host and port, the package and the chosen user before
        // anything runs.
        assertTrue(plan, plan.contains("车机：127.0.0.1:" + device.port + "\n包名：com.example.game\n选择空间：user 10"));
        click(confirm.getWindow().getDecorView(), "确认卸载");
        assertFalse(confirm.isShowing());
        // scanTarget is set as soon as the confirmation closes, before any result has arrived.
        assertEquals("正在核对并清理 com.example.game，请保持页面打开…", cleaner().scanTarget);
        waitFor(() -> !cleaner().scanning);

        assertEquals("命令完成并已核对包状态，详情见日志。", status());
        String log = dialogText(shownDialog());
        assertTrue(log, log.contains("操作日志"));
        assertTrue(log, log.contains("清除用户 10 的数据（退出码 0）：Success"));
        assertTrue(log, log.contains("核验通过：目标用户的普通安装列表已无此包。"));
        // The head unit no longer has the app for user 10, nor its data; the fresh scan shows it.
        assertFalse(device.read("package-users"), device.read("package-users").contains("com.example.game|10|"));
        assertFalse(device.file("/data/user/10/com.example.game").exists());
        assertEquals(List.of("com.example.maps"), rows());
        // After the rescan that follows cleanup, the selected user is still 10 rather than the
        // clone space chosen at connect.
        assertEquals(10, cleaner().selectedUser);
    }

    @Test
    public void protectedAppIsRefusedWithItsReason() throws Exception {
        open();
        connect();
        chooseUser("当前主空间 · user 10");
        ((Switch) find(cleaner().filterCard, "系统应用")).setChecked(true);
        idle();
        // The file is read before the click so the refusal can be shown to leave the device
        // unchanged.
        String before = device.read("package-users");
        clickRow("android");
        Dialog refusal = shownDialog();
        String text = dialogText(refusal);
        assertTrue(text, text.contains("此应用暂不能清理"));
        assertTrue(text, text.contains("android\n\n系统应用或系统 UID 受保护"));
        click(refusal.getWindow().getDecorView(), "知道了");
        assertFalse(refusal.isShowing());
        assertFalse(cleaner().scanning);
        assertEquals(before, device.read("package-users"));
    }

    @Test
    public void sharedUidAppOffersUninstallWithoutClear() throws Exception {
        // Two packages with the same UID 10130 and shared user "com.example.suite" are added
        // before open, so the first scan lists them.
        device.packageInfo("com.example.suite.a", 10130, "HAS_CODE", "com.example.suite", 1, "1")
                .packageInfo("com.example.suite.b", 10130, "HAS_CODE", "com.example.suite", 1, "1")
                .packageUser("com.example.suite.a", 10, true, true)
                .packageUser("com.example.suite.b", 10, true, true);
        open();
        connect();
        chooseUser("当前主空间 · user 10");
        clickRow("com.example.suite.a");
        // A shared-UID package opens a choice popup first, rather than going straight to the
        // confirm dialog.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(find(popup.getContentView(), "共享 UID 应用"));
        click(popup.getContentView(), "直接卸载（不预先清数据）");
        Dialog confirm = shownDialog();
        String plan = dialogText(confirm);
        assertTrue(plan, plan.contains("卸载这个应用？"));
        assertTrue(plan, plan.contains("此应用使用共享 UID。同 UID 应用：com.example.suite.b。"));
        click(confirm.getWindow().getDecorView(), "确认卸载");
        waitFor(() -> !cleaner().scanning);
        assertEquals("命令完成并已核对包状态，详情见日志。", status());
        assertTrue(cleaner().log, cleaner().log.contains("按已确认方案直接卸载，未单独执行 pm clear"));
        // The log has no clear-data line for user 10, because this path skips pm clear.
        assertFalse(cleaner().log.contains("清除用户 10 的数据"));
        String records = device.read("package-users");
        assertFalse(records, records.contains("com.example.suite.a|10|"));
        // The other package of the shared UID keeps its record for user 10.
        assertTrue(records, records.contains("com.example.suite.b|10|true"));
    }

    @Test
    public void retainedRecordIsUninstalledForAllUsers() throws Exception {
        open();
        connect();
        chooseUser("当前主空间 · user 10");
        clickRow("com.example.maps");
        Dialog confirm = shownDialog();
        assertTrue(dialogText(confirm).contains("清理这个包的残留？"));
        click(confirm.getWindow().getDecorView(), "确认卸载");
        waitFor(() -> !cleaner().scanning);
        assertEquals(cleaner().log, "命令完成并已核对包状态，详情见日志。", status());
        assertTrue(cleaner().log, cleaner().log.contains("全局卸载（退出码 0）：Success"));
        assertTrue(cleaner().log, cleaner().log.contains("核验通过：所有用户的普通安装列表和包含残留的列表均已无此包。"));
        // The retained record is removed from the packages file itself, not only from one user's
        // record.
        assertFalse(device.read("packages").contains("com.example.maps|"));
        assertEquals(List.of("com.example.game"), rows());
    }

    // ---- log, leaving, lifecycle, timeout ----

    @Test
    public void logDialogCopiesTheLog() {
        open();
        // Works without any connection; the log starts with its empty placeholder line.
        click(cleaner(), "操作日志");
        Dialog dialog = shownDialog();
        assertTrue(dialogText(dialog).contains("尚未执行操作。"));
        click(dialog.getWindow().getDecorView(), "复制日志");
        assertFalse(dialog.isShowing());
        ClipboardManager clipboard = context().getSystemService(ClipboardManager.class);
        // The clip carries the log under a fixed label, and its text equals the log.
        assertEquals("车机清理日志", clipboard.getPrimaryClip().getDescription().getLabel().toString());
        assertEquals("尚未执行操作。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void leavingDuringCleanupAsksAndPauseStopsIt() throws Exception {
        open();
        connect();
        chooseUser("当前主空间 · user 10");
        clickRow("com.example.game");
        click(shownDialog().getWindow().getDecorView(), "确认卸载");
        // The cleanup is still running right after confirmation, since no waitFor has run.
        assertTrue(cleaner().scanning);

        // Back while a job runs asks for confirmation and does not finish the activity.
        activity.onBackPressed();
        Dialog ask = shownDialog();
        assertTrue(dialogText(ask).contains("操作尚未结束"));
        assertFalse(activity.isFinishing());

        // Pausing dismisses the question, stops the job and drops the connection, leaving a status
        // that warns the work may be partial.
        controller.pause();
        assertFalse(ask.isShowing());
        assertFalse(cleaner().scanning);
        assertEquals("页面已暂停，操作可能已部分执行，返回后请重新扫描确认。", status());
        assertNull(cleaner().connection);
        controller.resume();
        assertFalse(cleaner().scanning);
        // Back on an idle page leaves at once.
        activity.onBackPressed();
        // With nothing running, back finishes the activity without asking.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quickScanFinishedWhilePausedIsShownOnResume() throws Exception {
        open();
        typeAddress("127.0.0.1", String.valueOf(device.port));
        click(cleaner(), "连接并扫描");
        // Paused right after the scan starts, before its result can be applied.
        controller.pause();
        // A quick scan keeps running while paused; its result waits for the page to come back.
        waitFor(() -> cleaner().activeJob != null);
        assertTrue(cleaner().scanning);
        assertNull(cleaner().snapshot);
        controller.resume();
        idle();
        assertFalse(cleaner().scanning);
        assertEquals("已连接 L946 · 127.0.0.1:" + device.port, status());
        assertNotNull(cleaner().snapshot);
    }

    @Test
    public void silentHeadUnitEndsInTheTimeout() throws Exception {
        // The acceptor thread adds while the test later iterates, so the list must be
        // synchronized.
        List<Socket> accepted = java.util.Collections.synchronizedList(new ArrayList<>());
        // Accepts connections but never writes anything, so the screen's connection stays open
        // with no reply.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        accepted.add(silent.accept());
                    }
                } catch (Exception closed) {
                    // ends with the server
                }
            });
            // A daemon thread cannot keep the JVM alive; it also ends when accept throws after the
            // server closes.
            acceptor.setDaemon(true);
            acceptor.start();
            open();
            typeAddress("127.0.0.1", String.valueOf(silent.getLocalPort()));
            click(cleaner(), "连接并扫描");
            assertTrue(cleaner().scanning);
            // Advances the main looper's clock by 121 s and runs every delayed task due by then,
            // so the timeout fires without waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
            assertFalse(cleaner().scanning);
            assertEquals("操作超时，结果未确认。请重新扫描后再操作。", status());
            assertTrue(cleaner().log.endsWith("\n操作超时，结果未确认。请重新扫描后再操作。"));
            assertNull(cleaner().connection);
            // Iterating a synchronizedList needs its lock held by the caller.
            synchronized (accepted) {
                for (Socket socket : accepted) {
                    socket.close();
                }
            }
        }
    }
}
