/*
 * Drives the Prefs settings screen and checks that what it stores is what the rest of the app
 * reads. Each test builds a fresh Prefs activity, and the Portal rule provides WiFi "Cafe". Tests
 * call preference listeners directly, as the screen would, then check the static Prefs getters,
 * the summaries shown and what LoginWebView fills into a page. Other tests cover daily passwords,
 * the retry limit, the feedback and store entries and the language switch, which ends the process.
 */
package com.dordelin.wifiloginnew;

import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.dordelin.wifiloginnew.locale.LocaleHelper;
import com.dordelin.wifiloginnew.test.LoginWebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    /**
     * Supplies the connected network whose SSID and BSSID appear in the screen title.
     */
    @Rule
    public Portal portal = new Portal();
    Context context;
    Prefs prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the preference screen is inflated before
        // findPreference.
        prefs = Robolectric.buildActivity(Prefs.class).setup().get();
    }

    /**
     * Joins every getter into one string, so comparing two readings shows if any single setting
     * changed.
     */
    String readSettings() {
        return "" + Prefs.isPasswordMasked(context) + Prefs.isSmartInternetDetect(context) + Prefs.isRestartWifiAfterLogin(context)
                + Prefs.isIgnoreSslError(context) + Prefs.isUnstableWifi(context) + Prefs.shouldCheckTitle(context)
                + Prefs.getCheckOption(context) + Prefs.isVaryByApOrMac(context) + Prefs.isMobileAgent(context)
                + Prefs.isNotifyOnLogin(context) + Prefs.isNotifyOnSuccess(context) + Prefs.isBackgroundLogin(context)
                + Prefs.isCleanCookieBeforeLogin(context) + Prefs.isDailyPasswordChangeEnabled(context)
                + Prefs.getLoginUrl(context) + Prefs.getMaxRetry(context) + Prefs.getRetryInterval(context);
    }

    @Test
    public void theScreenHoldsEveryKeyTheAppReadsWithTheSameDefaults() {
        String[] keys = {"setupwifi", "usernamekey", "passwordkey", "thirdline", "forthline", "backgroundLogin",
                "turnonnoticationwhensucessful", "turnonnoticationwhenlogin", "passwordmaskornot", "smartinternetdetect",
                "restartwifiafterlogin", "ignoresslerror", "unstablewifi", "titlecheckkey", "titlecheckkeynew",
                "varybyapormac", "mobileagent", "cleancookiebeforelogin", "EnableDailyPasswordChange", "loginurl",
                "maxretry", "retryinvental", "currentlanguage", "preferkeysendfeedback", "preferkeyplaystore"};
        for (String key : keys) {
            // The key is the assertion message, so a failure names the missing entry.
            assertNotNull(key, prefs.findPreference(key));
        }
        String beforeDefaults = readSettings();
        // readAgain=true forces the XML defaults to be written. If any differs from the default a
        // getter uses, the string changes.
        PreferenceManager.setDefaultValues(context, R.xml.usernamepasswordpreference, true);
        assertEquals(beforeDefaults, readSettings());
        // The title quotes the SSID as the platform reports it and appends the BSSID.
        assertEquals("Login for \"Cafe\"--00:11:22:33:44:55", prefs.findPreference("setupwifi").getTitle().toString());
    }

    @Test
    public void credentialsFromSettingsAreTheOnesTheLoginFillsIn() {
        // The username carries a trailing space to show trimming.
        for (String[] entry : new String[][]{{"usernamekey", "alice "}, {"passwordkey", "pw1"}, {"thirdline", "Room 99"}, {"forthline", "Gate B"}}) {
            Preference preference = prefs.findPreference(entry[0]);
            preference.getOnPreferenceChangeListener().onPreferenceChange(preference, entry[1]);
        }
        // The getter trims the username to "alice", but its summary keeps the raw "alice ".
        assertEquals("alice", Prefs.getUsername(context));
        assertEquals("pw1", Prefs.getPassword(context));
        assertEquals("alice ", prefs.findPreference("usernamekey").getSummary().toString());
        assertEquals("Gate B", prefs.findPreference("forthline").getSummary().toString());
        LoginWebView login = new LoginWebView(context);
        // When a page finishes loading, the login view loads a javascript: URL that fills the
        // inputs. Its text shows which values were used.
        shadowOf(login).getWebViewClient().onPageFinished(login, "http://portal.example/lines");
        assertTrue(shadowOf(login).getLastLoadedUrl().contains("inputs[i].value = 'Room 99'"));
        assertTrue(shadowOf(login).getLastLoadedUrl().contains("inputs[i].value = 'Gate B'"));
        // A third line saved for network "Cafe" replaces the global one, while the fourth line
        // still comes from the global setting.
        SavedSettingListActivity.SettingStore.writeField(WifiLoginUtils.thirdLineKey, "Cafe", "Room 1", context);
        shadowOf(login).getWebViewClient().onPageFinished(login, "http://portal.example/lines");
        assertTrue(shadowOf(login).getLastLoadedUrl().contains("inputs[i].value = 'Room 1'"));
        assertTrue(shadowOf(login).getLastLoadedUrl().contains("inputs[i].value = 'Gate B'"));

        Preference password = prefs.findPreference("passwordkey");
        // Masked summaries use one star per character: "pw1" gives "***" and "secret" gives six
        // stars.
        assertEquals("***", password.getSummary().toString());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("passwordkey", "secret").commit();
        // A newly built screen builds its summary from the stored value.
        assertEquals("******", Robolectric.buildActivity(Prefs.class).setup().get().findPreference("passwordkey").getSummary().toString());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("passwordmaskornot", false).commit();
        password.getOnPreferenceChangeListener().onPreferenceChange(password, "pw2");
        // With masking off, the listener shows the new value in plain text. A freshly built screen
        // still shows the stored "secret", now unmasked.
        assertEquals("pw2", password.getSummary().toString());
        assertEquals("secret", Robolectric.buildActivity(Prefs.class).setup().get().findPreference("passwordkey").getSummary().toString());
    }

    @Test
    public void withDailyPasswordsTheLoginWaitsForTodaysPassword() throws Exception {
        // A last update at the epoch makes the stored password older than today.
        WifiLoginUtils.writeObjectFile(context, new java.util.Date(0), "lastupdate.txt");
        WifiLoginUtils.loadLastUpdate(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EnableDailyPasswordChange", true).commit();
        LoginWebView login = new LoginWebView(context);
        // Serves as a marker: if onPageFinished loads nothing, the last URL stays about:blank.
        login.loadUrl("about:blank");
        shadowOf(login).getWebViewClient().onPageFinished(login, "http://portal.example/");
        assertEquals("about:blank", shadowOf(login).getLastLoadedUrl());

        Preference password = prefs.findPreference("passwordkey");
        // Entering a password through the screen makes it today's password, so the fill goes
        // ahead.
        password.getOnPreferenceChangeListener().onPreferenceChange(password, "today");
        shadowOf(login).getWebViewClient().onPageFinished(login, "http://portal.example/");
        assertTrue(shadowOf(login).getLastLoadedUrl().contains("inputs[i].value = 'today'"));
    }

    @Test
    public void aPortalPageThatKeepsComingBackIsGivenUpAfterMaxRetryTimes() throws Exception {
        // With a limit of 2, the same page gets javascript on passes 0 and 1 but not on pass 2.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("maxretry", "2").commit();
        LoginWebView login = new LoginWebView(context);
        for (int i = 0; i < 3; i++) {
            // Reset on each pass so that only a new fill can change the last URL.
            login.loadUrl("about:blank");
            shadowOf(login).getWebViewClient().onPageFinished(login, "http://portal.example/again");
            assertEquals(i < 2, shadowOf(login).getLastLoadedUrl().startsWith("javascript:"));
        }
    }

    @Test
    public void feedbackAndStoreEntriesOpenTheirPages() {
        Preference feedback = prefs.findPreference("preferkeysendfeedback");
        // Returns true to mark the click handled. The started intent is a chooser wrapping the
        // send intent.
        assertTrue(feedback.getOnPreferenceClickListener().onPreferenceClick(feedback));
        Intent chooser = shadowOf(prefs).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        Preference store = prefs.findPreference("preferkeyplaystore");
        store.getOnPreferenceClickListener().onPreferenceClick(store);
        assertEquals("market://details?id=com.dordelin.wifiloginnew", shadowOf(prefs).getNextStartedActivity().getDataString());
    }

    @Test
    public void choosingALanguageRestartsTheAppInThatLanguage() {
        ListPreference language = (ListPreference) prefs.findPreference("currentlanguage");
        SecurityManager before = System.getSecurityManager();
        // Turns System.exit into an exception so the test JVM survives. The empty checkPermission
        // lets the old manager be put back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        boolean exited = false;
        try {
            language.getOnPreferenceChangeListener().onPreferenceChange(language, "fr");
        } catch (SecurityException ex) {
            exited = true;
        } finally {
            // Restored in finally, so later tests run under the original manager even if the
            // listener throws something else.
            System.setSecurityManager(before);
        }
        assertTrue(exited);
        Intent restart = shadowOf(prefs).getNextStartedActivity();
        assertEquals(HelloGuestActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task, so the main screen starts fresh.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Prefs again = Robolectric.buildActivity(Prefs.class).setup().get();
        // Activities created now use French, while the application context's configuration is
        // unchanged.
        assertEquals("fr", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertFalse("fr".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage()));
        HelloGuestActivity shown = Robolectric.buildActivity(HelloGuestActivity.class, restart).setup().get();
        // The main screen started from the restart intent renders its page in French.
        assertTrue(shadowOf(shown.webView).getLastLoadDataWithBaseURL().data.contains("Connexion automatique activée : "));
        // Switching back to English changes what the next build shows.
        LocaleHelper.setLanguage(context, "en");
        shown = Robolectric.buildActivity(HelloGuestActivity.class, restart).setup().get();
        assertTrue(shadowOf(shown.webView).getLastLoadDataWithBaseURL().data.contains("Auto login enabled: "));
    }
}
