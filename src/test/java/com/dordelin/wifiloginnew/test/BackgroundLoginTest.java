/*
 * Drives a background login from start to finish. A WiFi-connected broadcast must start
 * MyReceiverIntentService with the quoted SSID, and its worker thread produces a LoginWebView. The
 * test then plays the page loads by hand, checking that the saved user name and password are
 * injected through a javascript: URL and that the in-process notification gives way to a finished
 * one once the Portal rule reports online. Other tests cover an unlicensed copy and the two
 * settings that stop any service from starting.
 */
package com.dordelin.wifiloginnew.test;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dordelin.wifiloginnew.Portal;
import com.dordelin.wifiloginnew.R;
import com.dordelin.wifiloginnew.SavedSettingListActivity;
import com.dordelin.wifiloginnew.WifiLoginUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLoginTest {
    Context context;
    @Rule
    public Portal portal = new Portal();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // lastCheckTime is static and outlives each test, so it is reset to zero before any
        // broadcast is sent.
        MyReceiver.lastCheckTime = 0;
        // Credentials are saved under the SSID Cafe, the name the started intent later carries in
        // quotes.
        SavedSettingListActivity.SettingStore.writeField(WifiLoginUtils.usernameKey, "Cafe", "bob", context);
        SavedSettingListActivity.SettingStore.writeField(WifiLoginUtils.passwordKey, "Cafe", "s3cret", context);
    }

    /**
     * The platform's broadcast when the WiFi connects; returns the service the receiver started.
     */
    Intent wifiConnects() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when the receiver started no service, which the last test relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Runs the service as the system would and waits for its worker thread's answer.
     */
    LoginWebView runService(MyReceiverIntentService service, Intent start) throws Exception {
        // loginTask is private, so it is read by reflection. It stays null until the service's
        // worker has handed over the login view.
        Field task = MyReceiverIntentService.class.getDeclaredField("loginTask");
        task.setAccessible(true);
        service.onStartCommand(start, 0, 1);
        long end = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 seconds, idling the main looper each time so the
        // worker's posts run. A toast ends the wait early, which is how the unlicensed case
        // finishes with null.
        while (task.get(service) == null && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (LoginWebView) task.get(service);
    }

    @Test
    public void wifiConnectLogsInWithTheSavedCredentialsAndNotifies() throws Exception {
        Intent start = wifiConnects();
        assertEquals(MyReceiverIntentService.class.getName(), start.getComponent().getClassName());
        assertEquals("\"Cafe\"", start.getStringExtra("SSSSID"));
        // The analytics class here logs each event under this tag as its name followed by
        // key=value pairs, so this checks the start event and its SSID label.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("Login_BG_START label=\"Cafe\""));
        MyReceiverIntentService service = Robolectric.buildService(MyReceiverIntentService.class, start).create().get();
        LoginWebView login = runService(service, start);
        assertNotNull(login);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification inProcess = shadowOf(notifications).getNotification(WifiLoginUtils.alertNotificationId);
        assertEquals("WiFi login in process: \"Cafe\"", inProcess.extras.getString(Notification.EXTRA_TEXT));

        // Runs whatever the view posted within the next 600 ms, which must include loading the
        // detection page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        String portalPage = shadowOf(login).getLastLoadedUrl();
        assertTrue(portalPage.startsWith("http://captive.apple.com/hotspot-detect.html"));
        // The client's page-finished callback is called by hand because no page really loads. For
        // the detection page, it answers by loading the login script.
        shadowOf(login).getWebViewClient().onPageFinished(login, portalPage);
        String script = shadowOf(login).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("inputs[i].value = 'bob'"));
        assertTrue(script.contains("inputs[i].value = 's3cret'"));

        // From here on the Portal rule reports the network as online, so the next page-finished
        // call must end the login and stop the service.
        portal.online = true;
        shadowOf(login).getWebViewClient().onPageFinished(login, "http://portal.example/welcome");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Notification finished = shadowOf(notifications).getNotification(WifiLoginUtils.mainNotificationId);
        assertEquals("WiFi login finished: \"Cafe\"", finished.extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(notifications).getNotification(WifiLoginUtils.alertNotificationId));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anUnlicensedCopyShowsTheToastAndDoesNotLogIn() throws Exception {
        // With the license saved as false, the service shows the not-licensed toast instead of
        // building a login view, so runService returns null.
        WifiLoginUtils.saveLicenseState(false, context);
        Intent start = wifiConnects();
        MyReceiverIntentService service = Robolectric.buildService(MyReceiverIntentService.class, start).create().get();
        assertNull(runService(service, start));
        assertEquals(context.getString(R.string.notlicensedmessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noLoginStartsForAnExcludedWifiOrWithBackgroundLoginOff() {
        // Toggled twice with the current SSID. The first call excludes this network so no service
        // starts, and the second undoes that before background login is switched off in the
        // default preferences.
        WifiLoginUtils.toggleExcludeMode(context, WifiLoginUtils.getSsid(context));
        assertNull(wifiConnects());
        WifiLoginUtils.toggleExcludeMode(context, WifiLoginUtils.getSsid(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("backgroundLogin", false).commit();
        assertNull(wifiConnects());
    }
}
