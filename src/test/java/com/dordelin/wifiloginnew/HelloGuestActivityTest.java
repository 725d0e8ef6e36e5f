/*
 * Robolectric tests that drive HelloGuestActivity through its status page, options menu, recording
 * flow and page bridge. Each test gets a freshly set-up activity, and page() reads the last HTML
 * loaded into its WebView. The assertions expect the current WiFi to be named Cafe at the start,
 * and the Portal rule's connectWifi changes that name. Some checks go past the activity into
 * WifiLoginUtils and LoginWebView, following a recorded script from the bridge into storage and on
 * into the manual-mode replay.
 */
package com.dordelin.wifiloginnew;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dordelin.wifiloginnew.test.LoginWebView;
import com.dordelin.wifiloginnew.test.MyUpdateService;
import com.dordelin.wifiloginnew.vnext.foregroundService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelloGuestActivityTest {
    Context context;
    @Rule
    public Portal portal = new Portal();
    HelloGuestActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(HelloGuestActivity.class).setup().get();
    }

    String page() {
        // Only loadDataWithBaseURL calls count; a page loaded with loadUrl, such as the login
        // page, does not change this value.
        return shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void startShowsTheStatusPageAndSetsTheAppGoing() {
        assertTrue(page().contains("Auto login enabled: \"Cafe\""));
        assertTrue(page().contains("WiFi name: \"Cafe\""));
        Set<String> started = new HashSet<>();
        Intent service;
        // Drains every service started on the application, because the order of the start calls is
        // not checked.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(foregroundService.class.getName()));
        assertTrue(started.contains(MyUpdateService.class.getName()));

        // A name containing markup must reach the page escaped in both places it appears.
        Portal.connectWifi(context, "<b>Cafe</b>");
        activity.showStatus();
        assertTrue(page().contains("Auto login enabled: \"&lt;b&gt;Cafe&lt;/b&gt;\""));
        assertTrue(page().contains("WiFi name: \"&lt;b&gt;Cafe&lt;/b&gt;\""));
    }

    @Test
    public void menuTogglesTheWifiModesAndItsTitlesFollow() {
        // RoboMenu stands in for the framework menu, so the menu callbacks are called by hand.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Automatic mode: \"Cafe\"", menu.findItem(HelloGuestActivity.MENU_MODE).getTitle().toString());

        activity.onOptionsItemSelected(menu.findItem(HelloGuestActivity.MENU_EXCLUDE));
        assertTrue(WifiLoginUtils.isSsidExcluded(context));
        assertTrue(page().contains("Auto login disabled: \"Cafe\""));
        activity.onOptionsItemSelected(menu.findItem(HelloGuestActivity.MENU_MODE));
        assertTrue(WifiLoginUtils.isSsidDisabled(context));
        // Titles are read again only when the menu is prepared, so it is prepared again before
        // they are checked.
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Auto login disabled: \"Cafe\"", menu.findItem(HelloGuestActivity.MENU_EXCLUDE).getTitle().toString());
        assertEquals("Manual mode: \"Cafe\"", menu.findItem(HelloGuestActivity.MENU_MODE).getTitle().toString());

        ShadowActivity screen = shadowOf(activity);
        activity.onOptionsItemSelected(menu.findItem(HelloGuestActivity.MENU_SETTINGS));
        assertEquals(Prefs.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(HelloGuestActivity.MENU_SAVED));
        assertEquals(SavedSettingListActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(HelloGuestActivity.MENU_RATE));
        // Rating opens the store listing as an intent whose data is the listing's URL.
        assertEquals("http://links.example/store", screen.getNextStartedActivity().getDataString());
    }

    @Test
    public void aRecordedClickIsSavedForTheWifiAndReplayedInManualMode() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(HelloGuestActivity.MENU_RECORD));
        WebView web = activity.webView;
        // Recording loads the login page with loadUrl, so the last loaded URL is that page.
        String loginPage = shadowOf(web).getLastLoadedUrl();
        assertTrue(loginPage.startsWith("http://captive.apple.com/hotspot-detect.html"));
        // Finishing the page while recording loads the recorder script as a URL, and that script
        // contains the call back into window.d.record.
        shadowOf(web).getWebViewClient().onPageFinished(web, loginPage);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("window.d.record(type, att, value)"));

        // The same bridge object the page itself would call.
        HelloGuestActivity.PageBridge bridge = (HelloGuestActivity.PageBridge) shadowOf(web).getJavascriptInterface("d");
        bridge.record("INPUT", "name", "accept");
        bridge.recordjquery("document.forms[0].submit();");
        // Statements are joined with no separator: the built click, then the submit exactly as
        // sent.
        String recording = "document.querySelector('INPUT[name=\"accept\"]').click();document.forms[0].submit();";
        assertEquals(recording, WifiLoginUtils.getRecordedText(context));

        // Manual mode for this WiFi makes a new LoginWebView load the recorded script when its
        // page finishes, and the replay must not contain the text guest access.
        WifiLoginUtils.toggleBlockMode(context, WifiLoginUtils.getSsid(context));
        LoginWebView login = new LoginWebView(context);
        shadowOf(login).getWebViewClient().onPageFinished(login, loginPage);
        String replay = shadowOf(login).getLastLoadedUrl();
        assertTrue(replay.contains(recording));
        assertFalse(replay.contains("guest access"));

        // Reporting internet ends recording and brings the status page back.
        bridge.yougotinternet();
        assertTrue(page().contains("WiFi name: \"Cafe\""));
    }

    @Test
    public void everyLinkOfTheStatusPageAndRecorderReachesItsMethod() throws Exception {
        Set<String> methods = new HashSet<>();
        // Collects the names page scripts can call. The regex then finds every window.d call in
        // the status page and recorder script and fails on any name the bridge lacks, such as a
        // renamed method.
        for (java.lang.reflect.Method m : HelloGuestActivity.PageBridge.class.getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) {
                methods.add(m.getName());
            }
        }
        Matcher call = Pattern.compile("window\\.d\\.(\\w+)\\(").matcher(page() + WifiLoginUtils.getRecorderScript(context));
        while (call.find()) {
            assertTrue(call.group(1), methods.contains(call.group(1)));
        }

        // A new bridge on the same activity. Each call below starts an activity, and the started
        // activities are checked in the order the calls are made.
        HelloGuestActivity.PageBridge bridge = activity.new PageBridge();
        ShadowActivity screen = shadowOf(activity);
        bridge.goto601();
        assertEquals("https://links.example/fix", screen.getNextStartedActivity().getDataString());
        bridge.gotopermission();
        assertEquals("https://links.example/permission", screen.getNextStartedActivity().getDataString());
        bridge.userguide();
        assertEquals("https://links.example/userguide", screen.getNextStartedActivity().getDataString());
        bridge.SendfeedbackGood();
        assertEquals("http://links.example/store", screen.getNextStartedActivity().getDataString());
        bridge.requestBatteryOpt();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, screen.getNextStartedActivity().getAction());
        // The mail goes through a chooser, so the mail intent sits inside the chooser's
        // EXTRA_INTENT.
        bridge.Sendfeedbackbad("<li>No luck</li>");
        Intent mail = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("<li>No luck</li>", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
