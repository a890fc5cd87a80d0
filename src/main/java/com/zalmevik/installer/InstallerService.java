/*
 * Foreground service that carries one installer run (InstallFlow.start) on a worker thread, so the
 * run survives the screen going away. It shows notification 4102 on its own channel, marks the run
 * in prefs installer_operation ("running"), and on each InstallFlow change posts ActionRunnable
 * kind 2, which refreshes the notification and, once the flow is idle, saves the result and stops
 * the service.
 */
package com.zalmevik.installer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import app.installer.ActionRunnable;
import app.installer.InstallFlow;
import app.installer.InstallPhase;

import kotlin.Unit;

public final class InstallerService extends Service {
    static final String CHANNEL = "installer";

    /** elapsedRealtime of the last notification refresh (ActionRunnable kind 2 throttles on it). */
    public long lastUpdateTime;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(4102, buildNotification(InstallFlow.statusText, true));
        if (InstallFlow.busy || intent == null) {
            return START_NOT_STICKY;
        }
        final SharedPreferences state = getSharedPreferences("installer_operation", Context.MODE_PRIVATE);
        state.edit().putBoolean("running", true).apply();
        InstallFlow.busy = true;
        InstallFlow.serviceListener = () -> {
            new ActionRunnable(this, state, 2).run();
            return Unit.INSTANCE;
        };
        final String host = intent.getStringExtra("host");
        final int port = intent.getIntExtra("port", 5555);
        final boolean install = intent.getBooleanExtra("install", false);
        final boolean bindOnly = intent.getBooleanExtra("bindOnly", false);
        final boolean discoverLocal = intent.getBooleanExtra("discoverLocal", false);
        final boolean automaticPhone = intent.getBooleanExtra("automaticPhone", true);
        String action = intent.getStringExtra("recoveryAction");
        final InstallPhase recoveryAction = action != null ? InstallPhase.valueOf(action) : InstallPhase.NONE;
        InstallFlow.notifyChanged();
        new Thread(() -> InstallFlow.start(this, host != null ? host : "", port, install, bindOnly, discoverLocal, automaticPhone, recoveryAction), "installer").start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        InstallFlow.serviceListener = null;
        super.onDestroy();
    }

    /** The ongoing (active) or final notification; creates the channel first. */
    public Notification buildNotification(String status, boolean active) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "车机安装助手", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("车机安装助手")
                .setContentText(status)
                .setStyle(new Notification.BigTextStyle().bigText(status))
                .setOngoing(active)
                .setOnlyAlertOnce(true)
                .build();
    }
}
