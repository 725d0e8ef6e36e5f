/*
 * Checks the notifications WifiLoginUtils posts and the alarm that later clears them, using
 * Robolectric shadows of NotificationManager and AlarmManager. The first test follows the
 * alert-then-finished sequence under two notification ids and fires the scheduled alarm. The
 * second test checks that cancelAllIfStale clears notifications only once a stored last-login time
 * is old enough.
 */
package com.dordelin.wifiloginnew;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    Context context = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow lets the test list, inspect and fire scheduled alarms without waiting for real
     * time.
     */
    ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void inProcessThenFinishedAndTheAlarmClearsIt() {
        WifiLoginUtils.notifyUser(context, "WiFi login in process: Cafe");
        Notification inProcess = shadowOf(notifications).getNotification(WifiLoginUtils.alertNotificationId);
        assertEquals("WiFi login in process: Cafe", inProcess.extras.getString(Notification.EXTRA_TEXT));
        // The "in process" alert is posted under alertNotificationId and schedules exactly one
        // alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());

        WifiLoginUtils.sendLoginNotification(context, "WiFi login finished: Cafe");
        // The finished notice removes the alert and posts under mainNotificationId instead.
        assertNull(shadowOf(notifications).getNotification(WifiLoginUtils.alertNotificationId));
        Notification finished = shadowOf(notifications).getNotification(WifiLoginUtils.mainNotificationId);
        // The expanded text is the message followed by a "Time taken" line.
        assertTrue(finished.extras.getString(Notification.EXTRA_BIG_TEXT).startsWith("WiFi login finished: Cafe\nTime taken: "));
        // First action opens the store page; the second opens Prefs; tapping the body opens
        // HelloGuestActivity.
        assertEquals("Rate", finished.actions[0].title);
        assertEquals("market://details?id=com.dordelin.wifiloginnew",
                shadowOf(finished.actions[0].actionIntent).getSavedIntent().getDataString());
        assertEquals("Settings", finished.actions[1].title);
        assertEquals(Prefs.class.getName(), shadowOf(finished.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(HelloGuestActivity.class.getName(), shadowOf(finished.contentIntent).getSavedIntent().getComponent().getClassName());

        // Still one alarm after both calls, of the elapsed-realtime type.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm clear = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, clear.getType());
        alarms.fireAlarm(clear);
        // Firing only delivers the broadcast. Idling the main looper runs its receiver, which
        // removes the main notification.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(WifiLoginUtils.mainNotificationId));
    }

    @Test
    public void aDisconnectClearsNotificationsOnlyWhenTheLastLoginIsStale() {
        WifiLoginUtils.sendLoginNotification(context, "WiFi login finished: Cafe");
        // A login that just happened is not older than 10 minutes, so nothing is cleared.
        WifiLoginUtils.cancelAllIfStale(context, 10);
        assertNotNull(shadowOf(notifications).getNotification(WifiLoginUtils.mainNotificationId));
        // Stores a time 11 minutes back as the last-login record. That exceeds the 10-minute
        // limit, so the next call clears the notification.
        WifiLoginUtils.writeObjectFile(context, (System.currentTimeMillis() - 11 * 60 * 1000) + "", "lslll.txt");
        WifiLoginUtils.cancelAllIfStale(context, 10);
        assertNull(shadowOf(notifications).getNotification(WifiLoginUtils.mainNotificationId));
    }
}
