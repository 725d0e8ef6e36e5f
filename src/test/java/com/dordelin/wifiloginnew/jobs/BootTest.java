/*
 * Checks the boot chain. A boot-completed broadcast must start foregroundService. On create, that
 * service posts a foreground notification on the Plain_Not channel, returns START_STICKY and
 * registers one extra MyReceiver for each of four connectivity and WiFi actions, removing it again
 * on destroy. Receivers are counted through the shadow application's registry, which also holds
 * the one declared in the manifest. A second test calls KickJobService's start and stop callbacks
 * directly and reads its log.
 */
package com.dordelin.wifiloginnew.jobs;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dordelin.wifiloginnew.test.MyReceiver;
import com.dordelin.wifiloginnew.vnext.foregroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    Context context = RuntimeEnvironment.getApplication();
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * MyReceivers registered for the action, the one from the manifest included.
     */
    int receiversFor(String action) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : app.getRegisteredReceivers()) {
            // Only MyReceiver instances are counted, so receivers of other classes for the same
            // action leave the totals unchanged.
            if (wrapper.getBroadcastReceiver() instanceof MyReceiver && wrapper.getIntentFilter().hasAction(action)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void bootStartsTheForegroundServiceThatHandsWifiBroadcastsToTheReceiver() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so it must be idled before the started
        // service can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = app.getNextStartedService();
        assertEquals(foregroundService.class.getName(), start.getComponent().getClassName());

        // Counted before the service is created, so the later checks see exactly what the service
        // itself adds and removes.
        int fromManifest = receiversFor(ConnectivityManager.CONNECTIVITY_ACTION);
        ServiceController<foregroundService> service = Robolectric.buildService(foregroundService.class, start).create();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Plain_Not", foreground.getChannelId());
        assertEquals(Service.START_STICKY, service.get().onStartCommand(start, 0, 1));
        for (String action : new String[]{ConnectivityManager.CONNECTIVITY_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION,
                WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.SUPPLICANT_STATE_CHANGED_ACTION}) {
            assertEquals(action, fromManifest + 1, receiversFor(action));
        }
        service.destroy();
        assertEquals(fromManifest, receiversFor(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void theKickJobLogsItsStartAndStopAndIsNotRescheduled() {
        KickJobService job = Robolectric.buildService(KickJobService.class).create().get();
        // Both callbacks are passed null parameters and must return false, meaning no work is left
        // running and the job does not ask to be rescheduled.
        assertFalse(job.onStartJob(null));
        assertFalse(job.onStopJob(null));
        String log = org.robolectric.shadows.ShadowLog.getLogsForTag("xxxnew").toString();
        assertTrue(log.contains("KickJobService Started"));
        assertTrue(log.contains("KickJobService Stopped"));
    }
}
