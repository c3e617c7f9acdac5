/*
 * Runs as a foreground service. onCreate posts an ongoing, low-importance notification and then
 * starts FredLocalServer, and onDestroy stops that server, so the server lasts as long as the
 * service. A failed server start is logged and not rethrown, so the service stays in the
 * foreground even when the server never came up.
 */
package com.peldelor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the process alive as a foreground service while it runs the loopback chat server.
 */
public class ObdForegroundService extends Service {
    private static final String TAG = "FredService";
    private static final String CHANNEL_ID = "fred_obd";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder b;
        // Notification channels exist only from API 26. Older releases build the notification
        // without a channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.obd_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        Notification n = b.setContentTitle(getString(R.string.obd_service_title))
                .setContentText(getString(R.string.obd_service_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
        // This runs before the server start, so the notification is already posted if
        // FredLocalServer.start throws.
        startForeground(NOTIFICATION_ID, n);
        try {
            FredLocalServer.start(this);
        } catch (Exception e) {
            Log.e(TAG, "Local server failed", e);
        }
    }

    @Override
    public void onDestroy() {
        FredLocalServer.stopServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound. It can only be started.
        return null;
    }
}
