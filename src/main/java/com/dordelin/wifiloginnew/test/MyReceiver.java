/*
 * Listens for connectivity, wifi network-state, wifi-state and supplicant-state broadcasts and
 * decides from them whether wifi has just connected. If it has, it starts MyReceiverIntentService
 * with the SSID and the broadcast's flags. That service later calls doInternetCheck on a worker
 * thread, and the code returned tells it whether to open the login web view. Two static fields are
 * shared by all receiver instances and calls: wifiConnected is reset on each onReceive and set by
 * whichever action branch matches, and lastCheckTime limits service starts to one per 5 seconds.
 */
package com.dordelin.wifiloginnew.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.dordelin.wifiloginnew.Prefs;
import com.dordelin.wifiloginnew.R;
import com.dordelin.wifiloginnew.WifiLoginUtils;
import com.dordelin.wifiloginnew.tracking.AnalyticsApplication;

public class MyReceiver extends BroadcastReceiver {
    /**
     * Being static, this is shared by every receiver instance. onReceive sets it to false first
     * and then lets the branch for the intent's action decide it.
     */
    static boolean wifiConnected = false;
    /**
     * Wall-clock time of the last service start. doInternetCheck resets it to 0 on a check error,
     * so the next broadcast is not throttled.
     */
    static long lastCheckTime = 0L;

    /**
     * Returns 0 when internet is good, -1 when the check errored and unstable wifi is off, 1 when
     * the license check fails, 88 when the caller should start a login, and 3 when the license or
     * notify step throws.
     */
    public static int doInternetCheck(Context context, String ssid, int intentFLAGS) {
        int retCode = 0;//0=normal,1 not licensed, 88 login, -1 check error, 3 exception
        long timeout = 5L;
        // Broadcasts sent with FLAG_RECEIVER_FOREGROUND get a timeout of 5 and all others get 13,
        // in whatever unit checkInternetByState takes.
        if ((Intent.FLAG_RECEIVER_FOREGROUND & intentFLAGS) != 0) {

            WifiLoginUtils.logMessage("DoInternetCheck Foreground", context);
            timeout = 5L;
        } else {
            WifiLoginUtils.logMessage("DoInternetCheck Background", context);
            timeout = 13L;
        }

        // The connected field picks the branch. hasError and message matter only when connected is
        // false.
        WifiLoginUtils.CheckResult checkRet = WifiLoginUtils.checkInternetByState(context, true, timeout);
        if (checkRet.connected) {
            //Internet GOOD
            if (WifiLoginUtils.isRecentTimestamp(context, 5, "LASTLOGIN.txt")) {
                // This branch runs when isRecentTimestamp, called with 5, reports the
                // LASTLOGIN.txt stamp as recent. Otherwise good internet only logs an analytics
                // event and returns 0.
                WifiLoginUtils.logMessage("Yay! No need to login,Internet is good.....Send Notification...", context);
                WifiLoginUtils.logMessage("StartProvisionAction MyReceiver", context);

                WifiLoginUtils.restartWifiIfNeeded(context);

                if (Prefs.isNotifyOnSuccess(context)) {
                    WifiLoginUtils.sendLoginNotification(context, context.getString(R.string.wifiloginfinished) + ssid);
                    // Analytics is best effort: the cast fails if the application is not an
                    // AnalyticsApplication, and any throwable is swallowed, so it never changes
                    // retCode.
                    try {
                        AnalyticsApplication app = (AnalyticsApplication) context.getApplicationContext();
                        WifiLoginUtils.logEventWithLabel(app.getTracker(), "Login_BG_FINISHED", ssid);
                    } catch (Throwable e) {

                    }
                }
            } else {
                try {
                    AnalyticsApplication app = (AnalyticsApplication) context.getApplicationContext();
                    WifiLoginUtils.logEventWithLabel(app.getTracker(), "Login_BG_Internet_GOOD_NOTRequired", ssid);
                } catch (Throwable e) {

                }
                WifiLoginUtils.logMessage("........Internet Good,take a break!........", context);
            }
        } else {
            //Internet Bad

            if (checkRet.hasError) {
                // With unstable wifi on, a check error is treated like a plain failed check and
                // the login path continues. Otherwise the method returns -1 at once.
                if (Prefs.isUnstableWifi(context)) {
                    WifiLoginUtils.logMessage("Internet is Ok False, but got exception. Unstable WiFI is ON, keep going, Error: " + checkRet.message, context);
                } else {
                    WifiLoginUtils.logMessage("Internet is Ok False, but got exception, so exit, Exception: " + checkRet.message, context);
                    retCode = -1;
                    // Clearing the time lets the next wifi broadcast start a new check immediately
                    // instead of waiting out the 5 second window.
                    lastCheckTime = 0;
                    return retCode;

                }
            }
            WifiLoginUtils.logMessage("Scheduel task in background by background service", context);

            //Continue to login
            try {
                WifiLoginUtils.logMessage("After 4.2+, call webview directly ", context);
                // Without a license no login is tried, and the caller turns code 1 into a
                // not-licensed toast.
                if (WifiLoginUtils.checkLicense(context) == false) {
                    WifiLoginUtils.logMessage("NO License", context);
                    retCode = 1;
                } else {
                    // The in-progress notification is optional; code 88 is returned whether or not
                    // it is shown.
                    if (Prefs.isNotifyOnLogin(context)) {
                        WifiLoginUtils.notifyUser(context, (context.getString(R.string.wifilogininprocess) + ssid));
                    }
                    WifiLoginUtils.logMessage("\t\tStart Intent Service", context);
                    // On 88, MyReceiverIntentService starts LoginWebView on the main thread.
                    retCode = 88;
                }

            } catch (Exception e) {
                WifiLoginUtils.logMessage(e.getMessage(), context);
                // Any exception from the license or notify step gives 3. The service treats 3 like
                // the other non-login codes and stops itself.
                retCode = 3;
                e.printStackTrace();
            }
        }
        return retCode;
    }

    /**
     * Each intent carries one action, so at most one of the action branches below applies. The
     * wifi-state and supplicant branches are skipped once wifiConnected is already true.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        String intentAction = intent.getAction();
        final int intentFLAGS = intent.getFlags();
        WifiLoginUtils.logMessage("Action " + intentAction + " Flags  " + Integer.toHexString(intentFLAGS) + "this_" + this.hashCode(), context);
        WifiLoginUtils.noOpAction();

        //Default is false. Continue to check states.
        wifiConnected = false;

        // Returning here leaves wifiConnected false and starts no service.
        if (!Prefs.isBackgroundLogin(context)) {
            WifiLoginUtils.logMessage("Background Login is !!!!disabled!!!!", context);
            return;
        }

        if (true == WifiLoginUtils.isSsidExcluded(context)) {
            return;
        }

        final String ssid = WifiLoginUtils.getSsid(context);
        WifiLoginUtils.loadLastUpdate(context);

        //Main Logic starts here.

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            // Only wifi connectivity changes count. A missing network type extra reads as 0
            // (TYPE_MOBILE) and is ignored, and a missing no-connectivity extra reads as
            // connected.
            if (intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0) == ConnectivityManager.TYPE_WIFI) {
                boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                WifiLoginUtils.logMessage("WifiBroadcastReceiver: connectivity change for Wifi, connected="
                        + connected, context);
                wifiConnected = connected;
            }
        }
        if (intentAction.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            WifiLoginUtils.logMessage("android.net.wifi.STATE_CHANGE", context);
            // A null NetworkInfo leaves wifi treated as not connected.
            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if (netInfo != null) {
                WifiLoginUtils.logMessage("State:" + netInfo.getDetailedState() + "/" + netInfo.getState(), context);
                // For either SSID value, stale items are cleared through cancelAllIfStale with 10
                // and the receiver stops without a check.
                if (ssid.equalsIgnoreCase("NA") || ssid.equalsIgnoreCase("0x")) // disconnected from a wifi network.
                {
                    wifiConnected = false;
                    WifiLoginUtils.cancelAllIfStale(context,10);
                    return;
                }
                // From API 17 only DetailedState.CONNECTED counts. Older versions also accept
                // CONNECTING.
                if (Build.VERSION.SDK_INT >= 17) {
                    if (netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        wifiConnected = true;
                    } else {
                        wifiConnected = false;
                    }
                } else {
                    wifiConnected = (netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTING || netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED);
                    WifiLoginUtils.logMessage("android.net.wifi.STATE_CHANGE:  <5" + wifiConnected, context);
                }
            } else {
                //netInfo == null;
                wifiConnected = false;
            }
        }
        // WIFI_STATE_ENABLED counts as connected even if no network is joined yet. A missing state
        // extra reads as -1 and is ignored.
        if (!wifiConnected && intentAction.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                WifiLoginUtils.logMessage("IsConnected by WIFI state change and get enabled", context);
                wifiConnected = true;
            }
        }
        WifiLoginUtils.logMessage("wifi enabled? " + wifiConnected + "--" + intentAction, context);
        // Only a new supplicant state of COMPLETED counts as connected. The error extras are only
        // logged.
        if (!wifiConnected && intentAction.equalsIgnoreCase(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            SupplicantState supState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            boolean hasError = intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR);
            int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
            WifiLoginUtils.logMessage(
                    "-----State " + supState + " has error " + hasError + "error code " + errorCode, context);

            if (supState == SupplicantState.COMPLETED) {
                WifiLoginUtils.logMessage("IsConnected by WIFI state change and get enabled", context);
                try {
                    AnalyticsApplication app = (AnalyticsApplication) context.getApplicationContext();
                    WifiLoginUtils.logEventWithLabel(app.getTracker(), "WIFI_COMPLETED", ssid);
                } catch (Throwable e) {

                }

                wifiConnected = true;
            }
        }
        // Any broadcast that leaves wifi not connected clears stale items through cancelAllIfStale
        // with 5, a smaller argument than the 10 used when the SSID is gone.
        if (!wifiConnected) {
            WifiLoginUtils.cancelAllIfStale(context,5);
        }


        WifiLoginUtils.logMessage(String.format("WiFI Enabled %s", wifiConnected) + "---" + ssid, context);
        if (wifiConnected) {


            WifiLoginUtils.logMessage("Need Check to Run Login,Connected---" + ssid, context);

            // The SSID is checked again because wifiConnected may have been set by the
            // connectivity, wifi-state or supplicant branch, which do not look at it.
            if (ssid.equalsIgnoreCase("NA")) {
                return;
            }

            if (true == WifiLoginUtils.isSsidExcluded(context)) {
                WifiLoginUtils.logMessage("Nop2", context);
                return;
            }

            try {
                WifiLoginUtils.logMessage("time since " + (System.currentTimeMillis() - lastCheckTime) + "ms >Date  " + WifiLoginUtils.longToDate(lastCheckTime), context);
                // Skip checks that come within 5 seconds of the previous one
                if (System.currentTimeMillis() - lastCheckTime > 5 * 1000) {
                    // Example: with lastCheckTime at 0 the difference is huge, so the first
                    // broadcast starts a check. A second broadcast 3000 ms later fails the 5000 ms
                    // test and starts nothing.
                    lastCheckTime = System.currentTimeMillis();

                    WifiLoginUtils.logMessage("Need Check to Run Login,Last Login was far long before", context);
                    //need to run login now.

                    Intent msgIntent = new Intent(context, MyReceiverIntentService.class);
                    // The service reads both extras back under these same keys. The flags choose
                    // the check timeout in doInternetCheck.
                    msgIntent.putExtra("SSSSID", ssid);
                    msgIntent.putExtra("FFLAGS", intentFLAGS);
                    context.startService(msgIntent);
                    // goAsync and finish are both called on this thread, so the broadcast ends
                    // before onReceive returns and the check itself runs in the service.
                    final PendingResult result = goAsync();
                    WifiLoginUtils.logMessage("New MyReceiverIntentService Started", context);

                    try {
                        AnalyticsApplication app = (AnalyticsApplication) context.getApplicationContext();
                        WifiLoginUtils.logEventWithLabel(app.getTracker(), "Login_BG_START", ssid);
                    } catch (Throwable e) {

                    }
                    result.finish();

                }
            } catch (Exception e) {
                e.printStackTrace();
                WifiLoginUtils.logMessage(e.toString(), context);
            }

        }
        WifiLoginUtils.logMessage("Receiver Done", context);
    }
}
