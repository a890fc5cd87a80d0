/*
 * Menu and button actions for PhoneActivity, chosen by kind. Most kinds open another screen or
 * switch tab, and kind 1 starts a background refresh. Kinds 10 and the default post a content
 * rebuild to the main handler. Kind 9 returns a new InstallCheckScheduler instead of Unit.
 */
package app.installer;

import android.content.Intent;

import com.zalmevik.installer.InstallerActivity;
import com.zalmevik.installer.InstallerCleanerActivity;
import com.zalmevik.installer.PhoneActivity;
import com.zalmevik.installer.PhoneAppearanceActivity;
import com.zalmevik.installer.PhonePairActivity;
import com.zalmevik.installer.PhoneUpdateActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PhoneMenuAction implements Function0 {
    public final int kind;
    public final PhoneActivity phoneActivity;

    public PhoneMenuAction(PhoneActivity activity, int kind) {
        this.kind = kind;
        this.phoneActivity = activity;
    }

    @Override
    public final Object invoke() {
        Unit INSTANCE = Unit.INSTANCE;
        PhoneActivity activity = this.phoneActivity;
        switch (kind) {
            case 5:
                activity.startActivity(new Intent(activity, PhonePairActivity.class));
                return INSTANCE;
            case 1:
                // A refresh runs only while none is already running, a vehicle is bound and the
                // activity is resumed, so repeated taps start one worker at a time.
                if (!activity.refreshing && activity.hasBoundVehicle() && activity.resumed) {
                    activity.refreshing = true;
                    boolean hasBound = activity.hasBoundVehicle();
                    String tag = PhoneBinding.hashBinding(PhoneBinding.SEALED.loadSnapshot(activity));
                    // Pre-increment gives the first refresh id 1. The id, the binding hash and the
                    // bound flag are handed to the worker thread.
                    int requestId = ++activity.refreshCount;
                    if (Intrinsics.areEqual(activity.currentTab, "首页")) {
                        // The home tab is rebuilt after refreshing is set, so the rebuild sees the
                        // new flag.
                        activity.buildContent();
                    }
                    new Thread(new PhoneStartTask(activity, requestId, tag, hasBound)).start();
                }
                return INSTANCE;
            case 9:
                // This kind starts nothing and leaves the returned scheduler for the caller to
                // use.
                return new InstallCheckScheduler(activity, new ActivityCallback(activity, 0));
            case 0:
                activity.switchTab("我的");
                return INSTANCE;
            case 2:
                activity.startActivity(new Intent(activity, InstallerActivity.class).putExtra("installer_flow", true));
                return INSTANCE;
            case 3:
                // Kinds 3 and 7 open the same PhoneUpdateActivity; only kind 3 adds
                // car_release=true.
                activity.startActivity(new Intent(activity, PhoneUpdateActivity.class).putExtra("car_release", true));
                return INSTANCE;
            case 4:
                activity.startActivity(new Intent(activity, InstallerCleanerActivity.class));
                return INSTANCE;
            case 6:
                activity.startActivity(new Intent(activity, PhoneAppearanceActivity.class));
                return INSTANCE;
            case 7:
                activity.startActivity(new Intent(activity, PhoneUpdateActivity.class));
                return INSTANCE;
            case 8:
                ConfigValueProvider valueProvider = new ConfigValueProvider(2);
                PhoneBinding.showDialog(phoneActivity, "关于 ZalmeVik",
                        "ZalmeVik · 你的智能车搭子\n版本 1.20.0\n\n绑定凭据加密保存在本机。应用不会在退出远程看车后继续请求影像。",
                        "知道了", false, null, null, null, null, 0,
                        null, valueProvider, 2032);
                return INSTANCE;
            case 10:
                // Kind 4 reaches PhoneActivityRunnable's default branch, which rebuilds on "我的"
                // and otherwise calls updateInstallButton. Kind 0 below rebuilds only on "我的".
                // Both do nothing unless the activity is resumed.
                activity.mainHandler.post(new PhoneActivityRunnable(activity, 4));
                return INSTANCE;
            default:
                activity.mainHandler.post(new PhoneActivityRunnable(activity, 0));
                return INSTANCE;
        }
    }
}
