/*
 * Exercises the internet check against the local Portal server, mostly through
 * WifiLoginUtils.checkInternetByState. Each test writes preferences, runs the check and asserts
 * both the result and which URLs the Portal recorded, in what order. Most checks run off the main
 * thread through inBackground. One test calls checkInternetOk from the main thread, and one calls
 * MyReceiver.doInternetCheck. Between calls in one test, Portal.online and Portal.probeStatus
 * change what the server answers, so one method can compare verdicts.
 */
package com.dordelin.wifiloginnew;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dordelin.wifiloginnew.test.MyReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InternetCheckTest {
    Context context;
    /**
     * Before each test the rule connects WiFi "Cafe" and points the HTTP proxy at its server. Its
     * requests list is how the tests see which probe went out first.
     */
    @Rule
    public Portal portal = new Portal();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Only Boolean and String values are handled: any other type reaches the String cast and
     * throws ClassCastException. commit() writes synchronously, so the next check already reads
     * the new value.
     */
    void set(String key, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, (String) value).commit();
        }
    }

    /**
     * The receiver's check runs on a worker thread, where the probes run inline.
     */
    <T> T inBackground(Callable<T> call) throws Exception {
        // get() blocks the test thread until the call finishes and rethrows any failure wrapped in
        // ExecutionException, so the assertions that follow see a finished result.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    WifiLoginUtils.CheckResult check() throws Exception {
        return inBackground(new Callable<WifiLoginUtils.CheckResult>() {
            public WifiLoginUtils.CheckResult call() {
                return WifiLoginUtils.checkInternetByState(context, true, 5);
            }
        });
    }

    @Test
    public void pageTitleCheckUsesTheSiteChosenInSettings() throws Exception {
        WifiLoginUtils.CheckResult portalPage = check();
        assertFalse(portalPage.connected);
        assertFalse(portalPage.hasError);
        // With no settings written, the first request is the page-title probe with a t= query. The
        // portal is offline and answers with its login page, so the result is "not connected"
        // without an error.
        assertTrue(portal.requests.get(0).startsWith("http://captive.apple.com/hotspot-detect.html?t="));

        portal.online = true;
        set("smartinternetdetect", false);
        set("titlecheckkeynew", "4");
        // Cleared so that index 0 refers to this check's first request, not the earlier one.
        portal.requests.clear();
        assertTrue(check().connected);
        assertTrue(portal.requests.get(0).startsWith("http://www.msftncsi.com/ncsi.txt"));
    }

    @Test
    public void the204CheckIsConfirmedByThePageTitleWithSmartDetection() throws Exception {
        set("titlecheckkeynew", "1");
        portal.online = true;
        assertTrue(check().connected);
        // Option "1" puts the 204 probe first. With smart detection on (the default), a page-title
        // request follows it as the second request.
        assertTrue(portal.requests.get(0).contains("generate_204"));
        assertTrue(portal.requests.get(1).startsWith("http://captive.apple.com/"));

        portal.online = false;
        // Forces a 204 while the title page is still the login form: the title probe overrules the
        // 204, so the result is "not connected".
        portal.probeStatus = 204;
        WifiLoginUtils.CheckResult corrected = check();
        assertFalse(corrected.connected);
        assertFalse(corrected.hasError);

        set("smartinternetdetect", false);
        // With smart detection off, the forced 204 alone is believed, even though the portal page
        // is unchanged.
        assertTrue(check().connected);
    }

    @Test
    public void aPortalRedirectOnThe204ProbeIsNoInternet() throws Exception {
        set("titlecheckkeynew", "1");
        // Offline and with no forced status, the 204 probe gets a 302 to the portal, which counts
        // as "no internet" rather than an error.
        WifiLoginUtils.CheckResult result = check();
        assertFalse(result.connected);
        assertFalse(result.hasError);
    }

    @Test
    public void turningTheTitleCheckOffDefaultsTo204() {
        // With nothing stored the option is CaptivePortal. Writing the older boolean key as false
        // switches it to Google209.
        assertEquals(InternetCheckOption.CaptivePortal, Prefs.getCheckOption(context));
        set("titlecheckkey", false);
        assertEquals(InternetCheckOption.Google209, Prefs.getCheckOption(context));
    }

    @Test
    public void fromTheMainThreadTheCheckRunsInATaskAndIsWaitedFor() {
        // Robolectric runs tests on the main looper, so this call takes the main-thread path.
        assertTrue(Looper.myLooper() == Looper.getMainLooper());
        portal.online = true;
        assertTrue(WifiLoginUtils.checkInternetOk(context, true));
        portal.online = false;
        assertFalse(WifiLoginUtils.checkInternetOk(context, true));
    }

    @Test
    public void aFailedCheckStopsTheLoginUnlessWifiIsUnstable() throws Exception {
        // Port 1 makes every probe fail to connect, so the check fails. The rule's after() clears
        // the property anyway.
        System.setProperty("http.proxyPort", "1");
        Callable<Integer> receiverCheck = new Callable<Integer>() {
            public Integer call() {
                return MyReceiver.doInternetCheck(context, "\"Cafe\"", 0);
            }
        };
        // The receiver returns -1 when the failed check stops the login. With unstablewifi set,
        // the same failure returns 88 instead.
        assertEquals(-1, (int) inBackground(receiverCheck));
        set("unstablewifi", true);
        assertEquals(88, (int) inBackground(receiverCheck));
    }
}
