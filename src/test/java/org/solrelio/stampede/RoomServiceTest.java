/*
 * Starts RoomService under Robolectric and checks that it runs in the foreground as a data-sync
 * service. Its notification must be ongoing, posted on a low-importance channel with no sound or
 * vibration, and must open StampedeActivity when tapped.
 */
package org.solrelio.stampede;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class RoomServiceTest {
    @Test
    public void startedServiceIsQuietlyInTheForeground() {
        Context app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, RoomService.class);
        RoomService s = Robolectric.buildService(RoomService.class, start).create().get();
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        assertEquals(Service.START_NOT_STICKY, s.onStartCommand(start, 0, 1));

        ShadowService shadow = shadowOf(s);
        Notification n = shadow.getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, s.getForegroundServiceType());
        assertEquals("stampede-room", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A zero application icon would make the small-icon comparison below prove nothing.
        assertNotEquals(0, app.getApplicationInfo().icon);
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());

        // The channel must already exist once the service has started; without it
        // getNotificationChannel would return null here.
        NotificationChannel ch = ((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotificationChannel("stampede-room");
        assertEquals(NotificationManager.IMPORTANCE_LOW, ch.getImportance());
        assertNull(ch.getSound());
        assertFalse(ch.shouldVibrate());

        // The content intent's saved intent is what a tap on the notification would launch.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StampedeActivity.class.getName(), open.getComponent().getClassName());
    }
}
