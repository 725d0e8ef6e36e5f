/*
 * Tests two services directly. Myintentservice must return START_STICKY and replace its static
 * loginTask with a new LoginWebView on each start, then destroy the current one when the service
 * is destroyed. MyUpdateService is run on its own thread and interrupted after 200 ms. It must
 * leave an RTC alarm that restarts it at 8:00 local time, checked in a default time zone shifted
 * so that it is 3:xx there, then restored.
 */
package com.dordelin.wifiloginnew.test;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.os.Looper;

import com.dordelin.wifiloginnew.Portal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyStartOfTheIntentServiceBeginsALogin() throws Exception {
        Portal.connectWifi(context, "Cafe");
        ServiceController<Myintentservice> service = Robolectric.buildService(Myintentservice.class).create();
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        // loginTask is static, so this reference is kept to compare with the one the second start
        // creates.
        LoginWebView first = Myintentservice.loginTask;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(first).getLastLoadedUrl().startsWith("http://captive.apple.com/hotspot-detect.html"));

        service.get().onStartCommand(null, 0, 2);
        assertNotSame(first, Myintentservice.loginTask);
        service.destroy();
        // The task checked here is the one from the second start, the last one created.
        assertTrue(shadowOf(Myintentservice.loginTask).wasDestroyCalled());
    }

    @Test
    public void theUpdateServiceSchedulesItsNextRunInTheDaytime() throws Exception {
        // A zone where it is now 3:xx, so the next run moves to 8:00 of the same day
        int offset = 3 - (int) (System.currentTimeMillis() / 3600000 % 24);
        offset = offset < -12 ? offset + 24 : offset;
        TimeZone zone = TimeZone.getDefault();
        // Etc/GMT zone IDs carry the inverted sign, so an offset of 10 gives Etc/GMT-10, ten hours
        // ahead of UTC, and an offset of 0 gives Etc/GMT+0.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset)));
        try {
            runUpdateService();
        } finally {
            // The default zone is JVM-wide, so it is restored in finally, even when an assertion
            // fails, to keep later tests unaffected.
            TimeZone.setDefault(zone);
        }
    }

    void runUpdateService() throws Exception {
        final MyUpdateService service = Robolectric.buildService(MyUpdateService.class).create().get();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                service.onHandleIntent(null);
            }
        });
        long before = System.currentTimeMillis();
        worker.start();
        // The worker gets 200 ms, is then interrupted and is waited for at most 5 seconds, so a
        // call that blocks or sleeps cannot hang the test.
        Thread.sleep(200);
        worker.interrupt();
        worker.join(5000);

        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, next.getType());
        assertEquals(MyUpdateService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.getTriggerAtMs());
        // At 3:00 the next 8:00 is 5 hours away, and at 3:59 it is 4 h 01 min away, both inside
        // these bounds of 15 minutes and 6 hours.
        assertTrue(next.getTriggerAtMs() >= before + 15 * 60 * 1000);
        assertTrue(next.getTriggerAtMs() < before + 6 * 60 * 60 * 1000);
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
    }
}
