/*
 * Runs one of several update-screen actions for a PhoneUpdateActivity, picked by the kind fixed at
 * construction, each time invoke() is called. The actions are: close the screen, the main
 * install/download step, post a UI-thread refresh, read the car_release launch extra, open the
 * unknown-sources settings, and check again for an update. Shared state lives in the activity and
 * in UpdateManager; this object holds only the activity and the kind.
 */
package app.installer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zalmevik.installer.InstallerActivity;
import com.zalmevik.installer.PhoneUpdateActivity;

public final class PhoneUpdateAction implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final PhoneUpdateActivity activity;

    public PhoneUpdateAction(PhoneUpdateActivity phoneUpdateActivity, int i) {
        this.kind = i;
        this.activity = phoneUpdateActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.activity.finish();
                return kotlin.Unit.INSTANCE;
            case 1:
                PhoneUpdateActivity phoneUpdateActivity = this.activity;
                // Takes the first step that applies. In car mode it opens InstallerActivity with
                // installer_flow set. Otherwise it installs an APK that is already downloaded.
                // Otherwise the offered code decides between downloading and checking again.
                if (phoneUpdateActivity.isCarMode()) {
                    phoneUpdateActivity.startActivity(new Intent(phoneUpdateActivity, InstallerActivity.class).putExtra("installer_flow", true));
                } else {
                    UpdateManager updateManager = UpdateManager.INSTANCE;
                    if (UpdateManager.readyApk != null) {
                        phoneUpdateActivity.installApk();
                    } else {
                        PublishedApk publishedApk = UpdateManager.offer;
                        // With no offer the code counts as 0. So a missing offer, or one with code
                        // 150, leads to checkForUpdate, while code 200 starts the download.
                        long j = publishedApk != null ? publishedApk.code : 0L;
                        Context applicationContext = phoneUpdateActivity.getApplicationContext();
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                        if (j > 186) {
                            updateManager.startDownload(applicationContext, new ConfigValueProvider(6), new ConfigValueProvider(7));
                        } else {
                            updateManager.checkForUpdate(applicationContext);
                        }
                    }
                }
                return kotlin.Unit.INSTANCE;
            case 2:
                Activity phoneUpdateActivity2 = this.activity;
                // Kinds 2 and 3 post the same ActivityDelegate(5), so that work runs on the UI thread
                // whichever thread calls invoke().
                phoneUpdateActivity2.runOnUiThread(new ActivityDelegate(5, phoneUpdateActivity2));
                return kotlin.Unit.INSTANCE;
            case 3:
                Activity phoneUpdateActivity3 = this.activity;
                phoneUpdateActivity3.runOnUiThread(new ActivityDelegate(5, phoneUpdateActivity3));
                return kotlin.Unit.INSTANCE;
            case 4:
                // Reads the extra that CarReleaseLauncher sets when it opens this activity; an
                // intent without it gives false.
                return Boolean.valueOf(this.activity.getIntent().getBooleanExtra("car_release", false));
            case 5:
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                final PhoneUpdateActivity phoneUpdateActivity4 = this.activity;
                // The flag is raised before the launch and cleared again only when the launch
                // failed. It stays true only after the settings screen was actually asked to open.
                phoneUpdateActivity4.awaitingPermission = true;
                Object result;
                try {
                    // Any Throwable from startActivity is kept as the result instead of
                    // propagating, so a missing settings handler becomes a status message rather
                    // than a crash.
                    phoneUpdateActivity4.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + phoneUpdateActivity4.getPackageName())));
                    result = unit;
                } catch (Throwable th) {
                    result = kotlin.ResultKt.createFailure(th);
                }
                if ((result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null) != null) {
                    phoneUpdateActivity4.awaitingPermission = false;
                    TextView textView = phoneUpdateActivity4.statusText;
                    if (textView != null) {
                        textView.setText("无法打开系统安装设置，请在系统应用设置中允许 ZalmeVik 安装应用");
                    } else {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("state");
                        throw null;
                    }
                }
                return unit;
            default:
                // Every kind above 5 ends here and asks UpdateManager to check for an update with
                // the application context.
                UpdateManager updateManager2 = UpdateManager.INSTANCE;
                Context applicationContext2 = this.activity.getApplicationContext();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
                updateManager2.checkForUpdate(applicationContext2);
                return kotlin.Unit.INSTANCE;
        }
    }
}
