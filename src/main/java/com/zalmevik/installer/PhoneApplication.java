/*
 * Tracks the lifecycle of every activity to decide when to prompt for phone and car updates and
 * when the app enters the foreground. Each resume records the activity and runs checkForUpdate,
 * and each pause clears it and dismisses any dialog shown on it. checkForUpdate compares the
 * offers in UpdateManager with the highest codes already shown, kept in SeenUpdates from
 * updateStore, and saves new highs before showing one dialog. Start and stop callbacks drive
 * ForegroundCounter.
 */
package com.zalmevik.installer;

import app.remote.RemoteStatusKt;

import core.ApplicationAction;
import app.installer.DismissAwareDialog;
import core.ForegroundCounter;
import app.installer.InstallFlow;
import app.installer.PhoneBinding;
import app.installer.PublishedApk;
import app.installer.ResultMapper;
import core.SeenUpdates;
import app.installer.Theme;
import app.installer.UpdateManager;
import app.installer.UpdateOffer;
import app.installer.UpdatePromptLauncher;

import adbwifi.VehicleBinding;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class PhoneApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static final ResultMapper resultMapper = new ResultMapper(8);

    /**
     * The open update dialog and the activity it was shown on; checkForUpdate sets both together,
     * and both are cleared together when that activity pauses.
     */
    public DismissAwareDialog updateDialog;
    public Activity updateDialogHost;
    /**
     * The activity between resume and pause, or null; only this activity gets prompts.
     */
    public Activity resumedActivity;
    public final ForegroundCounter foregroundCounter = new ForegroundCounter();
    public final Lazy updateStore;
    public final Handler mainHandler;

    public PhoneApplication() {
        updateStore = LazyKt.lazy(new ApplicationAction(this, 0));
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public final void checkForUpdate() {
        Activity host = resumedActivity;
        // No prompt without a live resumed activity, on the update screen itself, while
        // UpdateManager is checking, or while InstallFlow.busy is set.
        if (host == null || (host instanceof PhoneUpdateActivity) || host.isFinishing() || host.isDestroyed() || UpdateManager.checking) {
            return;
        }
        if (InstallFlow.busy) {
            return;
        }
        PublishedApk phone = UpdateManager.offer;
        // Phone offers with a code of 186 or lower count as no offer.
        if (phone == null || phone.code <= 186L) {
            phone = null;
        }
        UpdateOffer car = PhoneBinding.buildStatus(host);
        // When VehicleBinding.isExpired returns false for the car offer code and the installed
        // version, the car code is folded into the saved maximum here and car is nulled below, so
        // it never triggers a prompt.
        if (car != null) {
            PublishedApk carOffer = UpdateManager.carOffer;
            if (!VehicleBinding.isExpired(carOffer != null ? Long.valueOf(carOffer.code) : null, VehicleBinding.getInstalledVersion(host))) {
                SeenUpdates state = (SeenUpdates) updateStore.getValue();
                long code = car.code;
                state.carCode = Math.max(state.carCode, code);
                state.store.save(state.phoneCode, state.carCode);
            }
        }
        if (car != null) {
            PublishedApk carOffer = UpdateManager.carOffer;
            if (!VehicleBinding.isExpired(carOffer != null ? Long.valueOf(carOffer.code) : null, VehicleBinding.getInstalledVersion(host))) {
                car = null;
            }
        }
        SeenUpdates seen = (SeenUpdates) updateStore.getValue();
        Long phoneCode = phone != null ? Long.valueOf(phone.code) : null;
        Long carCode = car != null ? Long.valueOf(car.code) : null;
        // A missing offer counts as 0, so on its own it never passes the check below.
        long phoneValue = phoneCode != null ? phoneCode.longValue() : 0L;
        long carValue = carCode != null ? carCode.longValue() : 0L;
        // Prompt only for versions newer than the ones already shown
        if (phoneValue <= seen.phoneCode && carValue <= seen.carCode) {
            return;
        }
        // Example: stored phone 190 and car 0, offer phone 195 with no car; 195 > 190, so 195 is
        // saved and the dialog shows. The same offer on the next resume returns early, even if the
        // dialog was dismissed.
        seen.phoneCode = Math.max(seen.phoneCode, phoneValue);
        seen.carCode = Math.max(seen.carCode, carValue);
        seen.store.save(seen.phoneCode, seen.carCode);
        // Only one update dialog exists at a time; an older one is dismissed before it is
        // replaced.
        DismissAwareDialog dialog = updateDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        updateDialogHost = host;
        // The button label depends on whether UpdateManager.readyApk is set.
        updateDialog = PhoneBinding.showUpdateDialog(host, phone, car,
                UpdateManager.readyApk != null ? "安装手机更新" : "查看手机更新",
                new UpdatePromptLauncher(host, 0), new UpdatePromptLauncher(host, 1), 16);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
        if (updateDialogHost == activity) {
            DismissAwareDialog dialog = updateDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            updateDialog = null;
            updateDialogHost = null;
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        resumedActivity = activity;
        checkForUpdate();
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // Only the first transition into the foreground calls resultMapper.invoke; a second started
        // activity does not repeat it.
        ForegroundCounter counter = foregroundCounter;
        counter.startedActivities++;
        if (!counter.inForeground) {
            counter.inForeground = true;
            resultMapper.invoke(this);
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        boolean changingConfigurations = activity.isChangingConfigurations();
        ForegroundCounter counter = foregroundCounter;
        // The count is clamped at zero. If the last stop is a configuration change, inForeground
        // stays true, so the restart does not count as entering the foreground again.
        int startedActivities = counter.startedActivities - 1;
        if (startedActivities < 0) {
            startedActivities = 0;
        }
        counter.startedActivities = startedActivities;
        if (startedActivities == 0 && !changingConfigurations) {
            counter.inForeground = false;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Theme.updateColors(this, configuration);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Configuration configuration = getResources().getConfiguration();
        Theme.updateColors(this, configuration);
        RemoteStatusKt.verifyAppIntegrity(this);
        // Startup must run on the main thread, or it throws IllegalStateException.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Check failed.");
        }
        WebView.setWebContentsDebuggingEnabled(false);
        // From here on, every activity's lifecycle reaches this object, which feeds
        // resumedActivity and the foreground count.
        registerActivityLifecycleCallbacks(this);
        UpdateManager.updateJob = new ApplicationAction(this, 1);
        InstallFlow.stateListener = new ApplicationAction(this, 2);
    }
}
