/*
 * Static helpers for a captive-portal Wi-Fi login app. The main job is to decide whether the
 * current Wi-Fi has real internet access, using either a status-204 probe or a page-title probe,
 * and optionally confirming a positive answer with the other probe. The rest keeps per-SSID flags
 * and timestamps in private files through Java serialization, posts and times out notifications
 * with alarms, buffers debug lines into log files, and builds the JavaScript and HTML shown in the
 * login WebView. Shared state lives in static fields: checkSites is filled by the static
 * initializer, notifyUser sets notifyStartTime for sendLoginNotification to read, and the log
 * buffers are keyed by file name.
 */
package com.dordelin.wifiloginnew;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.dordelin.wifiloginnew.serialization.CompatObjectInputStream;
import com.dordelin.wifiloginnew.serialization.SerializedFieldReader;
import com.dordelin.wifiloginnew.update.UpdateDialog;
import com.dordelin.wifiloginnew.vnext.foregroundService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tjeannin.apprate.AppRate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Every member is static, and mutable state such as logCounts, logBuffers, lastUpdateDate and
 * lastSsid is shared process-wide. Only the counter methods, getAnalytics and writeLogFile take
 * the class lock.
 */
public class WifiLoginUtils {

    /**
     * Notification ids: 1 is the login-result notification from sendLoginNotification and 2 is the
     * in-progress alert from notifyUser. scheduleNotificationAlarm adds one to each to get its
     * PendingIntent request code.
     */
    public static int mainNotificationId = 1;
    public static int alertNotificationId = 2;

    public static String usernameKey = "usernamekey";

    public static String passwordKey = "passwordkey";
    public static String thirdLineKey = "thirdline";
    public static String fourthLineKey = "forthline";

    /**
     * Created lazily by getAnalytics under the class lock, then reused for the rest of the
     * process.
     */
    static FirebaseAnalytics analytics;

    /**
     * Per-code attempt counters read by isCounterAtLimit. The map is null until the first
     * incrementLogCounter call and is dropped entirely by clearLogCounters. Every access goes
     * through the class lock.
     */
    private static  Dictionary<String, Integer> logCounts;

    /**
     * Maps each InternetCheckOption to the URL and patterns used by the page-title probe. It is
     * filled once in the static initializer near the end of the class.
     */
    public static Map<InternetCheckOption, InternetCheckSite> checkSites = new HashMap<>();

    /**
     * Starts at a fixed past day, so isToday is false until loadLastUpdate or saveLastUpdate
     * replaces it.
     */
    private static Date lastUpdateDate = new Date(100, 1, 1);

    /**
     * Asks the package manager for this app's own package and returns its versionName. Returns ""
     * if the package lookup fails.
     */
    public static String getAppVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    /**
     * Synchronized so that two threads calling at the same time cannot both see null and both
     * create the instance.
     */
    public static synchronized FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    /**
     * Runs the probe chosen in preferences: the 204 probe for Google209, the page-title probe for
     * every other option. With smart detection on, a clean positive (connected, no error, no
     * timeout) is re-checked with the other probe, and that second result replaces the first. A
     * clean negative, whether it came from the primary probe or from the correction, is reported
     * to analytics. Errors and timeouts pass through unchanged and are not reported.
     */
    public static CheckResult checkInternetImpl(Context context, Boolean forcedAsync, long overrideTO) {
        // Stack frame 0 is this method and frame 1 is its caller, so the log line names whoever
        // asked for the check, with the package prefix stripped.
        String currentMethod = new Throwable().getStackTrace()[1].getClassName().replace("com.dordelin.wifiloginnew", "")  + "." + new Throwable().getStackTrace()[1].getMethodName()    ;
        logMessage("\t " +currentMethod + " - IsInterNetOKimpl", context);

        boolean js204=false;
        boolean fixed=false;
        CheckResult result;

        //select the type of check
        if(Prefs.getCheckOption(context)==InternetCheckOption.Google209)
        {
            result=checkInternet204(context,forcedAsync,overrideTO);
            js204=true;
        }
        else
        {
            result=checkInternetByPageTitle(context,forcedAsync,overrideTO);
        }

        //a positive result is confirmed with the other kind of check
        if(Prefs.isSmartInternetDetect(context)) {
            // Only a clean positive is re-checked. Negatives, errors and timeouts are returned as
            // the primary probe produced them.
            if (result.connected && !result.hasError && !result.timedOut) {
                logMessage(">>>>>>50% OK<<<<<<<<<", context);

                if (js204) {
                    result = checkInternetByPageTitle(context, forcedAsync, overrideTO);
                } else {
                    result = checkInternet204(context, forcedAsync, overrideTO);
                }

                // fixed marks that the confirming probe overturned a positive. The analytics event
                // name then carries "AutoCorrection" instead of "NoCorrection".
                if (!result.connected && !result.timedOut && !result.hasError) {
                    fixed = true;
                    logMessage("AutoCorrected!", context);
                } else {
                    logMessage(">>>>>>100% OK<<<<<<<<<", context);
                }
            }
        }
        //log the failed check
        if(!result.connected && !result.timedOut && !result.hasError)
        {
            try {
                // The event name ends in _true or _false depending on whether the primary probe
                // was the 204 one, and the SSID is the label. Any analytics failure is swallowed,
                // so reporting cannot change the returned result.
                FirebaseAnalytics fa = getAnalytics(context);
                if(fixed) {
                    logEventWithLabel(fa, "WIFI_STATE_CHECK_FALSE_AutoCorrection_GOOGLE204_"+js204, getSsid(context));
                }
                else
                {
                    logEventWithLabel(fa, "WIFI_STATE_CHECK_FALSE_NoCorrection_GOOGLE204_"+js204, getSsid(context));
                }

            } catch (Throwable ecd) {

            }
        }
        return result;
    }



    /**
     * Boolean wrapper over checkInternetQuick. A positive is turned into a negative when the bound
     * Wi-Fi is in the CAPTIVE_PORTAL_CHECK detailed state. A clean failure on a known SSID stamps
     * LASTLOGIN.txt with the current time. The return is true only when the result is connected
     * and has no error.
     */
    public static boolean checkInternetOk(Context context,Boolean forcedAsync) {

        String currentMethod = new Throwable().getStackTrace()[1].getClassName().replace("com.dordelin.wifiloginnew", "")  + "." + new Throwable().getStackTrace()[1].getMethodName()    ;
        logMessage("\t " +currentMethod + " - IsInterNetOK", context);

        CheckResult result = checkInternetQuick(context,forcedAsync);


        if(result.connected)
        {
            String networkState= getDetailedNetworkState(context);
            logMessage("\tNetwork Detailed State" +networkState,context);
            // getDetailedNetworkState returns only the state name or one of its "n" codes, and
            // none of those codes equals this text. So the override fires only when the platform
            // itself still reports the Wi-Fi as under captive-portal evaluation.
            if(networkState.equalsIgnoreCase("CAPTIVE_PORTAL_CHECK"))
            {
                logMessage("\tcompensate to false",context);
                result.connected=false;
            }
        }

        // LASTLOGIN.txt holds a millisecond timestamp as a serialized String. A failed check
        // writes "now" here, while sendLoginNotification and setLastLoginTime write older times.
        if (!result.connected && isSsidKnown(context) && !result.hasError) {
            logMessage("_____ Log Failed Login" + getSsid(context), context);
            writeObjectFile(context, "" + new Date().getTime(), "LASTLOGIN.txt");
        }

        return result.connected && !result.hasError;
    }

    /**
     * overrideTO of 0 keeps the probes' own defaults: 5 seconds, or 20 when forcedAsync is true.
     */
    public static CheckResult checkInternetQuick(Context context,Boolean forcedAsync) {
       return checkInternetImpl(context,forcedAsync,0);
    }

    /**
     * Runs the 204 probe alone, with its default timeout and without the smart-detection
     * confirmation.
     */
    public static CheckResult checkInternet204WithDefaultTimeout(Context context, Boolean forcedAsync) {
        return checkInternet204(context, forcedAsync, 0);
    }

    /**
     * Runs the page-title probe alone, with its default timeout and without the smart-detection
     * confirmation.
     */
    public static CheckResult checkInternetByPageTitleWithDefaultTimeout(Context context, Boolean forcedAsync) {
        return checkInternetByPageTitle(context, forcedAsync, 0);
    }

    /**
     * Fetches the check site for the selected option and reports connected when the body matches
     * that site's success pattern. On the main thread the work runs in PageTitleCheckTask and the
     * caller waits a bounded time. On any other thread it runs inline. forcedAsync must not be
     * null, because comparing it with true unboxes it.
     */
    public static CheckResult checkInternetByPageTitle(Context context,Boolean forcedAsync,long overrideTO) {

        // Example: forcedAsync false and overrideTO 0 gives 5 seconds; forcedAsync true gives 20;
        // any positive overrideTO, such as 8, wins over both.
        long timeoutSeconds=5;
        if(forcedAsync==true)
        {
            timeoutSeconds=20;
        }
        if(overrideTO>0)
        {
            timeoutSeconds=overrideTO;
        }

        //on the ui thread
        if(isOnUiThread(context))
        {

            // Android does not allow network I/O on the main thread, so the request is handed to a
            // background task. The main thread then blocks on get() for at most timeoutSeconds.
            logMessage("AsyncTask Check PageTitle",context);

            try {
                CheckResult taskResult;

                if (Build.VERSION.SDK_INT >= 11) {

                    // A new cached thread pool is created on each call. The pool is never shut
                    // down here; its idle threads end on their own after the pool's keep-alive.
                    ExecutorService executor = Executors.newCachedThreadPool();
                    AsyncTask<Context, Void, CheckResult> task = new PageTitleCheckTask().executeOnExecutor(executor, context);
                    // get() waits for the task's result. If the task is still running when the
                    // timeout passes, it is not cancelled and keeps running in the background.
                    taskResult = task.get(timeoutSeconds, TimeUnit.SECONDS);


                    return taskResult;
                } else {

                    taskResult =new PageTitleCheckTask().execute(context).get(timeoutSeconds, TimeUnit.SECONDS);
                    return taskResult;
                }
            } catch (InterruptedException e) {

                logMessage(e.toString(), context);
                e.printStackTrace();
            } catch (ExecutionException e) {
                logMessage(e.toString(), context);
                e.printStackTrace();
            } catch (TimeoutException e) {
                // A timeout is reported as not connected, with both the error flag and the timeout
                // flag set.
                logMessage("\tTimeout in IsInterNetOK By Page Title", context);
                return new CheckResult(false,true,true);
            }
            catch (Exception ee)
            {

                // These two message fragments are treated as a clean negative rather than an
                // error, and the message is kept on the result. This path is reached only for
                // exceptions other than the three caught above.
                if ( ee.getMessage() != null &&  ee.getMessage().contains("invalid % sequence")) {
                    return new CheckResult(false,false,false,ee.getMessage());

                }
                if ( ee.getMessage() != null &&  ee.getMessage().contains("Unexpected status line")) {
                    return new CheckResult(false,false,false,ee.getMessage());

                }

            }

            // Interrupted or failed tasks, and unrecognized exceptions, fall through to an error
            // result without the timeout flag.
            return new CheckResult(false,true,false);
        }
        else {
            //on the back thread
            logMessage("Inline  PageTitle",context);

            // Binds the process to Wi-Fi first, so the probe goes over the Wi-Fi network and not
            // over mobile data.
            bindToWifiNetwork(context);

            NetworkInfo wifi = getWifiNetworkInfo(context);
            // No Wi-Fi NetworkInfo at all is reported as connected. Callers therefore see nothing
            // to log into when the device is not on Wi-Fi.
            if (wifi == null) {
                logMessage("\t[BTC-]NOT ON WIFI, IsInterNetOKByPageTitle", context);
                return new CheckResult(true,false,false);
            }

            logMessage("\t[BTC-]ON WIFI,IsInterNetOKByPageTitle ", context);

            InternetCheckOption realOption = Prefs.getCheckOption(context);
            // The Google209 table entry points at a 204 endpoint that has no page title, so the
            // page-title probe uses the CaptivePortal site instead.
            if (realOption == InternetCheckOption.Google209) {
                realOption = InternetCheckOption.CaptivePortal;
            }



            InternetCheckSite checkSite = checkSites.get(realOption);
            // The lookup returns null for an option missing from checkSites, and reading
            // checkSite.url would then throw.
            String checkUrl = addCacheBuster(checkSite.url);



            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(checkUrl);
                // For HTTPS, a fresh default socket factory is installed process-wide, and the
                // connection checks host names with the platform's default verifier.
                if (url.getProtocol().toLowerCase().equals("https")) {
                    installDefaultSslSocketFactory();
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setHostnameVerifier(strictHostnameVerifier);
                    urlConnection = httpsURLConnection;
                } else
                    urlConnection = (HttpURLConnection) url.openConnection();
                // Seconds become milliseconds and apply to both connect and read. For example, 5
                // seconds gives 5000 ms each.
                int connectionTO = (int) timeoutSeconds * 1000;
                urlConnection.setConnectTimeout(connectionTO);
                urlConnection.setReadTimeout(connectionTO);

                int statusCode = urlConnection.getResponseCode();
                logMessage("\t[Async Task  ]Internet IS OK ,Status Code: "  + statusCode,context);
                // Only a 200 reply is read. The body is rebuilt line by line, with '\n' restored
                // after each line, so that multi-line patterns can match.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream response = urlConnection.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(response));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line).append('\n');
                    }

                    String content = total.toString();
                  response.close();

                    Matcher matchesSuccess=checkSite.successPattern.matcher(content);

                    // find() succeeds on a match anywhere in the body, not only when the whole
                    // body matches.
                    Boolean internetOK  = matchesSuccess.find();
                    Matcher titleMatch=checkSite.titlePattern.matcher(content);
                    // Group 1 of the title pattern is used only for logging and has no effect on
                    // the result.
                    if(titleMatch.find()) {
                        logMessage("\t[BTC-]title  [" + titleMatch.group(1), context);

                    }

                    logMessage("\t[BTC-]title  is Google? " + internetOK + " url " + checkUrl, context);
                    logMessage("\t[BTC-]Internet  OK " + internetOK, context);

                    return new CheckResult(internetOK,false,false);
                }

                // Any status other than 200, including a portal redirect, is a clean negative.
                return new CheckResult(false,false,false);

            } catch (IOException ex) {
                ex.printStackTrace();
                // I/O failures are errors, and the exception message is carried on the result.
                return new CheckResult(false, true, false,ex.getMessage());
            } finally {
                // The connection is released on every path out of the try, including the early
                // returns.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Same check as checkInternetOk, but returns the full CheckResult and takes a timeout
     * override. The failed-login stamp is written before the captive-portal override, so a
     * positive later overridden here is not stamped. When the override fires, the error flag is
     * also cleared, leaving a clean negative.
     */
    public static CheckResult checkInternetByState(Context context, Boolean forcedAsync, long overrideTO) {

        String currentMethod = new Throwable().getStackTrace()[1].getClassName().replace("com.dordelin.wifiloginnew", "")  + "." + new Throwable().getStackTrace()[1].getMethodName()    ;
        logMessage("\t " +currentMethod + " - IsInterNetOKByState", context);

        CheckResult result = checkInternetImpl(context,forcedAsync,overrideTO);

        if (!result.connected && isSsidKnown(context) && !result.hasError) {

            logMessage("_____ Log Failed Login " + getSsid(context), context);
            writeObjectFile(context, "" + new Date().getTime(), "LASTLOGIN.txt");

        }
        if(result.connected)
        {
            String networkState= getDetailedNetworkState(context);
            logMessage("\tNetwork Detailed State: " +networkState,context);
            if(networkState.equalsIgnoreCase("CAPTIVE_PORTAL_CHECK"))
            {
                logMessage("\tcompensate to false internet",context);
                result.connected=false;
                if(result.hasError) {
                    result.hasError = false;
                    logMessage("\tcompensate to false exception",context);
                }
            }
        }

        return result;
    }

    /**
     * Background half of the page-title probe used when the caller is on the main thread. It
     * repeats the inline path's steps, but sets no connect or read timeout of its own, so only the
     * caller's get() timeout limits how long the caller waits.
     */
    static class PageTitleCheckTask extends AsyncTask<Context, Void, CheckResult> {

        @Override
        protected CheckResult doInBackground(Context... args) {

            logMessage("Async Check PageTitle Do in background", args[0]);

            bindToWifiNetwork(args[0]);

            NetworkInfo wifi = getWifiNetworkInfo(args[0]);
            if (wifi == null) {
                logMessage("\t[ATBTC]NOT ON WIFI", args[0]);
               return new CheckResult(true,false,false);
            }

            logMessage("\t[ATBTC]ON WIFI", args[0]);

            InternetCheckOption realOption=Prefs.getCheckOption(args[0]);
            if(realOption==InternetCheckOption.Google209) {
                realOption=InternetCheckOption.CaptivePortal;
            }
            // As in the inline path, Google209 has been remapped to the CaptivePortal entry before
            // this lookup.
            InternetCheckSite checkSite=checkSites.get(realOption);
            String checkUrl=addCacheBuster(checkSite.url);



            HttpURLConnection urlConnection = null;
            logMessage("\t[ATBTC]Internet Check Before Open Connection", args[0]);

            try {
                URL url = new URL(checkUrl);
                if (url.getProtocol().toLowerCase().equals("https")) {
                    installDefaultSslSocketFactory();
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setHostnameVerifier(strictHostnameVerifier);
                    urlConnection = httpsURLConnection;
                } else {
                    logMessage("\t[ATBTC]Internet Check -> Open Connection", args[0]);
                    urlConnection = (HttpURLConnection) url.openConnection();
                }

                int statusCode = urlConnection.getResponseCode();
              logMessage("\t[ATBTC]Internet Check Status Code "+statusCode,args[0]);

                // Only a 200 reply is parsed, and the title is logged only when the title pattern
                // matches.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream response = urlConnection.getInputStream();

                    BufferedReader r = new BufferedReader(new InputStreamReader(response));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line).append('\n');
                    }

                    String content = total.toString();
                   response.close();

                    Matcher matchesSuccess=checkSite.successPattern.matcher(content);
                    Boolean internetOK  = matchesSuccess.find();
                    Matcher titleMatch=checkSite.titlePattern.matcher(content);
                    if(titleMatch.find())
                    {
                        logMessage("\t[ATBTC]title is  [ " +   titleMatch.group(1)+ " ]Good ? " + internetOK + " url :" + checkUrl, args[0]);

                    }
                    return new CheckResult(internetOK,false,false);
                }

            } catch (IOException ex) {

                logMessage("[ATBTC] Exception "+ ex.getMessage(), args[0]);

                ex.printStackTrace();
                // The same two message fragments as on the main-thread path make a clean negative.
                // Any other I/O failure is an error.
                if ( ex.getMessage() != null &&  ex.getMessage().contains("invalid % sequence")) {
                    return new CheckResult(false,false,false);

                }
                if ( ex.getMessage() != null &&  ex.getMessage().contains("Unexpected status line")) {
                    return new CheckResult(false,false,false);

                }
                return new CheckResult(false,true,false);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Reached only after a non-200 status; the finally block has already disconnected.
            return new CheckResult(false,false,false);
        }
    }

    /**
     * Outcome of a connectivity probe. Combinations used in this class: (true,false,false) means
     * not on Wi-Fi; (false,false,false) means a clean negative, as with a portal;
     * (false,true,false) means an error; (false,true,true) means a timeout. The fields are public
     * and mutable, and callers flip connected and hasError after the fact.
     */
    public static class CheckResult
    {
        /**
         * The three-flag form leaves message as "".
         */
        public CheckResult(Boolean result, Boolean exception, Boolean timeout)
        {
            this.connected=result;
            this.hasError =exception;
            this.timedOut=timeout;
            message="";
        }
        public CheckResult(Boolean result, Boolean exception, Boolean timeout,String message)
        {
            this.connected=result;
            this.hasError =exception;
            this.timedOut=timeout;
            this.message=message;
        }

        /**
         * Boxed Booleans. Both constructors assign them, so unboxing them in conditions is fine
         * for results made here.
         */
        public Boolean connected;
        public Boolean timedOut;
        public Boolean hasError;

        public String message="";
        @Override
        public String toString()
        {
            // The message is left out of this text form.
            return "ICS{"
                    + "Result=" + connected
                    + ", hasExp=" + hasError

                    + ", hasTO=" + timedOut
                    + '}';
        }

    }

    /**
     * Probes a fixed generate_204 endpoint and reports connected only for status 204. The
     * main-thread path runs Check204Task on the shared AsyncTask pool and waits 5, 20 or
     * overrideTO seconds, like the page-title probe. The inline path always uses fixed 10-second
     * connect and read timeouts.
     */
    public static CheckResult checkInternet204(Context context, Boolean forcedAsync,long overrideTO) {

        if(isOnUiThread(context))
        {
            long timeoutSeconds=5;
            try {
                if(forcedAsync)
                {
                    timeoutSeconds=20;
                }
                if(overrideTO>0)
                {
                    timeoutSeconds=overrideTO;
                }
                if (Build.VERSION.SDK_INT >= 11) {

                    // Uses the shared AsyncTask thread pool rather than a new pool per call as the
                    // page-title probe does.
                    AsyncTask<Context, Void, CheckResult> task = new Check204Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
                    return task.get(timeoutSeconds, TimeUnit.SECONDS);

                } else {
                    return new Check204Task().execute(context).get(timeoutSeconds, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                logMessage(e.toString(), context);

                e.printStackTrace();
            } catch (ExecutionException e) {
                logMessage(e.toString(), context);

                e.printStackTrace();
            } catch (TimeoutException e) {
                logMessage("\tTimeout in IsInterNetOK 204", context);
                return new CheckResult(false,true,true);
            }

            // Interrupted or failed tasks end here as an error without the timeout flag.
            return new CheckResult(false,true,false);
        }

        //this is the back thread

        logMessage("\tChecking 209", context);
        // Binds the process to Wi-Fi so that the probe leaves through the Wi-Fi network.
        bindToWifiNetwork(context);


        NetworkInfo wifi = getWifiNetworkInfo(context);
        if (wifi == null) {
            logMessage("\t>>><<NOT ON WIFI", context);

            // As with the page-title probe, having no Wi-Fi info is treated as connected.
            return new CheckResult(true,false,false);
        }

        logMessage("\t>>><<ON WIFI", context);


        HttpURLConnection urlConnection = null;
        try {
            // The cache buster appends a random query, for example "...generate_204?t=123", so
            // that no cache can answer for the server.
            URL url = new URL(addCacheBuster("http://clients1.google.com/generate_204"));

            if (url.getProtocol().toLowerCase().equals("https")) {
                installDefaultSslSocketFactory();
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setHostnameVerifier(strictHostnameVerifier);
                urlConnection = httpsURLConnection;
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            // Redirects are not followed, so a portal that redirects shows up as a 3xx code
            // instead of the page behind it.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setUseCaches(false);
            // Opening the input stream performs the request. An HTTP error status makes it throw,
            // which lands in the catch below.
            urlConnection.getInputStream();
            int statusCode = urlConnection.getResponseCode();
            // Any code other than 204, such as 200 from a portal page or 302 from a redirect,
            // means no open internet.
            boolean internetOK = (statusCode == 204);
            logMessage("\tAsync Task  >>>>>>>Internet IS OK,209 " + internetOK + " , Code: " + statusCode, context);
            return new CheckResult(internetOK,false,false);



        } catch (Throwable e) {
            logMessage("\tProbably not a portal: exception " + e, context);
            // The two known message fragments make a clean negative; any other throwable is an
            // error.
            if (e.getMessage() != null && e.getMessage().contains("invalid % sequence")) {
                return new CheckResult(false,false,false);
            }
            if (e.getMessage() != null && e.getMessage().contains("Unexpected status line")) {
                return new CheckResult(false,false,false);
            }
            return new CheckResult(false,true,false);


        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    /**
     * Background version of the 204 probe. Unlike the inline path, any exception here yields
     * connected=true with the error flag set. checkInternetImpl's confirmation then skips it, and
     * checkInternetOk still returns false because of the error flag.
     */
    static class Check204Task extends AsyncTask<Context, Void, CheckResult> {

        @Override
        protected CheckResult doInBackground(Context... args) {

            bindToWifiNetwork(args[0]);

            NetworkInfo wifi = getWifiNetworkInfo(args[0]);
            if (wifi == null) {
                logMessage("\t>>>Task<<NOT ON WIFI", args[0]);
                return new CheckResult(true,false,false);
            }

            logMessage("\t>>>Task<<ON WIFI", args[0]);


            HttpURLConnection urlConnection = null;
            logMessage("\tAsync Task  BACK THREAD:Checking 209", args[0]);

            try {
                URL url = new URL(addCacheBuster("http://clients1.google.com/generate_204"));

                if (url.getProtocol().toLowerCase().equals("https")) {
                    installDefaultSslSocketFactory();
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setHostnameVerifier(strictHostnameVerifier);
                    urlConnection = httpsURLConnection;
                } else {
                    urlConnection = (HttpURLConnection) url.openConnection();
                }
               urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.getInputStream();
                int statusCode = urlConnection.getResponseCode();
                boolean internetOK = (statusCode == 204);
                logMessage("\tAsync Task  >>>>>>>Internet IS OK,209 " + internetOK + " , Code: " + statusCode, args[0]);
                return new CheckResult(internetOK,false,false);



            } catch (Throwable e) {
                logMessage("\tAsync Task  BACK THREAD: Probably not a portal: exception " + e, args[0]);
                return new CheckResult(true,true,false);


            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }


    /**
     * Returns the current SSID as WifiInfo reports it, "NA" when there is no context, Wi-Fi
     * service or connection info, or a quoted placeholder when the name is hidden while Wi-Fi is
     * on. A blank name, or one whose Base64 form starts with a fixed prefix, is looked up instead
     * among the configured networks by network id.
     */
    public static String getSsid(Context context) {

        if(context!=null) {

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                if (wifiInfo != null) {
                    String wifiName = wifiInfo.getSSID();

                    // Names that need the lookup are compared in Base64 form, using base64Encode
                    // below.
                    if(wifiName==null||wifiName.trim().length()==0|| base64Encode(wifiName).startsWith("PHVua25vd24"))
                    {
                        List<WifiConfiguration> configs=null;
                        try {
                          // Reading configured networks can throw when the app lacks permission;
                          // the failure is only logged and the original name is kept.
                          configs = wifiManager.getConfiguredNetworks();
                        }catch (Throwable ee)
                        {
                            logMessage("getConfiguredNetworks Exception"+ee.toString(),context);
                        }
                        if(configs!=null) {

                            int count=configs.size();
                            for(int i=0;i<count;i++ )
                            {
                                // Matching is by network id, not by name. If no configured network
                                // matches, wifiName keeps what WifiInfo returned.
                                if(configs.get(i).networkId==wifiInfo.getNetworkId())
                                {
                                    wifiName=configs.get(i).SSID;
                                    break;
                                }
                            }
                        }
                    }
                    if (wifiName == null)
                        wifiName = "NA";
                    // Any name containing "unknown" becomes the quoted placeholder while Wi-Fi is
                    // enabled, or "NA" otherwise. isSsidKnown and isSsidExcluded both treat "NA"
                    // as not on Wi-Fi.
                    if (wifiName != null && wifiName.toLowerCase().contains("unknown")) {
                        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                            wifiName = "\"Location_Permission_Denied\"";
                        } else {
                            wifiName= "NA";
                        }
                    }
                    return wifiName;
                }
            }


        }
        return "NA";
    }


    /**
     * Long toast. Must be called from a thread with a Looper, as Toast requires.
     */
    public static void showToast(final String message, final Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }


    /**
     * True when no SSID is available ("NA"), or when the current SSID's no-popup file holds
     * "disabled". A missing file means not excluded.
     */
    public static boolean isSsidExcluded(Context context) {
        String ssid = getSsid(context);
        if (!ssid.equalsIgnoreCase("NA")) {
            logMessage("SSID: " + ssid, context);
        }
        if (ssid == null || ssid.equalsIgnoreCase("na")) {
            return true;
        }

        String mode = readObjectFile(context, getNoPopupKey(ssid));

        if (mode == null) return false;
        return mode.equalsIgnoreCase("disabled");

    }


    /**
     * Stores a timestamp 30 days in the past in LASTLOGIN.txt, overwriting any failed-check stamp
     * written by checkInternetOk.
     */
    public static void setLastLoginTime(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -30);
        writeObjectFile(context, calendar.getTime().getTime() + "", "LASTLOGIN.txt");

    }

    /**
     * Stores "111" for licensed and "000" for not, in the same file that isLicened and
     * checkLicense read.
     */
    public static void saveLicenseState(boolean license, Context context) {
        String state = "000";
        if (license)
            state = "111";
        writeObjectFile(context, state, "dpryansf.txt");
    }
    /**
     * Only an explicit "000" counts as unlicensed. A missing file or any other content counts as
     * licensed.
     */
    public static boolean isLicened(Context context) {
        String mode = readObjectFile(context, "dpryansf.txt");
        if (mode == null) return true;
        if (mode.equalsIgnoreCase("000")) return false;
        return true;
    }

    /**
     * Drops every counter at once, so each code starts again from zero.
     */
    public static void clearLogCounters()
    {
        synchronized (WifiLoginUtils.class) {
            if (logCounts != null) {

                logCounts = null;
            }
        }
    }

    /**
     * Adds one to the counter for code, starting at 1 on first use. For example, three calls with
     * "login" leave the count at 3. A null code is ignored.
     */
    public static void incrementLogCounter(String code)
    {
        synchronized (WifiLoginUtils.class) {
            if(code==null)return;
            if (logCounts == null) {
                logCounts = new Hashtable<String, Integer>();
            }

            if (logCounts.get(code) == null) {
                logCounts.put(code, 1);
            } else {
                int data = logCounts.get(code);
                data = data + 1;
                logCounts.put(code, data);
            }
        }

    }
    /**
     * True only when the argument equals, ignoring case, one of three fixed colon-separated
     * fingerprints. These are the same three strings getSignatureVariant recognizes.
     */
    public static boolean isKnownMac(String mac)
    {
        if(mac.equalsIgnoreCase("C5:B2:1F:19:F0:FE:41:42:59:03:F1:C4:7E:9D:E3:E0:3A:83:A6:17")
                ||mac.equalsIgnoreCase("09:7B:4A:24:9C:5A:19:42:0A:44:5E:5C:29:D3:9B:6B:87:30:E5:05")
                ||mac.equalsIgnoreCase("B4:83:E3:1D:41:5E:1F:E0:F7:1F:B9:FB:F6:46:50:DC:4D:53:D6:32"))
        {
            return true;
        }
        return false;
    }
    /**
     * True once the count for code reaches the max-retry preference. For example, with max retry 3
     * the result is false after two increments and true after the third. A null code or an unseen
     * code is never at the limit.
     */
    public static boolean isCounterAtLimit(Context context, String code)
    {
        synchronized (WifiLoginUtils.class) {
            if (code == null) return false;

            if (logCounts  != null && logCounts.get(code) != null){
                if(logCounts.get(code)>=Prefs.getMaxRetry(context))
                {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * False for "NA", for any name containing "unknow", and for "0x"; true for everything else,
     * including the quoted placeholder from getSsid.
     */
    public static boolean isSsidKnown(Context context) {
        String ssid = getSsid(context);
        if (ssid.equalsIgnoreCase("NA")||ssid.toLowerCase().contains("unknow")||
                ssid.toLowerCase().equalsIgnoreCase("0x")

                ) {
            return false;
        }
        return true;
    }

    /**
     * Reads the "block <ssid>" file for the given name. Only "disabled" means blocked; a missing
     * file does not.
     */
    public static boolean isBlockedFor(Context context, String ssid) {


        String mode = readObjectFile(context, getBlockKey(ssid));

        if (mode == null) return false;
        return mode.equalsIgnoreCase("disabled");

    }

    /**
     * Same test as isBlockedFor, but for the current SSID, and a missing SSID ("NA") counts as
     * disabled.
     */
    public static boolean isSsidDisabled(Context context) {

        String ssid = getSsid(context);
        if (ssid == null || ssid.equalsIgnoreCase("na")) {
            return true;
        }


        String mode = readObjectFile(context, getBlockKey(ssid));

        if (mode == null) return false;
        return mode.equalsIgnoreCase("disabled");

    }

    /**
     * Flips the stored block flag for ssid between "disabled" and "enabled" and shows a toast
     * naming the new mode.
     */
    public static void toggleBlockMode(Context context, String ssid) {
        String message;
        if (!isBlockedFor(context, ssid)) {
            message = context.getString(R.string.mmsg);
            writeObjectFile(context, "disabled", getBlockKey(ssid));
        } else {
            message = context.getString(R.string.dmode);
            writeObjectFile(context, "enabled", getBlockKey(ssid));
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the opposite of the current SSID's exclusion state into the no-popup file for the
     * ssid argument, then shows a toast.
     */
    public static void toggleExcludeMode(Context context, String ssid) {
        String message;
        if (!isSsidExcluded(context)) {
            message = ssid + context.getString(R.string.excludeb);
            writeObjectFile(context, "disabled", getNoPopupKey(ssid));
        } else {
            message = ssid + context.getString(R.string.in);
            writeObjectFile(context, "enabled", getNoPopupKey(ssid));
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets a one-shot alarm that broadcasts to this package after a given number of minutes, with
     * notId as an extra. For example, after=10 fires 600000 ms later.
     */
    public static void scheduleNotificationAlarm(Context context, int after, int notId) {


        Intent intentAlarm = new Intent(Intent.ACTION_MAIN);
        intentAlarm.setAction("com.blah.blah.wifilogin");
        intentAlarm.putExtra("CaptivePortal.Notification", notId);
        intentAlarm.setPackage(context.getPackageName());
        // The request code is notId+1, so id 1 uses 2 and id 2 uses 3. cancelNotificationAlarm
        // must build a matching intent with the same code for its cancel to find this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notId + 1, intentAlarm, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so while the device sleeps the alarm is
        // delivered only when it next wakes.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000 * 60 * after, pendingIntent);


    }

    /**
     * Removes a posted notification by id.
     */
    public static void cancelNotification(Context c, int id) {

        NotificationManagerCompat notify = NotificationManagerCompat.from(c);
        if (notify == null) return;
        notify.cancel(id);
    }

    /**
     * Returns this app's targetSdkVersion, or 1 when the package lookup fails. A result of 1 makes
     * startLoginService do nothing.
     */
    public static int getTargetSdkVersion(Context context) {

        int targetSdkVersion = 1;
        try {
            final PackageInfo info = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return targetSdkVersion;
    }

    /**
     * Rebuilds the same action, package and request code as scheduleNotificationAlarm, which is
     * what makes the PendingIntent match. Intent extras play no part in that match.
     */
    public static void cancelNotificationAlarm(Context context, int notId) {

        Intent intentAlarm = new Intent(Intent.ACTION_MAIN);
        intentAlarm.setAction("com.blah.blah.wifilogin");
        intentAlarm.putExtra("CaptivePortal.Notification", notId);
        intentAlarm.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notId + 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

    }


    /**
     * Logs the request and then starts the login service.
     */
    public static void scheduleJob(Context context) {

        logMessage("scheduleJobscheduleJobscheduleJob", context);

        startLoginService(context);
    }

    /**
     * Does nothing unless the app targets API 26 or higher. It then starts foregroundService with
     * startForegroundService on API 26+ devices and with startService on older ones.
     */
    public static void startLoginService(Context context) {

        if(getTargetSdkVersion(context)>=26)
        {
                logMessage("``startForeGroundServiceToDothelogin", context);
                Intent intent = new Intent(context, foregroundService.class);

                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
        }
    }

    /**
     * Replaces the login-result notification with message and the time taken since notifyUser. The
     * new notification has rate and settings actions, and tapping it opens HelloGuestActivity. It
     * also stamps lslll.txt with now, writes a fixed old time to LASTLOGIN.txt, and sets a
     * 10-minute alarm for the main notification.
     */
    public static void sendLoginNotification(Context context, String message) {

        cancelNotification(context, mainNotificationId);

        logMessage("________________________________________________", context);
        logMessage("____Send Notification____", context);

        Intent openAppIntent = new Intent(context, HelloGuestActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openAppIntent, 0);


        // Seconds since the last notifyUser call, or since class load if notifyUser was never
        // called.
        long diffInSec = (new Date().getTime() - notifyStartTime.getTime()) / 1000;
        logMessage("Time Taken " + diffInSec, context);

        String timeTaken = "";
        // The time-taken line is added only under 80 seconds. For example, 35 gives an extra line
        // reading "35 seconds", while 120 adds nothing.
        if (diffInSec < 80) {
            timeTaken = "\n"+context.getString(R.string.timetaken) + diffInSec + " "+context.getString(R.string.seconds);
            logMessage(message + timeTaken, context);

        }



        String pNot = "Plain_Not";

        NotificationManager notificationManager;
        NotificationCompat.Builder builder;

        // On API 26+ the shared "Plain_Not" channel is created again. Re-creating an existing
        // channel id updates its name and description, which here become the message text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(pNot, "Login Status Update", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription(message);

            notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(context, pNot);
        } else {
            builder = new NotificationCompat.Builder(context);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(message);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message + timeTaken );
        builder.setStyle(bigStyle);
        builder.setSmallIcon(R.drawable.helloguestnotificationoknew);
        builder.setContentIntent(contentIntent);
        builder.build();


        // The rate action opens the store page for this package through a market: URI.
        PendingIntent rateIntent = PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())), 0);
        NotificationCompat.Action actionRate = new NotificationCompat.Action.Builder(
                R.drawable.ic_pref_store, context.getString(R.string.reviewit), rateIntent).build();


        PendingIntent settingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, Prefs.class), 0);
        NotificationCompat.Action settings = new NotificationCompat.Action.Builder(
                R.drawable.settings, context.getString(R.string.setting), settingIntent).build();


        builder.addAction(actionRate);
        builder.addAction(settings);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setColor(Color.argb(255, 30, 154, 240));
        }

        // When the notify-on-login preference is on, the in-progress alert and its pending alarm
        // are removed before the result is posted.
        if (Prefs.isNotifyOnLogin(context)) {
            cancelNotification(context, alertNotificationId);
            cancelNotificationAlarm(context, alertNotificationId);

        }

        notificationManager.notify(mainNotificationId, builder.build());
        // lslll.txt records when the result was posted, and cancelAllIfStale compares against it.
        // LASTLOGIN.txt is pushed to a fixed old time here.
        writeObjectFile(context, new Date().getTime() + "", "lslll.txt");
        writeObjectFile(context, new Date(101, 1, 1).getTime() + "", "LASTLOGIN.txt");


        // The main notification gets its own alarm 10 minutes out, using request code 2.
        scheduleNotificationAlarm(context, 10, mainNotificationId);

        logMessage("________________________________________________", context);
    }

    /**
     * File name for a per-SSID block flag. For example, SSID "a/b" gives "block a/b", which
     * sanitizeFileName stores as "block a-b".
     */
    private static String getBlockKey(String name) {
        return "block " + name;
    }
    /**
     * File name for a per-SSID no-popup (exclusion) flag, stored the same way as the block flag.
     */
    private static String getNoPopupKey(String name) {
        return "blocknewnop " + name;
    }

    /**
     * Posts the in-progress alert under id 2 with no tap action and sets a one-minute alarm for
     * it. It also resets notifyStartTime, which sendLoginNotification uses to measure how long the
     * login took.
     */
    public static void notifyUser(Context c, String message) {

        notifyStartTime = new Date();
        String pNot = "Plain_Not";

        NotificationManager mNotificationManager;
        NotificationCompat.Builder mBuilder;


        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(pNot, "Login Status Update", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setDescription("Working");

            mNotificationManager = c.getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(notificationChannel);

            mBuilder = new NotificationCompat.Builder(c, pNot);


        } else {
            mBuilder = new NotificationCompat.Builder(c);
            mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        }


        mBuilder.setContentTitle(c.getString(R.string.app_name));
        mBuilder.setContentText(message);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);

        mBuilder.setStyle(bigStyle);
        mBuilder.setSmallIcon(R.drawable.ic_stat_512_inprocess);


        mBuilder.setContentIntent(null);
        Notification notification = mBuilder.build();

        mNotificationManager.notify(alertNotificationId, notification);

        scheduleNotificationAlarm(c, 1, alertNotificationId);

    }

    /**
     * Saves recorded portal JavaScript under "<ssid>.rec", one file per SSID.
     */
    public static void saveRecord(Context context, String rec) {
        writeObjectFile(context, rec, getSsid(context) + ".rec");
    }

    /**
     * Returns the recorded script for the current SSID, or "" when nothing has been saved.
     */
    public static String getRecordedText(Context context) {

        String recorded = readObjectFile(context, getSsid(context) + ".rec");


        if (recorded == null) {
            return "";
        }


        return recorded;

    }

    /**
     * Builds a javascript: URL for the WebView that hooks clicks and field changes and reports
     * them through the window.d object. The current SSID's recorded script runs after the hooks,
     * wrapped in try/catch so that a bad recording cannot stop them.
     */
    public static String getRecorderScript(Context context) {
        String recorded = "try { " + getRecordedText(context) + "} catch(eee){ } ";
        // Clicks with zero screen coordinates, as produced by script-dispatched clicks, are
        // skipped. For a span or p element the visible text is recorded as a jQuery selector;
        // otherwise the first present of value, name, id, class, href or onclick identifies the
        // element. Field changes are recorded as querySelector value assignments by id, else by
        // name. The final block calls window.d.yougotinternet when the page is one of the known
        // success pages.
        return "javascript:(function() {         function addEvent(element, evnt, funct) {\n        if (element.attachEvent)\n            return element.attachEvent('on' + evnt, funct);\n        else\n            return element.addEventListener(evnt, funct, false);\n    }\n\n    function recordclick(type, att, value) {\n        window.d.record(type, att, value);\n    }\n\n function recordjquery(msg)\n{\n     window.d.recordjquery(msg);\n}    function recorddirectly(p) {\n        window.d.recorddirectly(p);\n    }\n\n    function attachEventsforall(st, hook) {\n        if (!st)\n            return;\n        var ars = Array.prototype.slice.apply(st);\n        ars.forEach(function(ts) {\n            addEvent(ts, 'click', hook);\n        });\n    }\n\n function attachchangeEventsforall(st,hook)\n{\n    if(!st)\n        return;\n    var ars=Array.prototype.slice.apply(st);\n    ars.forEach(function(ts)\n    {\n        addEvent(ts,'change',hook);\n    });\n}\n \n function hook(e)\n{\n   if(e.screenX && e.screenX != 0 && e.screenY && e.screenY != 0){\n           var type='';\n        if(this.tagName)\n        {\n            type=this.tagName;\n        }\n    if(type.search(/(span|p)/i)>=0)\n        {\n            try{\n                var tx=jQuery(this).text();\n                var tag=type.toLowerCase();\n                if(tx)\n                {\n                    var callbytext=\"jQuery(\\\"\" + tag+ \":contains('\" + tx + \"')\\\").click();\" ;\n                   \n                    recordjquery(callbytext);\n                    return;\n                }            }\n            catch(ee) {\n\n            }\n        }           if(this.value)\n        {\n            recordclick(type,'value',this.value);\n            return;\n        }\n        if(this.name)\n        {\n            recordclick(type,'name',this.name);\n            return;\n        }\n        if(this.id)\n        {\n            recordclick(type,'id',this.id);\n            return;\n        }\n      \n         if(this.className)\n        {\n            recordclick(type,'class',this.className);\n            return;\n        }        if(this.href)\n        {\n            recordclick(type,'href',this.href);\n            return;\n        }\n\n        if(this.onclick)\n        {\n            recorddirectly(this.getAttribute('onclick'));\n            return;\n        }\n   } \n} function hookchange(e)\n{  var type='';\n          \n        if(this.tagName)\n        {\n            type=this.tagName.toLowerCase();\n        }\n\n        var p=this.value;\n        var s=\"\";\n\n        if(this.value)\n        {\n            if(this.id)\n            {\n                s=\"document.querySelector('\" + type+ \"[id=\\\"\" + this.id+ \"\\\"]').value='\" + p + \"';\"  ;\n            }\n            else\n            {\n                if(this.name)\n                {\n                    s=\"document.querySelector('\" + type+ \"[name=\\\"\" + this.name + \"\\\"]').value='\" + p + \"';\"  ;\n                }\n            }\n              \n        }        if(s)\n        {\n            recordjquery(s);\n        }\n   \n}    var bs = document.querySelectorAll('input[type=\\'button\\']');\n    var bs2 = document.querySelectorAll('input[type=\\'submit\\']');\n    var bs3 = document.querySelectorAll('a,p,img,span,input[type=\"checkbox\"],input[type=\"radio\"],input[type=\"image\"],button');\n\n    attachEventsforall(bs, hook);\n    attachEventsforall(bs2, hook);\n    attachEventsforall(bs3, hook); \nvar bs4=document.querySelectorAll('input,select');\nattachchangeEventsforall(bs4,hookchange) ;try\n{\n\n    if(window.location.href.startsWith('http://captive.apple.com') && window.document.title.search(/success/i)>=0) {\n        window.d.yougotinternet();\n    }\n    if(window.location.href.startsWith('http://www.amazon.com/gp/aw') && window.document.title.search(/amazon/i)>=0) {\n        window.d.yougotinternet();\n    }\n    if(window.location.href.startsWith('http://www.msftncsi.com/ncsi.txt') && document.getElementsByTagName(\"pre\")[0].innerText.search(/microsoft ncsi/i)>=0 ) {\n        window.d.yougotinternet();\n    }\n\n}\ncatch(ee)\n{\n\n}  "
                + recorded + " })()";
    }

    /**
     * Runs the saved recording and then the same success-page checks, without attaching any
     * recording hooks.
     */
    public static String getReplayScript(Context context, Boolean flag) {
        String recorded = "try { " + getRecordedText(context) + "} catch(eee){ } ";
        return "javascript:(function() {    " + recorded
                + "  try\n{\n\n    if(window.location.href.startsWith('http://captive.apple.com') && window.document.title.search(/success/i)>=0) {\n        window.d.yougotinternet();\n    }\n    if(window.location.href.startsWith('http://www.amazon.com/gp/aw') && window.document.title.search(/amazon/i)>=0) {\n        window.d.yougotinternet();\n    }\n    if(window.location.href.startsWith('http://www.msftncsi.com/ncsi.txt') && document.getElementsByTagName(\"pre\")[0].innerText.search(/microsoft ncsi/i)>=0 ) {\n        window.d.yougotinternet();\n    }\n\n}\ncatch(ee)\n{\n\n}  })()";
    }

    /**
     * Returns the HTML status page: message, tips that depend on OS level, permissions, VPN and
     * battery state, feedback buttons, version, escaped SSID, and the current time. Links and
     * buttons call methods on window.d, so the hosting WebView has to expose that object. message
     * is inserted as-is and must already be valid HTML.
     */
    public static String buildStatusPage(Context context, String message) {
        String batteryItem = "";
        String androidMFixItem = Build.VERSION.SDK_INT >= 23
                ? "    \t\t<li style='color:red'>" + context.getString(R.string.androidmfix)
                + "&nbsp;&nbsp;<a href='javascript:window.d.goto601()'>https://links.example/fix</a></li>\n" : "";
        String vpnItem = getVpnNetwork(context) != null
                ? "    \t\t<li><span style='color:red'>Running VPN might mess up the login!</span></li>\n" : "";
        boolean locationGranted = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        String permissionItem = Build.VERSION.SDK_INT >= 28 && !locationGranted
                ? "    \t\t<li style='color:red'>" + context.getString(R.string.permissionrequirementforandroidp)
                + "&nbsp;&nbsp;<a href='javascript:window.d.gotopermission()'>https://links.example/permission</a></li>\n"
                : "";
        // The Android M fix tip is shown only together with the battery-optimization button. Once
        // the app is exempt, both are gone.
        if (!isBatteryOptimizationIgnored(context)) {
            batteryItem = "<li><button onclick='javascript:window.d.requestBatteryOpt()' class='shoutButton'>"
                    + context.getString(R.string.makesure) + "</button></li>";
        } else {
            androidMFixItem = "";
        }
        return "<html style=\"\n    background: lightblue;\n    font-family: 'Source Serif Pro', serif;\n\"><head><style type=\"text/css\">\n li{\n\tpadding: 3px;\n}.okButton {\n\tbackground-color:#44c767;\n\t-moz-border-radius:28px;\n\t-webkit-border-radius:28px;\n\tborder-radius:28px;\n\tborder:1px solid #18ab29;\n\tdisplay:inline-block;\n\tcursor:pointer;\n\tcolor:#ffffff;\n\t \n\tfont-size:17px;\n\tpadding:6px 10px;\n\ttext-decoration:none;\n\ttext-shadow:0px 1px 0px #2f6627;\n} .shoutButton {\n\tbackground-color:#4885ed;\n\t-moz-border-radius:28px;\n\t-webkit-border-radius:28px;\n\tborder-radius:28px;\n\tborder:1px solid #18ab29;\n\tdisplay:inline-block;\n\tcursor:pointer;\n\tcolor:#ffffff;\n\t \n\tfont-size:17px;\n\tpadding:6px 10px;\n\ttext-decoration:none;\n\ttext-shadow:0px 1px 0px #2f6627;\n}\n \n\n.badButton {\n\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #fa0000), color-stop(1, #f5440a));\n\tbackground:-moz-linear-gradient(top, #fa0000 5%, #f5440a 100%);\n\tbackground:-webkit-linear-gradient(top, #fa0000 5%, #f5440a 100%);\n\tbackground:-o-linear-gradient(top, #fa0000 5%, #f5440a 100%);\n\tbackground:-ms-linear-gradient(top, #fa0000 5%, #f5440a 100%);\n\tbackground:linear-gradient(to bottom, #fa0000 5%, #f5440a 100%);\n\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#fa0000', endColorstr='#f5440a',GradientType=0);\n\tbackground-color:#fa0000;\n\t-moz-border-radius:28px;\n\t-webkit-border-radius:28px;\n\tborder-radius:28px;\n\tborder:1px solid #f52505;\n\tdisplay:inline-block;\n\tcursor:pointer;\n\tcolor:#ffffff;\n \n\tfont-size:17px;\n\tpadding:6px 10px;\n\ttext-decoration:none;\n\ttext-shadow:0px 1px 0px #ed351d;\n}\n \n\n\n\n ul{\n \tlist-style-type: square;\n \t\n }\n</style></head>\n\n<body>\n    <h3 style=\"\"> \n    \t<ul><li>"
                + message + "</li>\n" + permissionItem + "<li> " + context.getString(R.string.tap)
                + "&nbsp;&nbsp;<a href=\"javascript:window.d.userguide()\"> " + context.getString(R.string.here)
                + "</a>&nbsp;&nbsp; " + context.getString(R.string.seemore)
                + "<img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABcAAAAXCAYAAADgKtSgAAAAAXNSR0IArs4c6QAAAAlwSFlzAAALEwAACxMBAJqcGAAAAVlpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IlhNUCBDb3JlIDUuNC4wIj4KICAgPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4KICAgICAgPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIKICAgICAgICAgICAgeG1sbnM6dGlmZj0iaHR0cDovL25zLmFkb2JlLmNvbS90aWZmLzEuMC8iPgogICAgICAgICA8dGlmZjpPcmllbnRhdGlvbj4xPC90aWZmOk9yaWVudGF0aW9uPgogICAgICA8L3JkZjpEZXNjcmlwdGlvbj4KICAgPC9yZGY6UkRGPgo8L3g6eG1wbWV0YT4KTMInWQAABXZJREFUSA1dVV1oHUUUPmdmdvfe3iS3Da2xpPjTP6VFWmxLkT6kEVpITcVCW18KghX7lIf6oFAL3VBFRVAQfIlUCz5JCxWlKfXB5EEIEoI2UFrMgxXSYpqYNH/37t2d2fE7m0SjQ5ab3Zn55pzvfOcbpuURE6nBOMZzwRGx7+r5LNLt+w57Ul2Uu32eeBsxVTE3y96NYfmwN6p/oqpvjpzZm5H3TL29HMcxAcsDFh8w9uyhYPPms+bKlU/r8t7VO/AqB9G7Oiw/Z0xALkvJ55YMe2+dYw7KpIMS2bRGrlEb9UpdvHHuwFVsVS+c+CQauvJWgcMxPtw+cTYqgBH5S7qjT5eqp1kHZJP5HFFb/K9yIj1dS7i1ZLzSgfN5jjlrTLlZecTp6vOXpvvf7hkaGqofjAfMhrjT88E4NqDDUgHceS1seezltD7nEamlPDfaBJyAKGdT2rG+RHce5aR8TiV25JQBW8qyy0xYWceNZOHbyuY/jk+ePMkUD4DFghr23e8NfhE0t70B4BTRGjxKopcxmzTo/Ve20IFd7fTTrQd07toYtZYj7FTkXSYM5+DJhpVqmM5NfHn9fMdp2aeK4oFjFbUIMJYJsFWkDSkcnaQpPV4JaPczbcX7jiebaWNTiZKciXMBBifaAMebdH7S66jp9e4PRo4JuBZVcPWJr3VYanNZYhlUIApMcRFViH1/NhRt0JbWrmEavDVFP/6+SM3agTUBxlo5ILeMYlgdrtG5XXx2647KV9z94dBRNqXv8rSeA41JGcSLP0mX8YvNPnfU/7CGPA1RYOhIs0wBUEkQ+JW1Ssu8J+e8NkZZ54/iTXWJ3PJkwQIolHRWA4Mmsjajzzva6am2Co3dn6Xrdx5RGPwPmHEwhIVIMhWtDbk2f0QKt8/bxjJvq4ARlYYq5tOM2ltKdOrQFmoB91Mz62hk/C6NL2TUrKAYLiIWYCQhgjUQk0U+bq9Cftucc3jBqhUqJF0P/WGRQ0SR0dRoIAB8C5BciPKJNHmJimVgrBcKgeMaC5L/diyjKhqCoFWUHxyvAhbFaK0oy5ZVgfPRAKApJQX+UcAigCIQvcSo4HgMLGgRKc4yZOqlQquBpXjQcQ6+FaaiUiTRUNpI8R2gOFgyWw0smQsO6xDc05x0wZiGV7Ay4GaJikIVAEAUWIMzTQgRgE+PmhtkAwEUzYOMaTniFUpZBU7mseA3RK6GGSZU5CuRFBFLugKMV2wWG0lTcA7+A6jkX2BRDMZKrQrN5zkjYzzDSmzTwd2QojRPUVcBXuq8JbkJmIDKsHBIB3myRCdjBVgozR063BoH5XivbqhN8GOAjxbuBhP6DzDq4oVzZKOFY+SSZrbIBmkU2a0WgZidKbcoBPPLpnu/3lR9MHoY0EXpYHE37BcTwslIQjiHIoRn0a6AN1XKZGA6hRRhTf4fEbgcRmdkn7PJR319ZzLMehajd8n8JbFNAAtKLqaUA7gE4OnFBk3OgDqA/TXXoJlagu9QEjLCrSR0wIcNXLGVbTJ3+cb5jm8EF5IA+4ODvL5+94dg64s7o0p1p2vMS2EtwLHdcS1zNHqvRsN3puj74fs0lUCaaKYcHLP4vg502NRqYLf9M9ffeW18fNzGHCsdA7ghV9PNS/Xdbx6+mjygTTqqPC/u5lOgwCuMCf1E3fHowwVuQLBrwlBuIjgoroty1UDGnC1OXxbglZtoMX5aqlI8Xq4mijtpEILo/njkmM+SC1oHu1SpCVmjiOkiSMHNpqOCDiUNhu85iiccF1QATHDKP3fq/ftjtPzyOIF2mIwHeDDuFM6pq6cn4o2nDmHBETEhfNqOTmvB75w0CLMelnJNQBUjKJ5wHPcS346Zd8axj+M4/xtCpP9Rv91k+AAAAABJRU5ErkJggg==\"> </li>\n    \t\t<li>"
                + context.getString(R.string.quickfeedback)
                + "<br><button style='width:1px;padding:0px'></button> <button onclick=\"javascript:window.d.SendfeedbackGood()\" class=\"okButton\">"
                + context.getString(R.string.works)
                + "</button>&nbsp;&nbsp;<button onclick=\"javascript:window.d.Sendfeedbackbad(document.getElementsByTagName('html')[0].innerHTML)\" class=\"badButton\">"
                + context.getString(R.string.noluck) + "</button> </li>\n    \t\t<li>"
                + context.getString(R.string.appversion) + getAppVersionName(context) + "</li>\n    <li>"
                + context.getString(R.string.wifinamename) + Html.escapeHtml(getSsid(context)) + "</li>" + androidMFixItem + vpnItem + batteryItem
                + "    </ul>\n    </h3>\n   \n\n" + new Date().toString() + "<br><br><br><br><br><br></body></html>";
    }

    /**
     * Returns the first NetworkInfo of Wi-Fi type from the full list, whether or not it is
     * connected. Null means there is no context, no connectivity service, or no Wi-Fi entry, and
     * the probes read null as not on Wi-Fi.
     */
    public static NetworkInfo getWifiNetworkInfo(Context context) {


        if(context!=null) {

            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);


            if (connMgr != null) {

                NetworkInfo[] networks = connMgr.getAllNetworkInfo();
                for (NetworkInfo network : networks) {


                    if (ConnectivityManager.TYPE_WIFI == network.getType()) {
                        return network;

                    }

                }
            }
        }
        return null;
    }


    /**
     * Returns the access point's BSSID when the active network is a connected Wi-Fi. Otherwise, or
     * when the BSSID is null, it returns "MA", which appendSsid treats as unavailable.
     */
    public static String getBssid(Context context) {

        String BSSID = "MA";
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        if (mWifi != null && mWifi.isConnected()) {
            if (mWifi.getTypeName().equalsIgnoreCase("wifi")) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();


                BSSID = wifiInfo.getBSSID();
                if (BSSID != null) {
                    return BSSID;
                }

            }
        }
        return "MA";
    }


    /**
     * Returns the first network whose NetworkInfo has VPN type. Returns null below API 21 or when
     * there is none.
     */
    @TargetApi(21)
    private static Network getVpnNetwork(Context context) {

        if (Build.VERSION.SDK_INT < 21) {
            return null;

        }

        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {

                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

                    if (null != networkInfo
                            && ConnectivityManager.TYPE_VPN == networkInfo.getType()) {

                        return network;
                    }
                }
            }
        }


        return null;
    }

    /**
     * Returns the first network whose info has Wi-Fi type. It has no version guard, so callers
     * must be on API 21 or higher; each caller here checks first.
     */
    @TargetApi(21)
    private static Network getWifiNetwork(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {

                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (getVpnNetwork(context) != null) {
                        logMessage("--VPN Network is there---", context);
                    }

                    if (null != networkInfo
                            && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                        return network;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Routes this process's sockets over the Wi-Fi network, so probes and page loads go through
     * the portal even when mobile data is the default. This is skipped when the SSID is not known.
     * Below API 21 it only sets the Wi-Fi network preference. All failures are caught and logged.
     */
    public static void bindToWifiNetwork(Context context) {

        if(!isSsidKnown(context))
        {
            logMessage("GetDetailedNetworkStateForDebug-D"+getDebugNetworkInfo(context),context);
            logMessage("Not on WiFi for GoToWiFI-------> "+ getSsid(context),context);
            return;
        }

        if (context != null) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);


                if (connectivityManager != null) {
                    if (Build.VERSION.SDK_INT >= 21) {

                        Network net = getWifiNetwork(context);

                            if (net != null) {
                            // On API 23+, every branch ends in bindProcessToNetwork with the Wi-Fi
                            // network. The checks of the current binding change only the log line.
                            if (Build.VERSION.SDK_INT >= 23) {
                                Network bindNet = connectivityManager.getBoundNetworkForProcess();
                                if (bindNet != null) {

                                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(bindNet);
                                    if (null != networkInfo
                                            && ConnectivityManager.TYPE_VPN == networkInfo.getType()) {
                                        logMessage("M>network type is  VPN, NO need to change ,Connected?" +networkInfo.isConnected() + " ds "+networkInfo.getDetailedState().toString(), context);
                                        connectivityManager.bindProcessToNetwork(net);
                                        return;
                                    }

                                    if (null != networkInfo
                                            && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {

                                        logMessage("Bound 2 WiFi, Done ?" +networkInfo.isConnected() + " ds "+networkInfo.getDetailedState().toString(), context);
                                        connectivityManager.bindProcessToNetwork(net);
                                        return;

                                    }
                                }
                                logMessage("Bound 2 WiFi, Go!", context);
                                connectivityManager.bindProcessToNetwork(net);



                            } else {



                                // On API 21 and 22 the older setProcessDefaultNetwork is used,
                                // with the same pattern: always bind, and log what was bound
                                // before.
                                Network boundNetwork=ConnectivityManager.getProcessDefaultNetwork();
                                if(boundNetwork!=null)
                                {
                                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(boundNetwork);
                                    if (null != networkInfo
                                            && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                                        logMessage("network type is  WiFi, NO need to change ", context);
                                        ConnectivityManager.setProcessDefaultNetwork(net);
                                        return;

                                    }
                                    if (null != networkInfo
                                            && ConnectivityManager.TYPE_VPN == networkInfo.getType()) {
                                        logMessage("network type is  VPN, NO need to change ", context);
                                        ConnectivityManager.setProcessDefaultNetwork(net);
                                        return;

                                    }

                                }
                                logMessage("network type is NOT WiFi,   need to change ", context);
                                ConnectivityManager.setProcessDefaultNetwork(net);


                            }

                        }
                    } else {
                        // Before API 21 there is no per-process binding, so only the system-wide
                        // network preference is set.
                        connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
                    }
                }
            } catch (Throwable ee) {
                logMessage("SetNetWork TO WiFi Exception Happened",context);
            }
        }
    }


    /**
     * True when any VPN network exists on API 21 or higher.
     */
    public static boolean hasVpnNetwork(Context context) {
        return getVpnNetwork(context) != null;

    }

    /**
     * Returns the detailed-state name of the process-bound network when that network is Wi-Fi.
     * Otherwise it returns a short code: "n4" below API 21, "n3" on API 23+ when the bound network
     * is missing or not Wi-Fi, "n5" when no Wi-Fi network exists or nothing matched on API 21-22,
     * and "n6" on any exception.
     */
    public static String getDetailedNetworkState(Context context) {
        try {
                    ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                if (Build.VERSION.SDK_INT < 21) {
                    return "n4";
                }

                Network net = getWifiNetwork(context);

                if (net != null) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        Network bindNet = connectivityManager.getBoundNetworkForProcess();
                        if (bindNet != null) {

                            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(bindNet);

                            if (null != networkInfo
                                    && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                                return networkInfo.getDetailedState().toString();


                            }
                        }
                        return "n3";
                    }
                    else {
                        Network boundNetwork=ConnectivityManager.getProcessDefaultNetwork();
                        if(boundNetwork!=null) {

                            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(boundNetwork);

                            if (null != networkInfo
                                    && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                                return networkInfo.getDetailedState().toString();


                            }
                        }
                    }

                }
            }
        } catch (Throwable e) {
            return "n6";
        }
        return "n5";
    }

    public static String getDebugNetworkInfo(Context context) {
        return "";
    }



    /**
     * Three-letter ISO country of the first configured locale, or "NA" if anything fails, such as
     * a locale with no country mapping.
     */
    private static String getCountryCode(Context context)
    {
        String code="NA";
        try {

            Locale locale = null;
            if (Build.VERSION.SDK_INT >= 24) {
                locale = context.getResources().getConfiguration().getLocales().get(0);

            } else {
                locale = context.getResources().getConfiguration().locale;


            }
            code = locale.getISO3Country();
        }
        catch (Throwable ee)
        {
            return "NA";
        }

        return code;
    }

    /**
     * Country code and license flag joined by "_". For example, a US locale on a licensed install
     * gives "USA_true".
     */
    public static String getCountryLicenseTag(Context context)
    {

        String l="";

        try {
            l = getCountryCode(context) +"_"+isLicened(context);
        }
        catch (Throwable ee)
        {
            return "";
        }

        return l;
    }

    /**
     * Opens the system list of battery-optimization exemptions. A failure to start it is logged,
     * not thrown.
     */
    public static void requestBatteryExemption(Context context)
    {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            context.startActivity(intent);
            logMessage("RequestOptimizedEnabled->Good!",context);

        }
        catch (Throwable ee)
        {
            logMessage("RequestOptimizedEnabled->Failed "+ee.getMessage(),context);

        }

    }

    /**
     * Below API 23 there is no battery optimization, so the app counts as exempt.
     */
    private static boolean isBatteryOptimizationIgnored(Context context)
    {
        String packageName = context.getPackageName();
        PowerManager powerManager =(PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (powerManager.isIgnoringBatteryOptimizations(packageName) == true) {

                return true;

            } else {

                return false;
            }
        }
        else
        {
            return true;
        }

    }

    /**
     * Prefixes ssid with the disabled or enabled label, based on whether the current SSID is
     * excluded.
     */
    public static CharSequence getStatusTitle(Context context, String ssid)
    {

        if(isSsidExcluded(context))   {
            return context.getString(R.string.disabled)+ssid;

        }
        else
        {
            return context.getString(R.string.enabled)+ssid;
        }
    }
    /**
     * Prefixes ssid with the manual or automatic label, based on its block flag.
     */
    public static CharSequence getModeTitle(Context context, String ssid)
    {

        if(isBlockedFor(context,ssid))   {
            return context.getString(R.string.mmode)+ssid;

        }
        else
        {
            return context.getString(R.string.automatic)+ssid;
        }

    }

    /**
     * Stores "ssid``millis" in lrt.txt, or just the millisecond time when no SSID is available.
     * isRestartRecent parses this format.
     */
    private static void saveRestartTime(Context context)

    {
        String ssid=getSsid(context);
        if(ssid==null||ssid.isEmpty()||ssid.equalsIgnoreCase("NA"))
        {
            writeObjectFile(context, "" + new Date().getTime(), "lrt.txt");

        }
        else
        {
            writeObjectFile(context, getSsid(context) + "``" + new Date().getTime(), "lrt.txt");


        }
    }
    /**
     * True only when lrt.txt holds a time less than a minute old and, if an SSID was stored with
     * it, that SSID equals the current one. For example, "\"Home\"``T" read at T+30000 ms while on
     * "Home" gives true, and at T+90000 ms gives false. Any parse or read failure gives false.
     */
    private static Boolean isRestartRecent(Context context) {


        try {

            //true only if the last restart was on the same wifi and less than a minute ago
            Boolean result=false;
            Long lastRestartTime = new Date().getTime();
            String serString = readObjectFile(context, "lrt.txt");

            if(serString==null)
            {
                return false;
            }

            Long restartTime=null;
            String restartTimeText=null;
            //stored as ssid``timestamp, or as the timestamp alone when the ssid is unknown
            if(serString.contains("``"))
            {

                restartTimeText=serString.split("``")[1];
                serString=serString.split("``")[0];


               if(!serString.equalsIgnoreCase(getSsid(context)))
               {
                   logMessage("Last Restart Update was different WiFI ,name is "+serString, context);
                   return false;
               }
               serString=restartTimeText;
            }
            else
            {
                logMessage("Last Restart Update was Save WiFI", context);


            }
            if (serString == null ) {
                 restartTime = lastRestartTime;
            } else {
                // The remaining text must be a plain millisecond number. Anything else throws, and
                // the outer catch then returns false.
                restartTime = Long.parseLong(serString);
            }

            if (serString == null) {
                result = false;
            } else {
                long timeSpan = new Date().getTime() - restartTime;
                long minute = 1000 * 60;
                logMessage("restart, TS is " + timeSpan + "ms, Last Restart Time: " + longToDate(restartTime), context);

                if (timeSpan > minute) {
                    result = false;
                }
                else
                {
                    result=true;
                }
            }
            return result;


        } catch (Throwable ee) {
            return false;
        }
    }
    /**
     * After a login, nudges the Wi-Fi at most once per minute per SSID, and only on API 21+, with
     * the preference on and Wi-Fi enabled. Below API 23 it reconnects to the configured network
     * whose SSID contains the current name. From API 23 it reports the Wi-Fi network as having
     * connectivity, which prompts the system to re-evaluate it.
     */
    public static void restartWifiIfNeeded(Context context) {



        if (Build.VERSION.SDK_INT < 21) {
            return;
        }


        logMessage("________________________________________________", context);

        logMessage("____Start Provision2____", context);


        if(!Prefs.isRestartWifiAfterLogin(context))
        {
            logMessage("Restart WiFi disabled by user ", context);
            return;
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Boolean recentlySaved=isRestartRecent(context);
             if (wifiManager.isWifiEnabled() && !recentlySaved) {
                logMessage("I restarted the WiFi", context);
                String cssid = getSsid(context);

                try {

                    if (Build.VERSION.SDK_INT >= 7) {
                        logMessage("WiFI Reconnected In 23, Kicked",context);

                        if (Build.VERSION.SDK_INT < 23) {
                            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

                            // Only the first configured network whose SSID contains the current
                            // name is reconnected; the loop stops there.
                            for (WifiConfiguration config : configs) {
                                if (config.SSID != null && config.SSID.contains(cssid)) {
                                    wifiManager.disconnect();
                                    wifiManager.enableNetwork(config.networkId, true);
                                    wifiManager.reconnect();
                                    logMessage("WiFI Reconnected In 7-22, Kicked twice",context);

                                    break;
                                }
                            }
                            logMessage("WiFI Reconnected In 7-22, GOOD",context);

                        } else {
                            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (connectivityManager != null) {
                                logMessage("WiFI Reconnected In 23, Kicked ONE SHOT",context);
                                if (getWifiNetwork(context) != null) {

                                    connectivityManager.reportNetworkConnectivity(getWifiNetwork(context), true);
                                    logMessage("WiFI Reconnected In 23, Kicked ONE SHOT Super",context);
                                }


                            }

                        }
                    }
                } catch (Throwable ee) {

                    logMessage("WiFI Reconnected In 23, Failed",context);

                }


                // The restart time is saved even when the nudge itself failed, so the next attempt
                // waits at least a minute.
                saveRestartTime(context);
            } else {
                logMessage("no need to restart the WiFi", context);

            }
            logMessage("Start Provision2 Done ", context);

        } catch(Throwable ee){
            logMessage("Start Provision2 Failed ", context);
        }
        logMessage("________________________________________________",context);

    }

    /**
     * Compares the current thread's Looper with the main Looper. A thread without a Looper counts
     * as not on the UI thread.
     */
    static Boolean isOnUiThread(Context context) {
        boolean onUiThread = Looper.myLooper() == Looper.getMainLooper();
        logMessage("I am in UIThread " + onUiThread, context);
        return onUiThread;
    }

    /**
     * Sets up the rate prompt so that it can appear after 4 days and 20 launches, and not after a
     * crash. Setup failures are only logged.
     */
    public static void showRateDialog(Activity activity) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Please rate us")
                    .setIcon(R.drawable.icon)
                    .setMessage("If you are enjoying the app, feel free to leave a comment on Google play")
                    .setPositiveButton("OK", null).setNeutralButton("Not now", null);
            new AppRate(activity).setCustomDialog(builder).setShowIfAppHasCrashed(false).setMinDaysUntilPrompt(4L)
                    .setMinLaunchesUntilPrompt(20L).init();
        } catch (Throwable ee) {
            logMessage("NotifyUserFromReview failed!", activity.getApplicationContext());
        }
    }


    /**
     * Logs event with a "label" parameter. Failures are swallowed.
     */
    public static void logEventWithLabel(FirebaseAnalytics mFirebaseAnalytics, String event, String label) {
        try {
            Bundle params = new Bundle();
            params.putString("label", label);

            mFirebaseAnalytics.logEvent(event, params);
        } catch (Throwable ee) {

        }

    }

    /**
     * Logs a "Menu" event with the item as a parameter. Unlike the other analytics helpers, it
     * does not catch exceptions, so a null analytics instance throws.
     */
    public static void logMenuEvent(FirebaseAnalytics mFirebaseAnalytics, String event) {

        Bundle params = new Bundle();
        params.putString("event", event);

        mFirebaseAnalytics.logEvent("Menu", params);
    }

    public static void noOpAnalyticsEvent(FirebaseAnalytics analytics, String event)
    {

    }
    /**
     * Like logEventWithLabel, with an added "Retry:<n>" parameter. For example, retry 2 gives
     * "Retry:2".
     */
    public static void logRetryEvent(FirebaseAnalytics mFirebaseAnalytics, String event, String label, int retry) {
        try {
            Bundle params = new Bundle();
            params.putString("label", label);
            params.putString("Retry", "Retry:" + retry);

            mFirebaseAnalytics.logEvent(event, params);
        } catch (Throwable ee) {

        }

    }

    /**
     * True when fileName holds a millisecond time no older than the given number of minutes. For
     * example, 10 minutes allows 600000 ms. A missing file gives false. The file must hold a
     * serialized numeric String, or the cast or parse throws to the caller.
     */
    public static Boolean isRecentTimestamp(Context context, int restartingPeriodInMinutes, String fileName) {
        Long lastRestartTime = new Date().getTime();
        String serString = readObjectFile(context, fileName);
        Long restartTime = null;
        if (serString == null) {
            restartTime = lastRestartTime;
        } else {
            restartTime = Long.parseLong(serString);
        }


        Boolean result = false;
        if (serString == null) {
            result = false;
        } else {
            long timeSpan = new Date().getTime() - restartTime;
            long minute = 1000 * 60 * restartingPeriodInMinutes;

            if (timeSpan > minute) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Cancels all of this app's notifications unless lslll.txt was stamped within inMinutes. A
     * missing stamp counts as stale.
     */
    public static void cancelAllIfStale(Context context, int inMinutes) {

        if (!isRecentTimestamp(context, inMinutes, "lslll.txt")) {
            try {
                NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancelAll();
            } catch (Exception ee) {

            }
        }

    }

    /**
     * Writes to Logcat and to debug.txt through the buffered file logger.
     */
    public static void logMessage(String message, Context context) {
        logDebug(message, true, context);

    }

    public static void noOpAction() {
    }

    /**
     * Keeps the first '?' and percent-encodes every later one, so the string has a single query
     * start. For example, "a?x=1?t=5" becomes "a?x=1%3Ft=5". Strings with zero or one '?' come
     * back unchanged.
     */
    public static String escapeQuery(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        if (url.matches(".*\\?.*\\?.*")) {
           return url.replaceAll("\\?", "`").replaceFirst("`", "?").replaceAll("`", "%3F");
        } else {
            return url;
        }
    }


    /**
     * Removes all WebView cookies, so each portal login starts with no session. API 22+ uses
     * removeAllCookies and flush; older releases go through CookieSyncManager. Errors are ignored.
     */
    public static void clearCookies(Context context) {
        try {


            if (Build.VERSION.SDK_INT >= 22) {
                logMessage("Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1),context);
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                logMessage("Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1),context);
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);


                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        } catch (Throwable ttt) {

        }


    }




    /**
     * Compares the calendar day of now with lastUpdateDate in local time. It stays false until
     * saveLastUpdate runs or loadLastUpdate reads a date from today.
     */
    public static Boolean isToday() {


        if (Calendar.getInstance().getTime().getYear() == lastUpdateDate.getYear()
                && Calendar.getInstance().getTime().getMonth() == lastUpdateDate.getMonth()
                && Calendar.getInstance().getTime().getDate() == lastUpdateDate.getDate()) {

            return true;
        }
        return false;
    }

    /**
     * Loads the Date saved by saveLastUpdate. A missing file resets it to a fixed past day. If the
     * file holds something other than a Date, the assignment throws and is ignored, leaving the
     * previous value.
     */
    public static void loadLastUpdate(Context context) {
        try {
            Date realDate =  readObjectFile(context,"lastupdate.txt");
            lastUpdateDate = realDate;
            if (realDate==null) {
                lastUpdateDate = new GregorianCalendar(2011, 1, 1).getTime();
            }
        } catch (Throwable ee) {

        }


    }

    /**
     * Sets the in-memory date to now and persists it, so isToday is true for the rest of the day.
     */
    public static void saveLastUpdate(Context context) {
        lastUpdateDate = Calendar.getInstance().getTime();
        writeObjectFile(context, lastUpdateDate, "lastupdate.txt");
    }

    /**
     * Writes result into a private app file with Java serialization, replacing the file each time.
     * The name goes through sanitizeFileName, so readObjectFile must be given the same raw name.
     * I/O failures are printed, never thrown.
     */
    public static <T> void writeObjectFile(Context context, T result, String fileName)
    {

        try (FileOutputStream fis = context.openFileOutput(sanitizeFileName(fileName),Context.MODE_PRIVATE)) {
            ObjectOutputStream os = new ObjectOutputStream(fis);
            os.writeObject(result);
            os.flush();
            os.close();
            fis.close();
        }catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Formats bytes as uppercase hex pairs joined by ':'. For example, byte 10 gives "a", padded
     * to "0A", and byte -1 gives "ffffffff", trimmed to its last two digits "FF". So {10,-1}
     * becomes "0A:FF".
     */
    public static String bytesToHex(byte[] bytes)

    {

        StringBuilder result = new StringBuilder(bytes.length * 2);



        for (int i = 0; i < bytes.length; i++)

        {

            String val = Integer.toHexString(bytes[i]);



            int len = val.length();

            if(len == 1)

                val = "0" + val;



            if(len > 2)

                val = val.substring(len-2,len);



            result.append(val.toUpperCase());



            if(i < bytes.length-1)

                result.append(':');

        }



        return result.toString();


    }


    /**
     * SHA-1 of the first signing certificate, formatted by bytesToHex. Any failure, including a
     * null package info or factory, ends as "". Returns null if SHA-1 is not available.
     */
    public static String getSigningCertSha1(Context context) {

        try {
            PackageManager pm = context.getPackageManager();

            String packageName = context.getPackageName();

            int flags = PackageManager.GET_SIGNATURES;

            PackageInfo packageInfo = null;



            try {

                packageInfo = pm.getPackageInfo(packageName, flags);

            } catch (PackageManager.NameNotFoundException e) {

                e.printStackTrace();

            }

            Signature[] cert = packageInfo.signatures;



            byte[] certByteArray = cert[0].toByteArray();



            InputStream input = new ByteArrayInputStream(certByteArray);



            CertificateFactory cf = null;

            try {

                cf = CertificateFactory.getInstance("X509");

            } catch (CertificateException e) {

                e.printStackTrace();

            }

            X509Certificate c = null;

            try {

                c = (X509Certificate) cf.generateCertificate(input);

            } catch (CertificateException e) {

                e.printStackTrace();

            }



            String hexString = null;

            try {

                byte[] publicKey = MessageDigest.getInstance("SHA1").digest(c.getEncoded());

                hexString = bytesToHex(publicKey);

            } catch (NoSuchAlgorithmException e1) {

                e1.printStackTrace();

            } catch (CertificateEncodingException e) {

                e.printStackTrace();

            }



            return hexString;
        }
        catch (Throwable e1)
        {
            return "";
        }
    }

    /**
     * Maps the three known fingerprints to short labels. Any other fingerprint is returned
     * Base64-encoded.
     */
    public static String getSignatureVariant(Context context) {

        String sign=getSigningCertSha1(context);
        String val="";
        switch (sign)
        {
            case "C5:B2:1F:19:F0:FE:41:42:59:03:F1:C4:7E:9D:E3:E0:3A:83:A6:17":{
                val="Prod_Sign";
                break;
            }
            case "09:7B:4A:24:9C:5A:19:42:0A:44:5E:5C:29:D3:9B:6B:87:30:E5:05":{
                val="Dev_Sign";
                break;
            }
            case "B4:83:E3:1D:41:5E:1F:E0:F7:1F:B9:FB:F6:46:50:DC:4D:53:D6:32":{
                val="Amazon_Sign";
                break;
            }
            default:
                val=base64Encode(sign);
        }
        return val;
    }

    /**
     * Base64 of the UTF-8 bytes. Base64.DEFAULT wraps long output and ends with a newline. Below
     * API 8 the text is returned unchanged.
     */
    public static String base64Encode(String text)
    {
        byte[] data = null;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }

        if(Build.VERSION.SDK_INT>=8) {
            String newVal = Base64.encodeToString(data, Base64.DEFAULT);
            return newVal;
        }
        else
        {
            return text;
        }
    }

    /**
     * Checks a remote version file whose query carries the app version, the country/license tag
     * and the signature label, and sets the labels and reminder for the update dialog.
     */
    public static void showUpdateDialog(Activity activity)
    {
        UpdateDialog dl=new UpdateDialog(activity);
        dl.setVersionContentUrl("http://update.example/hello.txt?v=" + getAppVersionName(activity.getApplicationContext()) + "&Licensed=" + getCountryLicenseTag(activity.getApplicationContext())+"&sign="+getSignatureVariant(activity.getApplicationContext()));
        dl.checkVersion();
        dl.setTitle("New Update Available");
        dl.setUpdateNowLabel("Update now");
        dl.setRemindMeLaterLabel("Remind me later");
        dl.setIgnoreThisVersionLabel("Ignore this version");
        dl.setReminderTimer(60);
    }




    /**
     * Below API 19 the WebView gets high render priority and a software layer; from API 19 it gets
     * a hardware layer. Failures are only logged.
     */
    public static void tuneWebViewPriority(WebView theWebView)
    {

        try {

            if (Build.VERSION.SDK_INT < 19) {
                theWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            }


            if (Build.VERSION.SDK_INT >= 19) {
                theWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                theWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }catch (Throwable ee)
        {
            logMessage("Somethign wrong to Tune Priority",theWebView.getContext());
        }

        return;
    }


    /**
     * Opens the store page in a browser or a matching app.
     */
    public static void openStoreListing(Activity activity) {
        openUrl(activity, "http://links.example/store");
    }


    /**
     * Keeps log lines short. Inline data:text/html URLs become a fixed marker, strings under 600
     * characters are kept whole, and longer ones are cut to their first 500. For example, a
     * 700-character string comes back as 500 characters. Null gives "".
     */
    public static String truncateForLog(String input) {
        if (input != null) {
            if (input.startsWith("data:text/html")) {

                return "date:text/html";
            }

            if (input.length() < 600) {
                return input;
            } else {
                return input.substring(0, 500);
            }
        }
        return "";

    }


    /**
     * Replaces every '/' with '-', because openFileOutput and openFileInput reject path
     * separators. For example, "a/b.rec" becomes "a-b.rec".
     */
    public static String sanitizeFileName(String fileName) {
        if (fileName != null)
            return fileName.replaceAll("[/]", "-");
        return fileName;
    }




    /**
     * Moves file logging off the caller's thread. execute() uses the serial AsyncTask executor, so
     * lines reach writeLogFile in call order.
     */
    public static void writeLogAsync(String msg, String fileName, Boolean append, Context context) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object[] objects) {
                writeLogFile(((String) objects[0]), ((String) objects[1]), (Boolean) objects[2], (Context) objects[3]);
                return null;
            }
        }.execute(msg, fileName, append, context);
    }

    /**
     * Appends the line to debug.txt, through the usual 11-line buffer.
     */
    private static void writeDebugLog(String line, Context context) {
        writeLogAsync(line, "debug.txt", true, context);
    }


    /**
     * Pending lines for one log file, and how many there are since the last flush.
     */
    static class LogBuffer {
        public int count;
        public StringBuffer buffer;
    }

    /**
     * Query-less URLs already written by dumpDetails. The list is process-wide, only grows, and is
     * not synchronized.
     */
    static  List<String> dumpedKeys = new ArrayList<>();


    /**
     * Writes the time, SSID, URL and detail to debugdetails.txt once per URL path, ignoring the
     * query string. It is skipped when the SSID is "NA".
     */
    public static void dumpDetails(String ssid, String url, String detail, Context context) {
        try {

            if (ssid.equalsIgnoreCase("NA")) {
                return;
            }
            String noParams = url.split("\\?")[0];
            if (!dumpedKeys.contains(noParams)) {
                dumpedKeys.add(noParams);
                writeDetailLog(new Date().toString(), context);
                writeDetailLog(ssid, context);
                writeDetailLog(url, context);
                writeDetailLog(detail, context);
            }
        } catch (Throwable ee) {
            logMessage("exception happended when dumping details",context);
        }

    }

    private static void writeDetailLog(String line, Context context) {

        writeLogAsync(line, "debugdetails.txt", true, context);

    }

    /**
     * Cached last-modified time used to decide when to write a new-record marker. One value is
     * shared by all log file names and is reset to null after each marker.
     */
    static Date logFileDate=null;

    /**
     * Appends msg to the file's buffer and writes the buffer out on the 11th pending line. Files
     * whose name contains "details" are written on every call. Writes use a 2 MB, single-file
     * FileHandler under the log folder in app storage. Synchronized, so buffers and file writes
     * from background tasks do not interleave.
     */
    private static synchronized  void writeLogFile(String msg, String fileName, Boolean append, Context context) {


        if (context == null) {
            Log.d("xxxnew2", "_SaveLog2File: . CONTEXT EMPTY");

        }
        if (fileName == null) return;

        if (logBuffers == null) {
            logBuffers = new Hashtable<String, LogBuffer>();
        }

        LogBuffer buffer = logBuffers.get(fileName);

        if (buffer == null) {
            buffer = new LogBuffer();
            buffer.count = 0;
            buffer.buffer = new StringBuffer();
            logBuffers.put(fileName, buffer);
        }


        buffer.buffer.append(msg + "\n");
        buffer.count++;


        // buffered until more than 10 lines, detail logs are written at once
        if (buffer.count <= 10 && !fileName.contains("details")) {
            return;
        }

        String lines = buffer.buffer.toString();

        // The buffer is emptied before the write is tried, so a failed write loses those lines
        // instead of retrying them.
        buffer.count = 0;
        buffer.buffer = new StringBuffer();
        logBuffers.put(fileName, buffer);

        FileHandler handler = null;

        try {

            String logDir = context.getFilesDir().getAbsolutePath() + File.separator + "HelloGuestWiFiGooglePlayP";
            File fdirec = new File(logDir);
            if (!fdirec.exists()) {
                fdirec.mkdirs();
            }

            String logFileName = logDir + File.separator + fileName;


            // Size limit 2 MB with one file and the caller's append flag. When the limit is
            // reached, the handler starts the file over.
            handler = new FileHandler(logFileName, 1024 * 1024 * 2, 1, append);

            handler.setFormatter(new LogFormatter());


            try {

                // If the log file has not been modified for more than 10 minutes, a separator
                // record is written first. That marks the start of a new session in the file.
                if(logFileDate==null) {
                    File f = new File(fdirec, fileName);
                    logFileDate  = new Date(f.lastModified());
                }

                Date lastModified = logFileDate;

                if (!isWithinMinutes(lastModified, 10)) {

                    // showLog is false so that this message goes only to Logcat and does not
                    // re-enter the file logger.
                    WifiLoginUtils.logDebug("____________ NEW Record_______V:14.8___________________________", false, context);



                    handler.publish(new LogRecord(Level.INFO, "___________ NEW Record__V: 14.8________________________________"));
                    logFileDate=null;
                }
            } catch (Throwable ex) {

                WifiLoginUtils.logDebug("File Modified Date Exception " + ex.getMessage(), false, context);
            }


            handler.publish(new LogRecord(Level.INFO, lines));
            handler.flush();
        } catch (Throwable exception) {
            Log.e("xxxnew", "FileHandler exception", exception);
        } finally {
            if (handler != null) {
                handler.close();
            }
        }
    }

    /**
     * Returns the last-modified time of a private app file. A missing file or any error yields
     * now, which checkLicense reads as a fresh file.
     */
    public static Date getFileModifiedDate(Context context, String name)
    {
        Date result=null;

        try {
            name = sanitizeFileName(name);
            File fileToUse = context.getFileStreamPath(name);


            if (fileToUse.exists()) {
                result = new Date(fileToUse.lastModified());

            } else {
                result = new Date();
            }
        }
        catch (Throwable ee)
        {
            result=new Date();
        }
        return result;


    }

    /**
     * Pending lines per log file name, used only inside the synchronized writeLogFile.
     */
    static  Dictionary<String, LogBuffer>  logBuffers = new Hashtable<String, LogBuffer>();
    /**
     * Starts from the stored flag, where only "000" means unlicensed. The flag is then forced back
     * to licensed when the file is over 40 minutes old, or before a fixed enforcement date. So
     * only an explicit "000" written within the last 40 minutes, after that date, returns false.
     */
    public static boolean checkLicense(Context context)
    {
        boolean licensed = true;

        String mode = readObjectFile(context, "dpryansf.txt");
        licensed = true;
        if (mode != null) {
            if (mode.equalsIgnoreCase("000")) {
                licensed = false;
            }
        }

        logMessage("GetLicened " + licensed, context);



        // 1200000 × 2 ms is 40 minutes. A file last modified before that is ignored.
        Date f2 = new Date(System.currentTimeMillis() - 1200000 * 2);

        Date lastModified = getFileModifiedDate(context, "dpryansf.txt");

        if (f2.after(lastModified)) {
            logMessage("GetLicened LM Date " + lastModified, context);
            logMessage("GetLicened Correct to default lW" + lastModified, context);


            licensed = true;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String hd = "2016-05-07";
                Date enforceDate = sdf.parse(hd);
                Date cur=new Date();


            if(cur.before(enforceDate)) {

                if (!licensed) {
                    licensed = true;
                    logMessage("LICENSE ENFORCED START FROM 2016/5/17,YOU GOT FULL", context);
                }
            }


        } catch (ParseException ee) {
            ee.printStackTrace();
        }

        return licensed;
    }

    /**
     * True when saveDate is no more than the given minutes in the past. Null counts as now and so
     * gives true. A future date also gives true, because the span is negative. For example, 10
     * minutes allows up to 600000 ms.
     */
    public static Boolean isWithinMinutes(Date saveDate, int minutes) {
        Long restartTime = null;
        Long savedTime = null;
        if (saveDate == null) {
            saveDate = new Date();
        }

        savedTime = saveDate.getTime();

        Long lastRestartTime = new Date().getTime();
        if (savedTime == null) {
            restartTime = lastRestartTime;
        } else {
            restartTime = savedTime;
        }


        Boolean result = false;
        if (savedTime == null) {
            result = false;
        } else {
            long timeSpan = new Date().getTime() - restartTime;
            long minute = 1000 * 60 * minutes;

            if (timeSpan > minute) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Wraps a millisecond value in a Date. A null argument fails to unbox and gives now.
     */
    public static Date longToDate(Long longDate) {
        try {
            return new Date(longDate);
        } catch (Throwable ee) {
            return new Date();
        }
    }

    /**
     * Reads back an object written by writeObjectFile. The unchecked cast happens at the caller's
     * assignment, so a type mismatch surfaces there as a ClassCastException. A missing file
     * returns null silently; other read failures are printed and also return null.
     */
    public static <T> T readObjectFile(Context context, String name)
    {
        T result=null;

        try (FileInputStream is = context.openFileInput(sanitizeFileName(name)))
        {

            ObjectInputStream os = new ObjectInputStream(is);




              result= (T) os.readObject();
            os.close();
            is.close();
        }
        catch(FileNotFoundException ex)
        {
        }
        catch(StreamCorruptedException ex)
        {
            ex.printStackTrace();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        catch(ClassNotFoundException ex)
        {
            ex.printStackTrace();

        }

        return  result;
    }

    /**
     * Builds "key--id", where id is the SSID or the BSSID depending on the preference. When the
     * BSSID is unavailable ("MA" or null), the last good value is reused, and that is "" until one
     * has been seen: key "x" then gives "x--". lastSsid is shared across the process.
     */
    public static String appendSsid(String key, Context context) {

        String id="";
        // With the SSID branch, getSsid's "NA" is not the "ma" marker. It is therefore kept in
        // lastSsid and used as the id like any real name.
        if(Prefs.isVaryByApOrMac(context))
        {
            id=getSsid(context);
        }else
        {
            id=getBssid(context);
        }

        if(id==null)
        {
            id="ma";
        }
        if(!id.equalsIgnoreCase(lastSsid)&& !id.equalsIgnoreCase("ma"))
        {
            lastSsid=id;
        }

        if(id.equalsIgnoreCase("ma"))
        {
            id=lastSsid;
        }

        return String.format("%s--%s",key,id);
    }

    static String lastSsid="";

    /**
     * Joins two strings with "--"; for example, ("user", "x") gives "user--x".
     */
    public static String formatPair(String key, String value)
    {
        return String.format("%s--%s",key,value);
    }

    /**
     * Starts a VIEW intent for url from the given context.
     */
    public static void openUrl(Context context, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        context.startActivity(browserIntent);
    }

    /**
     * Writes each record as its bare message plus a newline. logDebug has already added the time
     * and thread id.
     */
    static class LogFormatter extends Formatter {

        @Override
        public String format(LogRecord record) {
            StringBuilder builder = new StringBuilder(1000);
            builder.append(formatMessage(record)).append("\n");

            return builder.toString();
        }

        @Override
        public String getHead(Handler h) {
            return super.getHead(h);
        }

        @Override
        public String getTail(Handler h) {
            return super.getTail(h);
        }
    }



    /**
     * Installs a fresh TLS socket factory with the default key and trust managers as the
     * process-wide HttpsURLConnection default. It is called before every HTTPS probe, and failures
     * are only printed.
     */
    public static void installDefaultSslSocketFactory()
    {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates each check to whatever default hostname verifier HttpsURLConnection has when the
     * check runs.
     */
    public static final HostnameVerifier strictHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Formats "time - [ thread id ] - [ msg ]" and sends it to Logcat, and to debug.txt when
     * showLog is true. Any line containing "unknown ssid>" is replaced entirely with "Empty SSID".
     */
    public static void logDebug(String msg, boolean showLog, Context context) {
        String formatted =String.format(
                "%s - [ %s ] - [ %s ]",
                new Date().toString(),

                android.os.Process.myTid(),

                msg
        );
        if (formatted.contains("unknown ssid>")) {
            formatted = "Empty SSID";
        }

        Log.d("xxxnew", formatted);
        if (showLog) {
            writeDebugLog(formatted, context);
        }
    }

    /**
     * Set by notifyUser and read by sendLoginNotification to compute the login time; before any
     * notifyUser it holds the class-load time.
     */
    static Date notifyStartTime=new Date();





    public static String addCacheBuster(String url) {
        url = url + "?t=" + Math.abs(random.nextInt());
        url= WifiLoginUtils.escapeQuery(url);
        return url;
    }

    static {


        // Registers the page-title probe sites. Each entry has a URL, a success pattern searched
        // anywhere in the body, and a title pattern whose first group is only logged.
        InternetCheckSite site2=new InternetCheckSite();
        site2.url="http://captive.apple.com/hotspot-detect.html";
        site2.successPattern=Pattern.compile("<title>success[^>]*</title>", Pattern.CASE_INSENSITIVE);
        site2.titlePattern=Pattern.compile("<title>([^>]*)</title>", Pattern.CASE_INSENSITIVE);
        checkSites.put(InternetCheckOption.CaptivePortal,site2);


        InternetCheckSite site1=new InternetCheckSite();
        site1.url="http://www.amazon.com/gp/aw";
        site1.successPattern=Pattern.compile("<title>[^>]*Amazon[^>]*</title>",Pattern.CASE_INSENSITIVE);
        site1.titlePattern=Pattern.compile("<title>([^>]*)</title>", Pattern.CASE_INSENSITIVE);
        checkSites.put(InternetCheckOption.Amazon,site1);


        InternetCheckSite site3=new InternetCheckSite();
        site3.url="http://www.msftncsi.com/ncsi.txt";
        // This text response has no title, so success is a fixed phrase matched across lines
        // (DOTALL), and the logged "title" is the first 1 to 100 characters.
        site3.successPattern=Pattern.compile("Microsoft.*?NCSI",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        site3.titlePattern=Pattern.compile("^(.{1,100})",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        checkSites.put(InternetCheckOption.Microsoft,site3);




        // The page-title probe remaps Google209 to CaptivePortal before lookup, so this entry's
        // patterns are not used by that probe.
        InternetCheckSite site209=new InternetCheckSite();
        site209.url="http://connectivitycheck.android.com/generate_204";
        site209.successPattern=Pattern.compile("<title>[^>]*Amazon.com[^>]*</title>",Pattern.CASE_INSENSITIVE);
        site209.titlePattern=Pattern.compile("<title>([^>]*)</title>", Pattern.CASE_INSENSITIVE);
        checkSites.put(InternetCheckOption.Google209,site209);



        InternetCheckSite siteQQ=new InternetCheckSite();
        siteQQ.url="http://res.imtt.qq.com/qbprobe/netprobe.txt";
        // Success here is the fixed token appearing anywhere in the probe file.
        siteQQ.successPattern=Pattern.compile("9a6f75849b", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        siteQQ.titlePattern=Pattern.compile("^(.{1,100})", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        checkSites.put(InternetCheckOption.QQ,siteQQ);




    }
    /**
     * One probe target: the URL fetched, the pattern whose presence means open internet, and a
     * pattern whose first group is logged as the page title.
     */
    public static class InternetCheckSite
    {
        public String url;
        public Pattern successPattern;
        public Pattern titlePattern;
    }

    /**
     * Shared source of cache-buster numbers for addCacheBuster.
     */
    static Random random = new Random();

    /**
     * Converts Serializable objects to and from Base64 text using Java serialization. Reading goes
     * through CompatObjectInputStream.
     */
    public static class SerializationHelper {
        /**
         * Serializes data and returns Base64.DEFAULT text, which is line-wrapped. I/O failures are
         * rethrown as Error.
         */
        public static <T extends Serializable> String serialize(T data) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos;
            try {
                oos = new ObjectOutputStream(baos);

                oos.writeObject(data);
                oos.close();
                return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            } catch (IOException e) {
                throw new Error(e);
            }
        }

        /**
         * Decodes the Base64 text, reads one object, and copies six named fields into a new
         * UPSetting through SerializedFieldReader, with "" as each default. Any I/O or
         * class-lookup failure becomes an Error.
         */
        public static UPSetting deserializeSettings(String data) {
            byte[] decoded = null;
            decoded = Base64.decode(data, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
            ObjectInputStream ois;
            UPSetting actual=null;
            try {
                ois = new CompatObjectInputStream(bais);
                actual=new UPSetting() ;
                Object stored = ois.readObject();
                actual.UserName=SerializedFieldReader.readField(stored,"UserName","");
                actual.PassWD=SerializedFieldReader.readField(stored,"PassWD","");
                actual.ThridLine=SerializedFieldReader.readField(stored,"ThridLine","");
                actual.FourthLine=SerializedFieldReader.readField(stored,"FourthLine","");
                actual.Script=SerializedFieldReader.readField(stored,"Script","");
                actual.WiFiName=SerializedFieldReader.readField(stored,"WiFiName","");
                ois.close();
            } catch (IOException e) {
                throw new Error(e);
            } catch (ClassNotFoundException e) {
                throw new Error(e);
            }
            return actual;
        }

        /**
         * Decodes and reads one object, cast unchecked to the caller's type. Class mismatches are
         * rethrown as a checked InvalidClassException; other failures become Error.
         */
        public static <T extends Serializable> T deserialize(String data) throws InvalidClassException {
            byte[] decoded = null;
            decoded = Base64.decode(data, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
            ObjectInputStream ois;
            T actual=null;
            try {
                ois = new CompatObjectInputStream(bais);
                actual = (T) ois.readObject();
                ois.close();
            } catch (InvalidClassException ex)
            {
                // InvalidClassException extends IOException, so this catch has to come before the
                // IOException one to be reached. The rethrown exception keeps only the original
                // message.
                throw new InvalidClassException(ex.getMessage());
            }
            catch (IOException e) {
                throw new Error(e);
            } catch (ClassNotFoundException e) {
                throw new Error(e);
            }
            return actual;
        }
    }

    /**
     * Saves the bitmap as debug.png in the log folder, replacing any earlier file. Errors are
     * logged, and a null context returns early.
     */
    public static void saveDebugBitmap(Bitmap thebitmap,Context context)
    {
        if (context == null) {
            Log.e("xxxnew2", "Save Bitmap Context Empty");
            return;
        }


        String logDir = context.getFilesDir().getAbsolutePath() + File.separator + "HelloGuestWiFiGooglePlayP";
        File fdirec = new File(logDir);
        if (!fdirec.exists()) {
            fdirec.mkdirs();
        }




        String fileRec=logDir+ File.separator+"debug.png";

        File fileToSave=new File(fileRec);

        if(fileToSave.exists ()) {
            fileToSave.delete ();
        }

        try {
            FileOutputStream out = new FileOutputStream(fileToSave);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            thebitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }


    }
}
