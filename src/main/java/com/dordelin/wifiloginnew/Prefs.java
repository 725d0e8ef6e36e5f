/*
 * Settings screen for the login options, plus static getters that the rest of the app uses to read
 * them. Most getters read the default SharedPreferences and return a fixed default when a key is
 * missing. The credential getters instead read stored files through WifiLoginUtils: first the
 * current SSID's entry, then older fallback names. The activity loads the preference XML,
 * registers itself as change and click listener, copies credential edits into those files,
 * refreshes the summaries on resume, and restarts the whole app when the language changes.
 */
package com.dordelin.wifiloginnew;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;

import com.dordelin.wifiloginnew.locale.LocaleHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Prefs extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Found in onCreate; updateSummaries sets its title to include the current SSID and BSSID.
     */
    PreferenceCategory category;
    /**
     * Must be assigned before registerListeners runs, which onCreate ensures by ordering.
     */
    CheckBoxPreference backgroundLoginPref;
    private FirebaseAnalytics analytics;
    private EditTextPreference maxRetryPref;

    //get functions
    public static Boolean isPasswordMasked(Context context) {
        // Each boolean getter returns its stored value or the default given here; most default to
        // true, while unstable WiFi and daily password change default to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("passwordmaskornot", true);
    }

    public static Boolean isSmartInternetDetect(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("smartinternetdetect", true);
    }

    public static Boolean isRestartWifiAfterLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("restartwifiafterlogin", true);
    }

    public static Boolean isIgnoreSslError(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ignoresslerror", true);
    }

    public static Boolean isUnstableWifi(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unstablewifi", false);
    }

    /**
     * Returns true without reading the preference when the SSID, lowercased, contains one of three
     * substrings; for example "McDonalds Free WiFi" becomes "mcdonalds free wifi" and matches.
     * Otherwise it returns the stored flag, which defaults to true.
     */
    public static Boolean shouldCheckTitle(Context context) {


        String ssid = WifiLoginUtils.getSsid(context);
        if (ssid != null && ssid.toLowerCase().contains("mcdonalds")) {
            return true;
        }

        if (ssid != null && ssid.toLowerCase().contains("google starbucks")) {
            return true;
        }

        if (ssid != null && ssid.toLowerCase().contains("attwifi")) {
            return true;
        }

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("titlecheckkey", true);
    }

    /**
     * setDefaults runs first so the XML defaults can be applied; the stored string defaults to
     * "2", which fromCode maps to CaptivePortal.
     */
    public static InternetCheckOption getCheckOption(Context context) {
        setDefaults(context);
        return InternetCheckOption.fromCode(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("titlecheckkeynew", "2")));
    }

    public static Boolean isVaryByApOrMac(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("varybyapormac", true);
    }

    public static Boolean isMobileAgent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mobileagent", true);
    }

    public static Boolean isNotifyOnLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("turnonnoticationwhenlogin", true);
    }

    public static Boolean isNotifyOnSuccess(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("turnonnoticationwhensucessful", true);
    }

    public static Boolean isBackgroundLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("backgroundLogin", true);
    }

    public static Boolean isCleanCookieBeforeLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cleancookiebeforelogin", true);
    }


    /**
     * Lookup order is the SSID-specific file, then "usernamekey--NA", then "username.txt". The
     * last step runs only when the second read returns null, not when it returns an empty string,
     * and a hit there is logged.
     */
    public static String getUsername(Context context) {
        String user = WifiLoginUtils.readObjectFile(context, WifiLoginUtils.appendSsid(WifiLoginUtils.usernameKey, context));
        if (user == null || user.length() == 0) {
            user = WifiLoginUtils.readObjectFile(context, "usernamekey" + "--NA");
            if (user == null) {
                user = WifiLoginUtils.readObjectFile(context, "username.txt");
                if (user != null)
                    WifiLoginUtils.logMessage("xxxx3rd UserName " + user, context);
            }
        }

        return user;
    }


    /**
     * Same three-step lookup as getUsername, ending with "password.txt", without logging.
     */
    public static String getPassword(Context context) {
        String pwd = WifiLoginUtils.readObjectFile(context, WifiLoginUtils.appendSsid(WifiLoginUtils.passwordKey, context));
        if (pwd == null || pwd.length() == 0) {
            pwd = WifiLoginUtils.readObjectFile(context, "passwordkey" + "--NA");
            if (pwd == null)
                pwd = WifiLoginUtils.readObjectFile(context, "password.txt");
        }

        return pwd;
    }

    /**
     * Only two steps: the SSID-specific file, then the shared "--NA" file.
     */
    public static String getForthLine(Context context) {
        String forthline = WifiLoginUtils.readObjectFile(context, WifiLoginUtils.appendSsid(WifiLoginUtils.fourthLineKey, context));
        if (forthline == null || forthline.length() == 0)
            forthline = WifiLoginUtils.readObjectFile(context, "forthline" + "--NA");
        return forthline;
    }

    public static String getThirdLine(Context context) {
        String thirdline = WifiLoginUtils.readObjectFile(context, WifiLoginUtils.appendSsid(WifiLoginUtils.thirdLineKey, context));
        if (thirdline == null || thirdline.length() == 0)
            thirdline = WifiLoginUtils.readObjectFile(context, "thirdline" + "--NA");

        return thirdline;
    }

    public static Boolean isDailyPasswordChangeEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EnableDailyPasswordChange", false);
    }

    public static String getLoginUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("loginurl", "");
    }

    /**
     * A missing or unparseable value, such as "abc", yields 3.
     */
    public static int getMaxRetry(Context context) {
        try {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("maxretry", "3"));
        } catch (Exception ex) {
            return 3;
        }
    }

    /**
     * The key is read as spelled, "retryinvental"; unparseable values fall back to 15.
     */
    public static int getRetryInterval(Context context) {
        try {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("retryinvental", "15"));
        } catch (Exception ex) {
            return 15;
        }
    }

    /**
     * Default values from the XML are applied only when shouldCheckTitle is false; passing false
     * means Android skips this once defaults have been applied before.
     */
    private static void setDefaults(Context context) {
        Boolean shouldCheck = shouldCheckTitle(context);
        if (!shouldCheck) {
            PreferenceManager.setDefaultValues(context, R.xml.usernamepasswordprefdefault, false);
        }
    }

    /**
     * Wraps the base context so the activity's resources follow the language chosen through
     * LocaleHelper.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    /**
     * Shows each stored value as its preference summary; the defaults here are placeholder text
     * shown when nothing is stored. The header title joins SSID and BSSID with "--".
     */
    @SuppressWarnings("deprecation")
    void updateSummaries() {
        EditTextPreference usernamePref = (EditTextPreference) getPreferenceManager().findPreference("usernamekey");
        usernamePref.setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString("usernamekey", "username"));
        EditTextPreference passwordPref = (EditTextPreference) getPreferenceManager().findPreference("passwordkey");
        String password = PreferenceManager.getDefaultSharedPreferences(this).getString("passwordkey", "password");
        // replaceAll(".", "*") swaps each character for an asterisk, so "abc12" is shown as
        // "*****".
        passwordPref.setSummary(isPasswordMasked(this) ? password.replaceAll(".", "*") : password);
        EditTextPreference thirdLinePref = (EditTextPreference) getPreferenceManager().findPreference("thirdline");
        thirdLinePref.setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString("thirdline", "thirdline"));
        EditTextPreference forthLinePref = (EditTextPreference) getPreferenceManager().findPreference("forthline");
        forthLinePref.setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString("forthline", "forthline"));

        String title = String.format(this.getResources().getString(R.string.setupwifiusernamepassword), WifiLoginUtils.getSsid(this) + "--" + WifiLoginUtils.getBssid(this));
        category.setTitle(title);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference XML must be loaded before any findPreference call below, or those lookups
        // find nothing.
        addPreferencesFromResource(R.xml.usernamepasswordpreference);
        category = (PreferenceCategory) findPreference("setupwifi");
        backgroundLoginPref = (CheckBoxPreference) findPreference("backgroundLogin");
        registerListeners();

        analytics = FirebaseAnalytics.getInstance(this);
        maxRetryPref = (EditTextPreference) findPreference("maxretry");
        maxRetryPref.setOnPreferenceChangeListener(this);
        // The digits-only key listener with no sign or decimal keeps typed retry counts to plain
        // whole numbers, which getMaxRetry parses.
        maxRetryPref.getEditText().setKeyListener(DigitsKeyListener.getInstance(false, false));

        ListPreference languagePref = (ListPreference) findPreference("currentlanguage");
        // A language change stores the new language, logs it, starts HelloGuestActivity in a fresh
        // task and ends the process, so every screen is rebuilt with the new locale.
        languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String lang = newValue.toString();
                LocaleHelper.setLanguage(getApplicationContext(), lang);
                WifiLoginUtils.logEventWithLabel(analytics, "Pref", "Language_" + lang);
                Intent intent = new Intent(getApplicationContext(), HelloGuestActivity.class);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                System.exit(0);
                return true;
            }
        });

    }

    /**
     * Copies credential edits into the files the static getters read, and always returns true so
     * the new value is also kept in SharedPreferences. The retry count and background login
     * preferences use this listener too, but their keys match no branch, so they are simply
     * accepted.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equalsIgnoreCase("usernamekey")) {
            if (newValue != null) {
                // The user name is trimmed and written to "username.txt", the last fallback in
                // getUsername, only when something is left after trimming.
                String username = newValue.toString().trim();
                if (username.length() > 0)
                    WifiLoginUtils.writeObjectFile(this, username, "username.txt");
            }
            preference.setSummary(newValue.toString());
        }

        if (preference.getKey().equalsIgnoreCase("passwordkey")) {
            if (newValue != null) {
                String password = newValue.toString().trim();
                if (password.length() > 0) {
                    // A non-blank password also records the update time through saveLastUpdate.
                    WifiLoginUtils.writeObjectFile(this, password, "password.txt");
                    WifiLoginUtils.saveLastUpdate(this);
                }
            }
            preference.setSummary(isPasswordMasked(this) ? newValue.toString().replaceAll(".", "*") : newValue.toString());
        }

        if (preference.getKey().equalsIgnoreCase(WifiLoginUtils.thirdLineKey) || preference.getKey().equalsIgnoreCase(WifiLoginUtils.fourthLineKey)) {
            // The extra lines are written to the preference key plus "--NA", even when blank after
            // trimming.
            if (newValue != null)
                WifiLoginUtils.writeObjectFile(this, newValue.toString().trim(), preference.getKey() + "--NA");
            preference.setSummary(newValue.toString());
        }

        return true;
    }

    /**
     * Feedback opens an email chooser and reports the click as handled. The store link opens the
     * app's market page but still returns false, as do all other keys.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equalsIgnoreCase("preferkeysendfeedback")) {
            WifiLoginUtils.logEventWithLabel(analytics, "Pref", "SendFeedback");
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.sendfeedbacksubject) + " Ver:" + WifiLoginUtils.getAppVersionName(this));
            emailIntent.putExtra(Intent.EXTRA_TEXT, this.getResources().getString(R.string.sendfeedbackbody));
            startActivity(Intent.createChooser(emailIntent, this.getResources().getString(R.string.preferkeysendfeedback)));
            return true;
        }

        preference.getKey().equalsIgnoreCase("loadfromdropbox");

        if (preference.getKey().equalsIgnoreCase("preferkeyplaystore")) {
            WifiLoginUtils.logEventWithLabel(analytics, "Pref", "Click_Store_From_Settings_GooglePlay_Prod");
            Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
            startActivity(rateAppIntent);
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any error while refreshing summaries, such as a missing preference, is caught so the
        // screen still resumes.
        try {
            updateSummaries();
        } catch (Throwable t) {
        }

    }

    /**
     * Lookups and registrations run in order inside one catch, so a failure at any step leaves the
     * listeners after it unregistered.
     */
    void registerListeners() {
        try {
            EditTextPreference usernamePref = (EditTextPreference) getPreferenceManager().findPreference("usernamekey");
            EditTextPreference passwordPref = (EditTextPreference) getPreferenceManager().findPreference("passwordkey");
            EditTextPreference thirdlinePref = (EditTextPreference) getPreferenceManager().findPreference("thirdline");
            EditTextPreference forthlinePref = (EditTextPreference) getPreferenceManager().findPreference("forthline");

            usernamePref.setOnPreferenceChangeListener(this);
            thirdlinePref.setOnPreferenceChangeListener(this);
            forthlinePref.setOnPreferenceChangeListener(this);
            passwordPref.setOnPreferenceChangeListener(this);
            backgroundLoginPref.setOnPreferenceChangeListener(this);
            findPreference("preferkeysendfeedback").setOnPreferenceClickListener(this);
            findPreference("preferkeyplaystore").setOnPreferenceClickListener(this);
        } catch (Throwable t) {
        }

    }
}
