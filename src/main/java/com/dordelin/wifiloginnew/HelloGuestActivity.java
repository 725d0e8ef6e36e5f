/*
 * Hosts a WebView that shows a generated status page for the current WiFi and, on request, records
 * a login script while the user works through the WiFi's login page. Page scripts call back
 * through PageBridge, exposed as window.d. Recording calls append statements to the WiFi's stored
 * script on the UI thread, and yougotinternet ends recording and restores the status page. The
 * recording flag is the state these paths share: the Record menu item sets it, it makes each
 * finished page get the recorder script, and it keeps onResume from replacing the page. The
 * options menu toggles the per-WiFi exclude and block modes and refreshes its titles from them.
 */
package com.dordelin.wifiloginnew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dordelin.wifiloginnew.locale.LocaleHelper;
import com.dordelin.wifiloginnew.test.LoginWebView;
import com.dordelin.wifiloginnew.test.MyUpdateService;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The launcher screen: the status page of the current WiFi, the per-WiFi modes and the login
 * script recorder. Page scripts reach it as window.d.
 */
public class HelloGuestActivity extends Activity {
    /**
     * Item IDs of the options menu. onCreateOptionsMenu adds them in this order,
     * onOptionsItemSelected switches on them, and the tests look items up by them.
     */
    static final int MENU_SETTINGS = 1;
    static final int MENU_SAVED = 2;
    static final int MENU_EXCLUDE = 3;
    static final int MENU_MODE = 4;
    static final int MENU_RECORD = 5;
    static final int MENU_RATE = 6;

    WebView webView;
    /**
     * True from the Record menu item until the page calls yougotinternet. While it is set,
     * onResume leaves the loaded page alone and every finished page gets the recorder script.
     */
    boolean recording = false;
    private FirebaseAnalytics analytics;

    /**
     * Wraps the base context before the activity uses it, so the language stored by LocaleHelper
     * applies to every string this screen loads. With no stored language, the context is used
     * unchanged.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = WifiLoginUtils.getAnalytics(this);
        webView = new WebView(this);
        // Scripts must run both for the status page's window.d calls and for the recorder script
        // injected while recording.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PageBridge(), "d");
        // The recorder is loaded again after every finished page, because a new page drops the
        // previous page's script. A login that spans several pages is therefore recorded on each
        // of them.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (recording) {
                    view.loadUrl(WifiLoginUtils.getRecorderScript(HelloGuestActivity.this));
                }
            }
        });
        setContentView(webView);

        WifiLoginUtils.scheduleJob(this);
        startService(new Intent(this, MyUpdateService.class));
        WifiLoginUtils.showRateDialog(this);
        WifiLoginUtils.showUpdateDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while recording, so coming back from another screen does not replace the login
        // page being recorded.
        if (!recording) {
            showStatus();
        }
    }

    /**
     * The WiFi name is HTML-escaped before it goes into the title, so a name such as <b>Cafe</b>
     * shows as text. A null base URL loads the data as about:blank.
     */
    void showStatus() {
        String ssid = WifiLoginUtils.getSsid(this);
        String page = WifiLoginUtils.buildStatusPage(this, WifiLoginUtils.getStatusTitle(this, Html.escapeHtml(ssid)).toString());
        webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, 0, R.string.setting);
        menu.add(Menu.NONE, MENU_SAVED, 1, R.string.savedsettings);
        // Blank titles: onPrepareOptionsMenu fills this item and the next from the current WiFi
        // each time the menu is prepared.
        menu.add(Menu.NONE, MENU_EXCLUDE, 2, "");
        menu.add(Menu.NONE, MENU_MODE, 3, "");
        menu.add(Menu.NONE, MENU_RECORD, 4, R.string.recordscript);
        menu.add(Menu.NONE, MENU_RATE, 5, R.string.reviewit);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String ssid = WifiLoginUtils.getSsid(this);
        // The menu title takes the raw name, since menu titles are shown as plain text rather than
        // HTML.
        menu.findItem(MENU_EXCLUDE).setTitle(WifiLoginUtils.getStatusTitle(this, ssid));
        menu.findItem(MENU_MODE).setTitle(WifiLoginUtils.getModeTitle(this, ssid));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String ssid = WifiLoginUtils.getSsid(this);
        switch (item.getItemId()) {
            case MENU_SETTINGS:
                WifiLoginUtils.logMenuEvent(analytics, "Settings");
                startActivity(new Intent(this, Prefs.class));
                return true;
            case MENU_SAVED:
                WifiLoginUtils.logMenuEvent(analytics, "SavedSettings");
                startActivity(new Intent(this, SavedSettingListActivity.class));
                return true;
            case MENU_EXCLUDE:
                WifiLoginUtils.logMenuEvent(analytics, "ExcludeMode");
                // Toggles the mode for the current WiFi, then rebuilds the status page and asks
                // for the menu to be prepared again, so both show the new state.
                WifiLoginUtils.toggleExcludeMode(this, ssid);
                showStatus();
                invalidateOptionsMenu();
                return true;
            case MENU_MODE:
                WifiLoginUtils.logMenuEvent(analytics, "BlockMode");
                // Only the menu is refreshed here; the status page keeps its content until it is
                // next built.
                WifiLoginUtils.toggleBlockMode(this, ssid);
                invalidateOptionsMenu();
                return true;
            case MENU_RECORD:
                WifiLoginUtils.logMenuEvent(analytics, "Record");
                // Set before the login page loads, so the onPageFinished of that first page
                // already injects the recorder.
                recording = true;
                webView.loadUrl(LoginWebView.getLoginPageUrl(this));
                return true;
            case MENU_RATE:
                WifiLoginUtils.logMenuEvent(analytics, "Rate");
                WifiLoginUtils.openStoreListing(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds one statement to the current WiFi's recording.
     */
    void addRecord(final String statement) {
        // Bridge methods are called off the UI thread, so the append is posted there. Reading the
        // stored text and saving text plus statement in one run keeps calls in order. For example,
        // the statements A; and then B; leave A;B;, with no separator.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WifiLoginUtils.saveRecord(HelloGuestActivity.this, WifiLoginUtils.getRecordedText(HelloGuestActivity.this) + statement);
                WifiLoginUtils.logMessage("Recorded " + statement, HelloGuestActivity.this);
            }
        });
    }

    /**
     * Posted to the UI thread like addRecord, since bridge calls reach it.
     */
    void openLink(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WifiLoginUtils.openUrl(HelloGuestActivity.this, url);
            }
        });
    }

    public class PageBridge {
        @JavascriptInterface
        public void record(String type, String att, String value) {
            // Builds a click on the first element matching the tag and attribute value. For
            // example, record("INPUT", "name", "accept") appends
            // document.querySelector('INPUT[name="accept"]').click();
            addRecord("document.querySelector('" + type + "[" + att + "=\"" + value + "\"]').click();");
        }

        /**
         * Appends the statement exactly as sent.
         */
        @JavascriptInterface
        public void recordjquery(String statement) {
            addRecord(statement);
        }

        /**
         * Same as recordjquery: the code is appended unchanged.
         */
        @JavascriptInterface
        public void recorddirectly(String code) {
            addRecord(code);
        }

        @JavascriptInterface
        public void yougotinternet() {
            // Ending the recording and rebuilding the status page both touch the WebView, so they
            // run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recording = false;
                    showStatus();
                }
            });
        }

        @JavascriptInterface
        public void goto601() {
            // Opens a fixed help page through openLink.
            openLink("https://links.example/fix");
        }

        @JavascriptInterface
        public void gotopermission() {
            openLink("https://links.example/permission");
        }

        @JavascriptInterface
        public void userguide() {
            openLink("https://links.example/userguide");
        }

        @JavascriptInterface
        public void requestBatteryOpt() {
            WifiLoginUtils.requestBatteryExemption(HelloGuestActivity.this);
        }

        @JavascriptInterface
        public void SendfeedbackGood() {
            WifiLoginUtils.openStoreListing(HelloGuestActivity.this);
        }

        @JavascriptInterface
        public void Sendfeedbackbad(String html) {
            // Builds a send intent to the feedback address, with the app version appended to the
            // subject and the page's HTML as the body text.
            Intent email = new Intent(Intent.ACTION_SEND).setType("plain/text")
                    .putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"})
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sendfeedbacksubject) + " Ver:" + WifiLoginUtils.getAppVersionName(HelloGuestActivity.this))
                    .putExtra(Intent.EXTRA_TEXT, html);
            // Wrapped in a chooser so the user picks the mail app.
            startActivity(Intent.createChooser(email, getString(R.string.preferkeysendfeedback)));
        }
    }
}
