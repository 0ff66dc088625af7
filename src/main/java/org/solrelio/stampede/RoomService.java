/*
 * Keeps the process in the foreground while an online game runs, showing a silent, ongoing
 * notification that reopens the app. Each start command creates the channel on Android O and
 * later, builds the notification, and calls startForeground with a data-sync type from Android Q.
 * It returns START_NOT_STICKY and does not support binding.
 */
package org.solrelio.stampede;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps the process alive while the player is in an online game, showing
 * an ongoing notification that reopens the app.
 */
public class RoomService extends Service {
    private static final String CHANNEL = "stampede-room";
    private static final int ID = 7715;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        // Notification channels and the channel-id builder exist only from Android O, so older
        // versions use the plain builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm != null) {
                NotificationChannel ch =
                        new NotificationChannel(
                                CHANNEL, "Online game", NotificationManager.IMPORTANCE_LOW);
                // Low importance with no sound or vibration keeps the persistent notification
                // quiet.
                ch.setSound(null, null);
                ch.enableVibration(false);
                nm.createNotificationChannel(ch);
            }
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle("Stampede")
                .setContentText("You are in an online game")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true);
        // This is null when the package has no launcher activity, and then the notification has no
        // tap action.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            b.setContentIntent(
                    PendingIntent.getActivity(
                            this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        Notification n = b.build();
        // The startForeground overload that takes a service type exists only from Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID, n);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
