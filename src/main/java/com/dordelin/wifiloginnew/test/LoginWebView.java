/*
 * Drives a captive-portal login inside an off-screen WebView. startLogin loads the login page.
 * Each finished page is followed by an internet check, and while that check fails a generated
 * JavaScript routine is injected to fill the stored credentials and click accept or submit
 * controls. Progress-driven T3 and T15 timers call triggerLogin, which re-checks connectivity and
 * injects the routine again. Success can come from a page-finish check, from triggerLogin, or from
 * page script calling the window.d bridge; each of these resets retryCount and may post a
 * notification and stop the owning IntentService. The static internetOk flag and the retryCount
 * and startCount fields are shared by all these paths.
 */
package com.dordelin.wifiloginnew.test;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dordelin.wifiloginnew.InternetCheckOption;
import com.dordelin.wifiloginnew.Prefs;
import com.dordelin.wifiloginnew.R;
import com.dordelin.wifiloginnew.WifiLoginUtils;
import com.dordelin.wifiloginnew.tracking.AnalyticsApplication;

import java.util.Date;

@TargetApi(Build.VERSION_CODES.FROYO)
public class LoginWebView extends WebView {
    /**
     * Static, so it is shared by every instance. The success paths and the bridge set it true, and
     * a failed check in onPageFinished sets it false. triggerLogin does nothing while it is true,
     * and startLogin does not reset it.
     */
    public static Boolean internetOk = false;
    /**
     * Epoch milliseconds of the last onPageFinished that got past the per-URL counter limit. It is
     * static, so it holds the latest value across all instances.
     */
    static long lastPageFinishedTime = 0;
    /**
     * Set true by onReceivedError when the false-positive branch is not taken; the shown code
     * reads it only in log messages.
     */
    boolean hadError = false;
    /**
     * The IntentService handed to startLogin. stopService stops it after a successful login when
     * success notifications are enabled; while it is null, stopService does nothing.
     */
    IntentService service = null;
    /**
     * Counts script injections since the last success or startLogin. onPageFinished stops
     * injecting once it reaches 7, and the success paths read it to decide whether a login
     * actually happened.
     */
    int retryCount = 0;
    /**
     * Counts onPageStarted calls since startLogin or the last qualifying success; two or more
     * starts count as evidence of a login in onPageFinished.
     */
    int startCount = 0;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this view, so t3Trigger
     * runs on that thread; construction must happen on a thread that has a Looper.
     */
    Handler t3Handler = new Handler();
    /**
     * Posted by scheduleT3 three seconds after a page has been loading for more than three
     * seconds; it re-runs triggerLogin unless progress reaches 100 first.
     */
    Runnable t3Trigger = new Runnable() {
        @Override
        public void run() {
            WifiLoginUtils.logMessage("T3->GO", getContext());
            triggerLogin();
        }
    };
    /**
     * Kept separate from t3Handler so cancelT15 can clear the longer timer without touching T3.
     */
    Handler t15Handler = new Handler();
    /**
     * Posted once per load cycle by scheduleT15, after the retry interval; like T3, it calls
     * triggerLogin.
     */
    Runnable t15Trigger = new Runnable() {
        @Override
        public void run() {
            WifiLoginUtils.logMessage("T15 -> GO", getContext());
            triggerLogin();

        }
    };

    // Escapes a value so it can be placed inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        // A null value is passed through unchanged, and string concatenation then writes the four
        // letters null into the JavaScript literal.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; for example, a'b becomes a\'b and a line break becomes \n.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending post on t3Handler, including a T3 that
     * has not fired yet, and has no effect when nothing is queued.
     */
    private void cancelT3() {
        try {
            WifiLoginUtils.logMessage("T3->Canceled", getContext());
            t3Handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }

    }

    /**
     * Stops the service given to startLogin; any Throwable from stopSelf is logged and swallowed
     * so the success path continues.
     */
    private void stopService() {
        if (service != null) {
            try {
                service.stopSelf();
                WifiLoginUtils.logMessage("svc stopped,OK", getContext());
            } catch (Throwable eee) {
                WifiLoginUtils.logMessage("svc stopped Exception", getContext());
            }
        }
    }

    /**
     * Runs a fresh connectivity check and, depending on the result, either finishes the login or
     * injects the fill-and-click script again. It does nothing but clear the log counters while
     * internetOk is already true.
     */
    private void triggerLogin() {
        final Context context = getContext();
        // The SSID is read once and captured as final for the delayed notification runnable.
        final String ssid = WifiLoginUtils.getSsid(context);
        if (!internetOk) {
            WifiLoginUtils.logMessage("TriggerTheLoginButtonAnyway  ", context);
            // Three outcomes are possible: connected with no error leads to success, not connected
            // with no error leads to re-injection, and any error falls through so that only the
            // counters are cleared.
            final WifiLoginUtils.CheckResult cr = WifiLoginUtils.checkInternetByState(context, false, 0);
            if (!cr.hasError && cr.connected) {
                WifiLoginUtils.logMessage("TriggerTheLoginButtonAnyway,Internet IS GOOD", context);
                // Setting the flag first stops later T3 or T15 firings from injecting again.
                internetOk = true;
                // The count is copied before it is reset so the logic below still sees how many
                // injections happened.
                final int retries = retryCount;
                retryCount = 0;
                try {
                    // Post-login work runs only when at least one injection happened or the
                    // LASTLOGIN.txt timestamp check with argument 5 passes; otherwise the
                    // connection is only logged.
                    if (retries > 0 || WifiLoginUtils.isRecentTimestamp(context, 5, "LASTLOGIN.txt")) {
                        WifiLoginUtils.setLastLoginTime(context);
                        // The Handler is created on the thread running triggerLogin, normally the
                        // Looper thread of t3Handler and t15Handler, and the follow-up runs 500 ms
                        // later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WifiLoginUtils.logMessage("StartProvisionAction, WebView, TriggerTheLoginButtonAnyway", context);
                                WifiLoginUtils.restartWifiIfNeeded(context);
                                if (Prefs.isNotifyOnSuccess(context)) {
                                    String finishedText = context.getString(R.string.wifiloginfinished) + ssid;
                                    WifiLoginUtils.sendLoginNotification(context, finishedText);
                                    // The service is stopped only inside the notification branch,
                                    // so with notifications off the service is left running by
                                    // this path.
                                    stopService();
                                }
                            }
                        }, 500);

                    }
                    // The cast requires the application object to be an AnalyticsApplication; a
                    // failure here is swallowed by the catch below.
                    WifiLoginUtils.logRetryEvent(((AnalyticsApplication) context.getApplicationContext()).getTracker(), "WIFI_COMPLETED_SUPER_END_TriggerTheLoginButtonAnyway", ssid, retries);
                } catch (Throwable ignored) {
                }
                // retryCount was reset above, so this message always shows i=0.
                WifiLoginUtils.logMessage("[BACK]done error fixed by TriggerTheLoginButtonAnyway end Done" + "i=" + retryCount + hadError, context);
                // Returning here skips clearLogCounters at the end of the method.
                return;
            } else if (!cr.hasError && !cr.connected) {
                // No error and no connection means the portal still blocks traffic, so the script
                // is built and loaded again.
                WifiLoginUtils.logMessage("TriggerTheLoginButtonAnyway,Internet IS Bad, ReRUN the SCRIPT", context);

                String username = Prefs.getUsername(context);
                // A null username, the text null in any case, or a blank value is replaced by a
                // fixed fallback address before it is put into the script.
                if (username == null || username.equalsIgnoreCase("null") || username.trim().length() == 0) {
                    username = "wifiweblogin@yopmail.com";
                }
                // With daily password change enabled and the day check failing, the method returns
                // before injecting anything and also skips clearLogCounters.
                if (Prefs.isDailyPasswordChangeEnabled(context) && !WifiLoginUtils.isToday()) {
                    return;
                }
                String comuneNop = "";
                String sbuxfix = "";
                try {
                    // For one particular SSID, the inserted JavaScript skips text fields whose id
                    // starts with reg, so they do not use up a credential slot. A null SSID throws
                    // here and leaves both snippets empty.
                    comuneNop = ssid.contains("ComuneSGV-WiFi") ? "    if(id!=null && id.search(/reg/i)==0) { continue; }  " : "";

                    // For SSIDs containing starbucks, the button branch of the script also
                    // schedules a second click on the same element five seconds later. The closure
                    // captures the element because the loop variable keeps changing.
                    if (ssid.toLowerCase().contains("starbucks")) {
                        WifiLoginUtils.logMessage("starbucks", context);
                        sbuxfix = "       setTimeout(function(t){  return function() { t.click();} }(inputs[i]), 5000);    ";
                    }


                } catch (Throwable ex) {
                }
                // The recorded text is placed just before the script's tail, which calls
                // window.d.yougotinternet() on three known connectivity-check pages. The try/catch
                // keeps a runtime error in the recorded text from stopping that tail.
                String recordScript = "try { " + WifiLoginUtils.getRecordedText(context) + "} catch(eee){ } ";
                // The routine uses the main document, or whichever of the first two frames
                // contains inputs, ticks a terms checkbox in frame 0 when its path ends near
                // aup.htm, then scans the visible input and button elements. The flag s starts
                // true, becomes false when a visible text, password, email or tel field exists or
                // two or more radios exist, and becomes true again once a field is filled or a
                // checkbox is ticked. Submit, button and image controls are clicked only while s
                // is true, and a control is skipped when its value, id or text contains words such
                // as cancel or decline.
                String script = "javascript:(function() {      Element.prototype.isVisible = function() {\n" +
                        "        function _isVisible(el, t, r, b, l, w, h) {\n" +
                        "               return !(el.offsetParent==null) ;\n" +
                        "        }\n" +
                        "        return _isVisible(this);\n" +
                        "    };\n" +
                        "  var run = false;var clicked = false; " +
                        " 	var doc = document; try  \n" +
                        "    { " +
                        "      if (window.frames[0] && window.frames[0].document.getElementsByTagName('input').length > 0) \n" +
                        "            { \n" +
                        "                doc = window.frames[0].document;\n" +
                        "                window.frames[0].Element.prototype.isVisible = function() {\n" +
                        "                    function _isVisible(el, t, r, b, l, w, h) {\n" +
                        "                        return el.offsetWidth > 0 && el.offsetHeight > 0;\n" +
                        "                    }\n" +
                        "                    return _isVisible(this);\n" +
                        "                };\n" +
                        "            }\n" +
                        "        else if (window.frames[1] && window.frames[1].document.getElementsByTagName('input').length > 0) \n" +
                        "            {\n" +
                        "                doc = window.frames[1].document;\n" +
                        "                window.frames[1].Element.prototype.isVisible = function() {\n" +
                        "                    function _isVisible(el, t, r, b, l, w, h) {\n" +
                        "                        return el.offsetWidth > 0 && el.offsetHeight > 0;\n" +
                        "                    }\n" +
                        "                    return _isVisible(this);\n" +
                        "                };\n" +
                        "            } if (window.frames[0] && window.frames[0].location && window.frames[0].location.pathname && window.frames[0].location.pathname.substr(-7).toLowerCase().search(/aup.htm/i)>=0) {" +
                        "	      doc = document;" +
                        "	        var inputs=window.frames[0].document.getElementsByTagName('input');" +
                        "	        for (var jc = 0; jc < inputs.length; jc++) {" +
                        "	            var p = inputs[jc].getAttribute('type');" +
                        "	            if (p) {" +
                        "	            p=p.toString().toLowerCase();" +
                        "	            }" +
                        "	             if (p == 'checkbox') {" +
                        "	               if(inputs[jc].checked==false) { inputs[jc].click();  } " +
                        "	                break;" +
                        "	            }" +
                        "	        }" +
                        "	    } } catch (err) { doc=document ; }  " +

                        " try   \n  {" +
                        "      if(doc.title=='Verizon Captive Portal') " +
                        "      {" +
                        "              doc.querySelector('a[id=\\'submit\\']').click() ;" +
                        "              ;" +
                        "      }" +
                        "  }" +
                        "  catch(extt)" +
                        "  {" +
                        "     }" +
                        "   " +
                        " try\t  {\t doc.getElementsByName('conditionsCheckbox').item(0).checked = true;\t  el= doc.getElementsByClassName('button')[0];\tif (el.fireEvent) {\t   (el.fireEvent('on' + 'click'));\t  } else {\t    var evObj = document.createEvent('Events');\t    evObj.initEvent('click', true, false);\t    el.dispatchEvent(evObj);\t  }\treturn ; } " +
                        "	 catch(err)\t { \t }\t \t \t    " +
                        " 	  var inputs = doc.querySelectorAll('input,button'); \t  var inputs2 = doc.querySelectorAll('input,button'); \tvar j = 0; var s = true;     " +
                        " 	for (var jc = 0; jc < inputs.length; jc++) { \t\tvar p = inputs[jc].getAttribute('type'); \t\tif(p) \t\t{ \t\t    p=p.toString().toLowerCase(); \t\t} \t\t if ((p == 'text' || p == 'password' || p == 'email' || p == 'tel' ) && (inputs[jc].offsetParent!=null)) { \t\t\ts = false; \t\t\tbreak; \t\t} " +
                        "	}   if(s==true && doc.querySelectorAll('input[type=\"radio\"]').length>=2)     {         s=false;     }  " +

                        " 	for (var i = 0; i < inputs.length; i++)  \t{     if (inputs[i].offsetParent==null ) continue;            var tagN=inputs[i].tagName.toLocaleLowerCase();\t\t  var p=inputs[i].getAttribute('type');     var id=inputs[i].getAttribute('id');     if (!p && inputs[i].type) {p = inputs[i].type; }   " +
                        " 		if(p) \t\t{ \t\t    p=p.toString().toLowerCase(); \t\t} " +
                        " 		if ( (p == 'text' ||p == 'password' || p=='email' || p == 'tel') && (inputs[i].offsetParent!=null)  ) { "
                        + comuneNop +
                        " 			j++; " +
                        " 			if (j == 1) {   " +
                        " 				inputs[i].value = '" + escapeJsString(username) + "'; s = true;  " +
                        "try { inputs[i].dispatchEvent(new Event('change'));  inputs[i].dispatchEvent(new Event('input')); } catch(eee){}  try { $(inputs[i]).trigger('focusout');} catch(ee) {} ;  " +
                        " 			} " +
                        " 			if (j == 2) {   " +
                        " 				inputs[i].value = '" + escapeJsString(Prefs.getPassword(context)) + "'; s = true;  " +
                        "try { inputs[i].dispatchEvent(new Event('change'));  inputs[i].dispatchEvent(new Event('input')); } catch(eee){}   try { $(inputs[i]).trigger('focusout');} catch(ee) {} ;  " +
                        " 			} " +
                        " 			if (j == 3) {   " +
                        " 				inputs[i].value = '" + escapeJsString(Prefs.getThirdLine(context)) + "'; s = true;  " +
                        "try { inputs[i].dispatchEvent(new Event('change'));  inputs[i].dispatchEvent(new Event('input')); } catch(eee){}   try { $(inputs[i]).trigger('focusout');} catch(ee) {} ;  " +
                        " 			} " +
                        " 			if (j == 4) {   " +
                        " 				inputs[i].value = '" + escapeJsString(Prefs.getForthLine(context)) + "'; s = true; " +
                        "try { inputs[i].dispatchEvent(new Event('change'));  inputs[i].dispatchEvent(new Event('input')); } catch(eee){}  try { $(inputs[i]).trigger('focusout');} catch(ee) {} ;  " +
                        " 			} " +
                        " 		} " +
                        " 		for (var ii = 0; ii < inputs2.length && run == false; ii++) { " +
                        " 			var p=inputs[ii].getAttribute('type');             if(p)             {             p=p.toString().toLowerCase();             } " +
                        " 			if (p == 'button') { " +
                        " 				var temp = inputs[ii].getAttribute('value'); " +
                        " 				if (temp && temp.toString().toLowerCase() == 'guest access') { " +
                        " 					  clicked = true;inputs[ii].click();  " +
                        " 				} " +
                        " 			} " +
                        " 		} run = true;         var p=inputs[i].getAttribute('type');         if(p)         {         p= p.toString().toLowerCase();         } " +
                        " 		if (p == 'checkbox') { " +
                        " 		 	if(inputs[i].checked==false) { inputs[i].click();}  s = true;   " +
                        " 		} " +
                        "\t\tif (p == 'submit' && s == true) { " +
                        "            var q = inputs[i].getAttribute('value');\n" +
                        "            if (q) {\n" +
                        "                q = q.toString().toLowerCase();\n" +
                        "            }\n" +
                        "            if (q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\n" +
                        "                continue;\n" +
                        "            }\n" +
                        "             q = inputs[i].id;\n" +
                        "            if (q) {\n" +
                        "                q = q.toString().toLowerCase();\n" +
                        "            }\n" +
                        "            if (q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\n" +
                        "                continue;\n" +
                        "            }\n" +
                        "             q = inputs[i].innerText;\n" +
                        "            if (q) {\n" +
                        "                q = q.toString().toLowerCase();\n" +
                        "            }\n" +
                        "            if (q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\n" +
                        "                continue;\n" +
                        "            }" +
                        "           try {inputs[i].disabled=false;}  catch (err){ ; }   " +
                        " 			  clicked = true;inputs[i].click();break; " +
                        "\t\t} \t\tif ((p == 'button' || tagN=='button') && s == true) { " +
                        "         var q = inputs[i].getAttribute('value');\n" +
                        "            if (q) {\n" +
                        "                q = q.toString().toLowerCase();\n" +
                        "            }\n" +
                        "            if (q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\n" +
                        "                continue;\n" +
                        "            }\n" +
                        "             q = inputs[i].id;\n" +
                        "            if (q) {\n" +
                        "                q = q.toString().toLowerCase();\n" +
                        "            }\n" +
                        "            if (q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\n" +
                        "                continue;\n" +
                        "            }\n" +
                        "             q = inputs[i].innerText;\n" +
                        "            if (q) {\n" +
                        "                q = q.toString().toLowerCase();\n" +
                        "            }\n" +
                        "            if (q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\n" +
                        "                continue;\n" +
                        "            } " +
                        " 			  clicked = true; " + sbuxfix +
                        " inputs[i].click();break;;  " +
                        "\t\t}       if (p == 'radio') {\t       var q = inputs[i].getAttribute('value');\t       if (q) {\t           q = q.toString().toLowerCase();\t       }\t       if (q && (q.search(/yes/i) >= 0 || q.search(/agree/i) == 0) && (q.search(/no/i) < 0)) {\t           inputs[i].checked = true;\t       }\t\t       var q = inputs[i].getAttribute('id');\t       if (q) {\t           q = q.toString().toLowerCase();\t       }\t       if (q && (q.search(/yes/i) >= 0 || q.search(/agree/i) == 0) && (q.search(/no/i) < 0)) {\t           inputs[i].checked = true;\t       }\t\t   } " +
                        " 		if (p == 'image' && s == true) {          var q=inputs[i].getAttribute('value');             if(q)             {             q=q.toString().toLowerCase();             }             if(q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i)>=0)             {             continue;             } " +
                        " 		 if(inputs[i].getAttribute('src') &&inputs[i].getAttribute('src').search(/logout/i)>0) {\t            continue;\t        }  " +
                        " 			  clicked = true;inputs[i].click(); ; " +
                        " 		}      } " +
                        "          \n" +
                        "        try\n" +
                        "        {\n" +
                        "           if(window.location.toString().search(/arubaguest.access.bestbuy.com/i)>0 )\n" +
                        "            {\n" +
                        "               document.forms[0].submit();\n" +
                        "            }  \n" +
                        "        }\n" +
                        "        catch(monx)\n" +
                        "        {\n" +
                        "\n" +
                        "        }" +
                        "      try\n" +
                        "        {\n" +
                        "           \n" +
                        "            if(!document.getElementById('guestUser.acceptUsePolicy').checked)\n" +
                        "            {\n" +
                        "                 document.getElementById('guestUser.acceptUsePolicy').click();\n" +
                        "            }\n" +
                        "\n" +
                        "           \n" +
                        "            document.getElementById('acceptButton').click();    \n" +
                        "        }\n" +
                        "        catch(mon)\n" +
                        "        {\n" +
                        "\n" +
                        "        }" +
                        "   try\n" +
                        "        {\n" +
                        "           if(window.location.toString().search(/network-auth.com/i)>0 && !document.querySelector(\"input[type='submit']\") )\n" +
                        "            {   try { document.querySelector(\"a[href*='network-auth']\").click(); } catch(xx){ } \n" +
                        "                 if(!document.querySelector(\"a[href*='network-auth']\")) { document.querySelector(\"a[id='continue_link']\").click(); }\n" +
                        "            }  \n" +
                        "        }\n" +
                        "        catch(monx)\n" +
                        "        {\n" +
                        "\n" +
                        "        }" +
                        "  try\n" +
                        "        {\n" +
                        "            document.querySelector(\".accept-button\").click();\n" +
                        "        }\n" +
                        "        catch(monxx)\n" +
                        "        {\n" +
                        "\n" +
                        "        }" +
                        "  try\n" +
                        "        {\n" +
                        "            document.querySelector(\".connect\").click();\n" +
                        "        }\n" +
                        "        catch(monxx)\n" +
                        "        {\n" +
                        "\n" +
                        "        }" +
                        "    " +
                        " try\n" +
                        "        {\n" +
                        "            document.querySelector(\".accept_and_connect\").click();\n" +
                        "        }\n" +
                        "        catch(monxx)\n" +
                        "        {\n" +
                        "\n" +
                        "        }" +
                        "  " +
                        " var sbutton=doc.getElementsByTagName('button');\tfor (var i = 0; i < sbutton.length; i++) {\t       var p = sbutton[i].getAttribute('type');\t    if (p) {\t        p = p.toString().toLowerCase();\t    }\t         if ((p == 'button' || p == 'submit') && s == true) {\t       \t        var q = sbutton[i].innerHTML;\t        if (q) {\t            q = q.toString().toLowerCase();\t        }\t        if (q && q.search(/(out|up|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\t            continue;\t        }\t       \t        clicked = true;\t        sbutton[i].click();\t        \t    }\t\t} " +
                        " if(s==true&&clicked==false) {   " +
                        " try {    document.querySelector(\"img[alt='Get Online']\").click(); } catch(error) {   } " +
                        "       try { T$('#f_login').trigger('checkRealm'); } catch (eer) { }   " +
                        "if(document.title && document.title.search(/State Farm Open WiFi/i)>=0) {   submitAction('http://www.statefarm.com') ; s=false; } " +
                        "  try { submitAction('http://www.google.com'); ;} catch( error ) {} ;" +
                        "        if(document.title && document.title.search(/Qatar/i)>=0) {  submitAction(); ; }   " +
                        " try {document.getElementsByName('Login')[0].click();;} catch(error){}  " +
                        "  try {   document.getElementById('connect').click(); }  catch(err) { }    " +
                        " try\n" +
                        "       {\n" +
                        "              if(document.title==='Internet in de trein')\n" +
                        "            {\n" +
                        "              document.getElementsByClassName('button')[0].click();\n" +
                        "              }\n" +
                        "      }\n" +
                        "      catch(eee){\n" +
                        "        }\n" +
                        "  if(document.title && document.title.search(/harvard/i)>=0) {\n" +
                        "   document.getElementsByTagName('img')[0].click();\n" +
                        "  s = false; }   \n" +
                        "  } \n" +
                        " " + recordScript + " " +

                        " try\n" +
                        "{\n" +
                        "\n" +
                        "    if(window.location.href.startsWith('http://captive.apple.com') && window.document.title.search(/success/i)>=0) {\n" +
                        "        window.d.yougotinternet();\n" +
                        "    }\n" +
                        "    if(window.location.href.startsWith('http://www.amazon.com/gp/aw') && window.document.title.search(/amazon/i)>=0) {\n" +
                        "        window.d.yougotinternet();\n" +
                        "    }\n" +
                        "    if(window.location.href.startsWith('http://www.msftncsi.com/ncsi.txt') && document.getElementsByTagName(\"pre\")[0].innerText.search(/microsoft ncsi/i)>=0 ) {\n" +
                        "        window.d.yougotinternet();\n" +
                        "    }\n" +
                        "\n" +
                        "}\n" +
                        "catch(ee)\n" +
                        "{\n" +
                        "\n" +
                        "} " +

                        " })()";
                // Logs the whole recorded text so a failing replay can be traced.
                WifiLoginUtils.logMessage("loadingrecordscript" + recordScript, context);
                // This path increments the counter without the cap of 7 used in onPageFinished,
                // and both paths share the same count.
                retryCount++;

                // When the SSID is in manual mode, the replay script replaces the generated
                // routine; the routine is built either way.
                if (WifiLoginUtils.isSsidDisabled(context)) {
                    String newScript = WifiLoginUtils.getReplayScript(context, true);

                    try {
                        // A javascript: URL passed to loadUrl runs in the page currently loaded,
                        // so it acts on whatever portal page is showing.
                        loadUrl(newScript);
                        WifiLoginUtils.logMessage("Manual MODE", context);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        WifiLoginUtils.logMessage("Automatic MODE", context);

                        loadUrl(script);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }
        // Reached when internetOk was already true, after a re-injection, or after a check error.
        // It clears the per-URL counters so the pages that follow are not refused by the limit in
        // onPageFinished.
        WifiLoginUtils.clearLogCounters();
    }

    /**
     * Does not remove an earlier T3 post; the triggered flag in onProgressChanged keeps this to
     * one post per load cycle.
     */
    private void scheduleT3() {
        try {
            t3Handler.postDelayed(t3Trigger, 3000);
        } catch (Throwable ignored) {
        }

    }

    /**
     * Settings, the JavaScript bridge and both clients are installed here, before startLogin loads
     * any page.
     */
    public LoginWebView(final Context context) {
        super(context);

        WifiLoginUtils.noOpAction();
        WifiLoginUtils.logMessage("Webview Init", context);

        // JavaScript must be on for both the injected routine and the window.d bridge to work.
        getSettings().setJavaScriptEnabled(true);
        // Cookies are cleared only when the preference asks for it, so by default a portal session
        // cookie from an earlier run is kept.
        if (Prefs.isCleanCookieBeforeLogin(context)) {
            WifiLoginUtils.logMessage("Cookie Cleaned", context);
            WifiLoginUtils.clearCookies(context);
        }
        // Cache and saved form data are turned off so each attempt fetches the portal fresh and
        // only the injected values end up in the fields.
        getSettings().setAppCacheEnabled(false);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSaveFormData(false);

        WifiLoginUtils.tuneWebViewPriority(this);
        getSettings().setSavePassword(false);
        // When the preference is set, a fixed desktop browser user-agent string replaces the
        // default mobile one.
        if (Prefs.isMobileAgent(context))
        {
            getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
        }
        // Together with automatic window opening above, this sends window.open and target=_blank
        // requests to onCreateWindow rather than loading them in this view.
        getSettings().setSupportMultipleWindows(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setSavePassword(false);
        // LOAD_NO_CACHE, together with clearCache, keeps a cached portal or success page from
        // hiding the current network state.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
      
        // setWebContentsDebuggingEnabled exists from API 19. It is static, so it enables remote
        // debugging for every WebView in the process.
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Page scripts reach InternetBridge as window.d; on API 17 and later, only methods marked
        // @JavascriptInterface are visible to them.
        addJavascriptInterface(new InternetBridge(), "d");
        // Passing true also removes the on-disk cache files, not just the in-memory cache.
        clearCache(true);
        // Declared final before the chrome client so onCreateWindow can give the same client to
        // popup windows.
        final WebViewClient webClient = new WebViewClient() {
            // Counts HTTP auth challenges; every fifth one triggers a three-second pause before
            // the count restarts.
            int authAttempts = 0;


            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Once a URL hits its counter limit, this returns early, skipping the injection,
                // the success handling and super.onPageFinished.
                if (WifiLoginUtils.isCounterAtLimit(context, url)) {
                    WifiLoginUtils.logMessage("[BACK]ONPAGEFAILNISH Give Up,2+ Times retry " + url, context);
                    return;
                }
                // Counts this URL before anything else so repeated finishes of the same page
                // eventually hit the limit above.
                WifiLoginUtils.incrementLogCounter(url);

                WifiLoginUtils.logMessage(url, context);
                WifiLoginUtils.logMessage("_____WV_" + view.hashCode() + "[BACK]ONPAGEFAILNISH" + url + " i-> " + retryCount + " StartedTimes-> " + startCount, context);


                String username = Prefs.getUsername(context);
                // Mapping null to the text null lets the fallback check below treat a missing and
                // a literal null username the same way.
                if (username == null) username = "null";

                String password = Prefs.getPassword(context);

                String line3 = Prefs.getThirdLine(context);
                // Empty strings keep a missing third or fourth line from being written into the
                // form as the text null.
                if (line3 == null) line3 = "";
                String line4 = Prefs.getForthLine(context);
                if (line4 == null) line4 = "";

                lastPageFinishedTime = System.currentTimeMillis();

                // A failed check marks the connection as down so that later triggerLogin calls
                // will also inject.
                if (!WifiLoginUtils.checkInternetOk(context, true)) {
                    internetOk = false;
                    if (username == null || username.equalsIgnoreCase("null") || username.trim().length() == 0) {
                        username = "wifiweblogin@yopmail.com";
                    }

                    // Same day gate as in triggerLogin: when it fails, the page is left as it is.
                    if (Prefs.isDailyPasswordChangeEnabled(context) && !WifiLoginUtils.isToday()) {
                        return;
                    }

                    // The password is masked in the log; username, line3 and line4 are logged as
                    // they are.
                    WifiLoginUtils.logMessage(String.format("%s %s %s %s", username, "***", line3, line4), context);
                    // The comparison uses the value before the increment, so injections happen
                    // while the count is 0 through 6. The eighth failing page finds 7, is not
                    // injected, and still raises the count to 8.
                    if (retryCount++ < 7) {

                        String comuneNop = "";
                        String sbuxfix = "";
                        try {
                            String ssid = WifiLoginUtils.getSsid(context);
                            // Same SSID-specific snippets as in triggerLogin; a null SSID leaves
                            // both empty.
                            comuneNop = ssid.contains("ComuneSGV-WiFi") ? "    if(id!=null && id.search(/reg/i)==0) { continue; }  " : "";

                            if (ssid.toLowerCase().contains("starbucks")) {
                                WifiLoginUtils.logMessage("starbucks", context);
                                sbuxfix = "       setTimeout(function(t){  return function() { t.click();} }(inputs[i]), 5000);    ";
                            }


                        } catch (Throwable ex) {
                        }

                        // Wrapped the same way as in triggerLogin so the probe checks after it
                        // still run.
                        String recordScript = "try { " + WifiLoginUtils.getRecordedText(context) + "} catch(eee){ } ";


                        // This is the triggerLogin routine with two differences. It returns right
                        // after clicking the submit link on one titled portal. The fallbacks that
                        // call submitAction or click the element named Login also end in return,
                        // so a fallback that succeeds skips the recorded text and the probe
                        // checks. Credential fields are filled in document order: the first
                        // visible text, password, email or tel field gets the username, the second
                        // the password, the third and fourth line3 and line4. A page with only an
                        // email box therefore receives only the username.
                        String script = "javascript:(function() {      Element.prototype.isVisible = function() {\n" +
                                "        function _isVisible(el, t, r, b, l, w, h) {\n" +
                                "               return !(el.offsetParent==null) ;\n" +
                                "        }\n" +
                                "        return _isVisible(this);\n" +
                                "    };\n" +
                                "  var run = false;var clicked = false; " +
                                " 	var doc = document; try  \n" +
                                "    { " +
                                "      if (window.frames[0] && window.frames[0].document.getElementsByTagName('input').length > 0) \n" +
                                "            { \n" +
                                "                doc = window.frames[0].document;\n" +
                                "                window.frames[0].Element.prototype.isVisible = function() {\n" +
                                "                    function _isVisible(el, t, r, b, l, w, h) {\n" +
                                "                        return el.offsetWidth > 0 && el.offsetHeight > 0;\n" +
                                "                    }\n" +
                                "                    return _isVisible(this);\n" +
                                "                };\n" +
                                "            }\n" +
                                "        else if (window.frames[1] && window.frames[1].document.getElementsByTagName('input').length > 0) \n" +
                                "            {\n" +
                                "                doc = window.frames[1].document;\n" +
                                "                window.frames[1].Element.prototype.isVisible = function() {\n" +
                                "                    function _isVisible(el, t, r, b, l, w, h) {\n" +
                                "                        return el.offsetWidth > 0 && el.offsetHeight > 0;\n" +
                                "                    }\n" +
                                "                    return _isVisible(this);\n" +
                                "                };\n" +
                                "            } if (window.frames[0] && window.frames[0].location && window.frames[0].location.pathname && window.frames[0].location.pathname.substr(-7).toLowerCase().search(/aup.htm/i)>=0) {" +
                                "	      doc = document;" +
                                "	        var inputs=window.frames[0].document.getElementsByTagName('input');" +
                                "	        for (var jc = 0; jc < inputs.length; jc++) {" +
                                "	            var p = inputs[jc].getAttribute('type');" +
                                "	            if (p) {" +
                                "	            p=p.toString().toLowerCase();" +
                                "	            }" +
                                "	             if (p == 'checkbox') {" +
                                "	               if(inputs[jc].checked==false) { inputs[jc].click();  } " +
                                "	                break;" +
                                "	            }" +
                                "	        }" +
                                "	    } } catch (err) { doc=document ; }  " +
                                " try   \n  {" +
                                "      if(doc.title=='Verizon Captive Portal') " +
                                "      {" +
                                "              doc.querySelector('a[id=\\'submit\\']').click() ;" +
                                "              return;" +
                                "      }" +
                                "  }" +
                                "  catch(extt)" +
                                "  {" +
                                "     }" +
                                "   " +
                                " try\t  {\t doc.getElementsByName('conditionsCheckbox').item(0).checked = true;\t  el= doc.getElementsByClassName('button')[0];\tif (el.fireEvent) {\t   (el.fireEvent('on' + 'click'));\t  } else {\t    var evObj = document.createEvent('Events');\t    evObj.initEvent('click', true, false);\t    el.dispatchEvent(evObj);\t  }\treturn ; } " +
                                "	 catch(err)\t { \t }\t \t \t    " +
                                " 	  var inputs = doc.querySelectorAll('input,button'); \t  var inputs2 = doc.querySelectorAll('input,button'); \tvar j = 0; var s = true;     " +
                                " 	for (var jc = 0; jc < inputs.length; jc++) { \t\tvar p = inputs[jc].getAttribute('type'); \t\tif(p) \t\t{ \t\t    p=p.toString().toLowerCase(); \t\t} \t\t if ((p == 'text' || p == 'password' || p == 'email' || p == 'tel' ) && (inputs[jc].offsetParent!=null)) { \t\t\ts = false; \t\t\tbreak; \t\t} " +
                                "	}   if(s==true && doc.querySelectorAll('input[type=\"radio\"]').length>=2)     {         s=false;     }  " +
                                " 	for (var i = 0; i < inputs.length; i++)  \t{     if (inputs[i].offsetParent==null ) continue;            var tagN=inputs[i].tagName.toLocaleLowerCase();\t\t  var p=inputs[i].getAttribute('type');     var id=inputs[i].getAttribute('id');     if (!p && inputs[i].type) {p = inputs[i].type; }   " +
                                " 		if(p) \t\t{ \t\t    p=p.toString().toLowerCase(); \t\t} " +
                                " 		if ( (p == 'text' ||p == 'password' || p=='email' || p == 'tel') && (inputs[i].offsetParent!=null)  ) { "
                                + comuneNop +


                                " 			j++; " +
                                " 			if (j == 1) {   " +
                                " 				inputs[i].value = '" + escapeJsString(username) + "'; s = true;  " +
                                "try { inputs[i].dispatchEvent(new Event('change'));  inputs[i].dispatchEvent(new Event('input')); } catch(eee){}  try { $(inputs[i]).trigger('focusout');} catch(ee) {} ;  " +
                                " 			} " +
                                " 			if (j == 2) {   " +
                                " 				inputs[i].value = '" + escapeJsString(password) + "'; s = true; try { inputs[i].dispatchEvent(new Event('change'));  inputs[i].dispatchEvent(new Event('input')); } catch(eee){}  try { $(inputs[i]).trigger('focusout');} catch(ee) {} ;   " +
                                " 			} " +
                                " 			if (j == 3) {   " +
                                " 				inputs[i].value = '" + escapeJsString(line3) + "'; s = true; try { inputs[i].dispatchEvent(new Event('change'));  inputs[i].dispatchEvent(new Event('input')); } catch(eee){}   try { $(inputs[i]).trigger('focusout');} catch(ee) {} ;  " +
                                " 			} " +
                                " 			if (j == 4) {   " +
                                " 				inputs[i].value = '" + escapeJsString(line4) + "'; s = true; try { inputs[i].dispatchEvent(new Event('change'));  inputs[i].dispatchEvent(new Event('input')); } catch(eee){}  try { $(inputs[i]).trigger('focusout');} catch(ee) {} ;  " +
                                " 			} " +
                                " 		} " +
                                " 		for (var ii = 0; ii < inputs2.length && run == false; ii++) { " +
                                " 			var p=inputs[ii].getAttribute('type');             if(p)             {             p=p.toString().toLowerCase();             } " +
                                " 			if (p == 'button') { " +
                                " 				var temp = inputs[ii].getAttribute('value'); " +
                                " 				if (temp && temp.toString().toLowerCase() == 'guest access') { " +
                                " 					  clicked = true;inputs[ii].click();  " +
                                " 				} " +
                                " 			} " +
                                " 		} run = true;         var p=inputs[i].getAttribute('type');         if(p)         {         p= p.toString().toLowerCase();         } " +
                                " 		if (p == 'checkbox') { " +
                                " 		 	if(inputs[i].checked==false) { inputs[i].click();}  s = true;   " +
                                " 		} " +
                                "\t\tif (p == 'submit' && s == true) { " +
                                "            var q = inputs[i].getAttribute('value');\n" +
                                "            if (q) {\n" +
                                "                q = q.toString().toLowerCase();\n" +
                                "            }\n" +
                                "            if (q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\n" +
                                "                continue;\n" +
                                "            }\n" +
                                "             q = inputs[i].id;\n" +
                                "            if (q) {\n" +
                                "                q = q.toString().toLowerCase();\n" +
                                "            }\n" +
                                "            if (q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\n" +
                                "                continue;\n" +
                                "            }\n" +
                                "             q = inputs[i].innerText;\n" +
                                "            if (q) {\n" +
                                "                q = q.toString().toLowerCase();\n" +
                                "            }\n" +
                                "            if (q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\n" +
                                "                continue;\n" +
                                "            }" +
                                "           try {inputs[i].disabled=false;}  catch (err){ ; }   " +
                                " 			  clicked = true;inputs[i].click();break; " +
                                "\t\t} \t\tif ((p == 'button' || tagN=='button') && s == true) { " +
                                "         var q = inputs[i].getAttribute('value');\n" +
                                "            if (q) {\n" +
                                "                q = q.toString().toLowerCase();\n" +
                                "            }\n" +
                                "            if (q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\n" +
                                "                continue;\n" +
                                "            }\n" +
                                "             q = inputs[i].id;\n" +
                                "            if (q) {\n" +
                                "                q = q.toString().toLowerCase();\n" +
                                "            }\n" +
                                "            if (q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\n" +
                                "                continue;\n" +
                                "            }\n" +
                                "             q = inputs[i].innerText;\n" +
                                "            if (q) {\n" +
                                "                q = q.toString().toLowerCase();\n" +
                                "            }\n" +
                                "            if (q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\n" +
                                "                continue;\n" +
                                "            } " +
                                " 			  clicked = true; " + sbuxfix + " inputs[i].click();break;;  " +
                                "\t\t}       if (p == 'radio') {\t       var q = inputs[i].getAttribute('value');\t       if (q) {\t           q = q.toString().toLowerCase();\t       }\t       if (q && (q.search(/yes/i) >= 0 || q.search(/agree/i) == 0) && (q.search(/no/i) < 0)) {\t           inputs[i].checked = true;\t       }\t\t       var q = inputs[i].getAttribute('id');\t       if (q) {\t           q = q.toString().toLowerCase();\t       }\t       if (q && (q.search(/yes/i) >= 0 || q.search(/agree/i) == 0) && (q.search(/no/i) < 0)) {\t           inputs[i].checked = true;\t       }\t\t   } " +
                                " 		if (p == 'image' && s == true) {          var q=inputs[i].getAttribute('value');             if(q)             {             q=q.toString().toLowerCase();             }             if(q && q.search(/(out|reject|not|disagree|back|decline|cancel|clear)/i)>=0)             {             continue;             } " +
                                " 		 if(inputs[i].getAttribute('src') &&inputs[i].getAttribute('src').search(/logout/i)>0) {\t            continue;\t        }  " +
                                " 			  clicked = true;inputs[i].click(); " +
                                " ; 		}    " +
                                "  } " +
                                "        \n" +
                                "        try\n" +
                                "        {\n" +
                                "           if(window.location.toString().search(/arubaguest.access.bestbuy.com/i)>0 )\n" +
                                "            {\n" +
                                "               document.forms[0].submit();\n" +
                                "            }  \n" +
                                "        }\n" +
                                "        catch(monx)\n" +
                                "        {\n" +
                                "\n" +
                                "        }" +
                                "    try\n" +
                                "        {\n" +
                                "           \n" +
                                "            if(!document.getElementById('guestUser.acceptUsePolicy').checked)\n" +
                                "            {\n" +
                                "                 document.getElementById('guestUser.acceptUsePolicy').click();\n" +
                                "            }\n" +
                                "\n" +
                                "           \n" +
                                "            document.getElementById('acceptButton').click();    \n" +
                                "        }\n" +
                                "        catch(mon)\n" +
                                "        {\n" +
                                "\n" +
                                "        }" +
                                "   try\n" +
                                "        {\n" +
                                "           if(window.location.toString().search(/network-auth.com/i)>0 && !document.querySelector(\"input[type='submit']\") )\n" +
                                "            {   try { document.querySelector(\"a[href*='network-auth']\").click(); } catch(xx){ } \n" +
                                "                 if(!document.querySelector(\"a[href*='network-auth']\")) { document.querySelector(\"a[id='continue_link']\").click(); }\n" +
                                "            }  \n" +
                                "        }\n" +
                                "        catch(monx)\n" +
                                "        {\n" +
                                "\n" +
                                "        }" +
                                "  try\n" +
                                "        {\n" +
                                "            document.querySelector(\".accept-button\").click();\n" +
                                "        }\n" +
                                "        catch(monxx)\n" +
                                "        {\n" +
                                "\n" +
                                "        }" +
                                "  try\n" +
                                "        {\n" +
                                "            document.querySelector(\".connect\").click();\n" +
                                "        }\n" +
                                "        catch(monxx)\n" +
                                "        {\n" +
                                "\n" +
                                "        }" +
                                "    " +
                                " try\n" +
                                "        {\n" +
                                "            document.querySelector(\".accept_and_connect\").click();\n" +
                                "        }\n" +
                                "        catch(monxx)\n" +
                                "        {\n" +
                                "\n" +
                                "        }" +
                                "  " +
                                " var sbutton=doc.getElementsByTagName('button');\tfor (var i = 0; i < sbutton.length; i++) {\t       var p = sbutton[i].getAttribute('type');\t    if (p) {\t        p = p.toString().toLowerCase();\t    }\t         if ((p == 'button' || p == 'submit') && s == true) {\t       \t        var q = sbutton[i].innerHTML;\t        if (q) {\t            q = q.toString().toLowerCase();\t        }\t        if (q && q.search(/(out|up|reject|not|disagree|back|decline|cancel|clear)/i) >= 0) {\t            continue;\t        }\t       \t        clicked = true;\t        sbutton[i].click();\t        \t    }\t\t} " +
                                " if(s==true&&clicked==false) {   " +
                                " try {    document.querySelector(\"img[alt='Get Online']\").click(); } catch(error) {   } " +
                                "       try { T$('#f_login').trigger('checkRealm'); } catch (eer) { }   " +
                                "if(document.title && document.title.search(/State Farm Open WiFi/i)>=0) {   submitAction('http://www.statefarm.com') ; s=false; } " +
                                "  try { submitAction('http://www.google.com'); return;} catch( error ) {} ;" +
                                "        if(document.title && document.title.search(/Qatar/i)>=0) {  submitAction(); return; }   " +
                                " try {document.getElementsByName('Login')[0].click();return;} catch(error){}  " +
                                "  try {   document.getElementById('connect').click(); }  catch(err) { }    " +
                                " try\n" +
                                "       {\n" +
                                "              if(document.title==='Internet in de trein')\n" +
                                "            {\n" +
                                "              document.getElementsByClassName('button')[0].click();\n" +
                                "              }\n" +
                                "      }\n" +
                                "      catch(eee){\n" +
                                "        }\n" +
                                "  if(document.title && document.title.search(/harvard/i)>=0) {\n" +
                                "   document.getElementsByTagName('img')[0].click();\n" +
                                "  s = false; }   \n" +
                                "  } \n" +
                                " " + recordScript + " " +
                                " try\n" +
                                "{\n" +
                                "\n" +
                                "    if(window.location.href.startsWith('http://captive.apple.com') && window.document.title.search(/success/i)>=0) {\n" +
                                "        window.d.yougotinternet();\n" +
                                "    }\n" +
                                "    if(window.location.href.startsWith('http://www.amazon.com/gp/aw') && window.document.title.search(/amazon/i)>=0) {\n" +
                                "        window.d.yougotinternet();\n" +
                                "    }\n" +
                                "    if(window.location.href.startsWith('http://www.msftncsi.com/ncsi.txt') && document.getElementsByTagName(\"pre\")[0].innerText.search(/microsoft ncsi/i)>=0 ) {\n" +
                                "        window.d.yougotinternet();\n" +
                                "    }\n" +
                                "\n" +
                                "}\n" +
                                "catch(ee)\n" +
                                "{\n" +
                                "\n" +
                                "} " +
                                " })()";


                        WifiLoginUtils.logMessage("loadingrecordscript" + recordScript, context);
                        // In manual mode the replay script from getReplayScript is loaded instead
                        // of the generated routine.
                        if (WifiLoginUtils.isSsidDisabled(context)) {


                            String newScript = WifiLoginUtils.getReplayScript(context, true);

                            try {
                                loadUrl(newScript);
                                WifiLoginUtils.logMessage("Manual MODE", context);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                WifiLoginUtils.logMessage("Automatic MODE", context);
                                // Injects into this LoginWebView even when the finished page
                                // belongs to a popup created in onCreateWindow, because loadUrl
                                // here is called on the outer view.
                                loadUrl(script);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        WifiLoginUtils.logMessage("load data", context);

                    }
                } else {
                    // On success, the per-URL counters are cleared so a later login run starts
                    // with fresh limits.
                    WifiLoginUtils.clearLogCounters();
                    internetOk = true;
                    final String ssid = WifiLoginUtils.getSsid(context);
                    // The count is copied before the reset; the log on the next line still shows
                    // the count before it was reset.
                    final int retries = retryCount;
                    WifiLoginUtils.logMessage("[BACK]done error fixed by Page endi->" + retryCount + hadError + "Start Times -> " + startCount, context);
                    retryCount = 0;
                    try {
                        // Besides injections or the LASTLOGIN.txt check, two or more page starts
                        // also count as a completed login, since the portal redirected at least
                        // once.
                        if (retries > 0 || startCount >= 2 || WifiLoginUtils.isRecentTimestamp(context, 5, "LASTLOGIN.txt")) {
                            // Resetting here means a later page finish on the open connection
                            // needs new redirects, an injection or the timestamp check before it
                            // repeats the follow-up.
                            startCount = 0;
                            WifiLoginUtils.setLastLoginTime(context);
                            // The follow-up runs 500 ms later on the main thread, where
                            // WebViewClient callbacks are delivered.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    WifiLoginUtils.logMessage("StartProvisionAction, WebView, OnPageFinish", context);
                                    WifiLoginUtils.restartWifiIfNeeded(context);
                                    if (Prefs.isNotifyOnSuccess(context)) {
                                        String finishedText = context.getString(R.string.wifiloginfinished) + ssid;
                                        WifiLoginUtils.sendLoginNotification(context, finishedText);
                                        stopService();
                                    }
                                }
                            }, 500);

                        }
                        // Analytics gets the injection count for this success path; any failure,
                        // including a failed cast, is ignored.
                        WifiLoginUtils.logRetryEvent(((AnalyticsApplication) context.getApplicationContext()).getTracker(), "WIFI_COMPLETED_SUPER_END", ssid, retries);

                    } catch (Throwable eex) {
                    }
                }
                WifiLoginUtils.logMessage("_____BACK ON PAGE Finished Done", context);
                // Reached on every path that passed the counter limit, including the day-gate
                // return, which skips it.
                super.onPageFinished(view, url);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every redirect or new page raises this count, which the success branch of
                // onPageFinished reads as a sign of login activity.
                startCount++;
                WifiLoginUtils.logMessage("_____[BACK]page started" + url + " Started Times-> " + startCount, context);
                // Only the URL passed to the superclass is escaped; the page that is loading does
                // not change.
                super.onPageStarted(view, WifiLoginUtils.escapeQuery(url), favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                WifiLoginUtils.logMessage("[XXX]we get error" + errorCode + " des " + description + "faileUrl " + failingUrl, context);

                // True when the LASTTRIGGER.txt check with argument 1 fails, meaning no recent
                // trigger is recorded.
                final boolean minuteSinceTrigger = !WifiLoginUtils.isRecentTimestamp(getContext(), 1, "LASTTRIGGER.txt");

                // Stays true only when the quick check reports not connected, with no error and no
                // timeout.
                boolean falseInternetforsure = true;
                WifiLoginUtils.CheckResult cr = null;
                {
                    cr = WifiLoginUtils.checkInternetQuick(getContext(), true);
                    {
                        // Any of connected, error or timeout counts as possible internet, so a
                        // restart of the service is not forced.
                        if (cr.connected || cr.hasError || cr.timedOut) {
                            falseInternetforsure = false;
                        }
                    }
                }

                WifiLoginUtils.logMessage("onReceivedError:Last Trigger 1 Minute Ago? " + minuteSinceTrigger + " False Internet For Sure? " + falseInternetforsure, context);

                // Both conditions together mean no recent trigger and a definitely failed check,
                // so the login is restarted through the service.
                if (minuteSinceTrigger && falseInternetforsure) {
                    WifiLoginUtils.logMessage("onReceivedError:YOU GOT INTERNET, BUT SORRY, FALSE POSITIVE", context);
                    // Records the current epoch milliseconds in LASTTRIGGER.txt, the same file the
                    // check above reads, before the service starts.
                    WifiLoginUtils.writeObjectFile(getContext(), new Date().getTime() + "", "LASTTRIGGER.txt");
                    WifiLoginUtils.logMessage("onReceivedError: b>Start Intent Service ", context);
                    // Starts Myintentservice through the context's startService.
                    Intent intent = new Intent(getContext(), Myintentservice.class);
                    getContext().startService(intent);
                } else {
                    // Otherwise the error is only noted; nothing else is retried here.
                    hadError = true;
                }


            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {

                // Answers every Basic or Digest challenge with the stored username and password,
                // without the fallback address used by the script.
                handler.proceed(Prefs.getUsername(context), Prefs.getPassword(context));

                WifiLoginUtils.logMessage("BASIC AUTH", context);
                authAttempts++;
                // Sleep blocks the thread running this callback for three seconds on every fifth
                // challenge, slowing a portal that keeps rejecting the credentials.
                if (authAttempts == 5) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    authAttempts = 0;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // With the preference off, the load is cancelled and a toast explains why; with it
                // on, proceed() accepts the certificate despite the error.
                if (!Prefs.isIgnoreSslError(context)) {
                    WifiLoginUtils.logMessage("we get SSL error,Give UP", context);
                    WifiLoginUtils.showToast(context.getString(R.string.ssloptionoff), context);
                    handler.cancel();
                } else {
                    WifiLoginUtils.logMessage("we get SSL error,GO", context);
                    handler.proceed();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default WebViewClient implementation returns false, so the WebView keeps
                // loading every URL itself; the escaped URL only reaches the superclass.
                return super.shouldOverrideUrlLoading(view, WifiLoginUtils.escapeQuery(url));
            }
        };


        // The three fields track one load cycle: whether T3 was posted, whether T15 was posted,
        // and when progress reporting began.
        setWebChromeClient(new WebChromeClient() {
            boolean triggered = false;
            boolean extraTrigger = false;
            long onProgressBegin = 0;

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                WifiLoginUtils.logMessage("I need close", context);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to the app log; formatting errors are swallowed so a
                // malformed message cannot break the page.
                try {
                    WifiLoginUtils.logMessage(String.format("CONSOLE MESSAGE: %s - %s @ %d: %s", consoleMessage.messageLevel().toString(), consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId()), context);
                } catch (Throwable ex) {
                }
                // Returning true marks the message as handled, so WebView does not log it again.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // The popup is a plain WebView added as a child of this view; it gets default
                // settings, not the ones set in this constructor.
                WebView newWebView = new WebView(getContext());
                addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                // Sharing webClient makes popup page finishes go through the same counter, check
                // and injection logic.
                newWebView.setWebViewClient(webClient);
                // Sending the message hands the new WebView back to the page that asked for the
                // window.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                WifiLoginUtils.logMessage("Progress> " + newProgress, context);
                // The first progress report of a cycle stamps the start time; it is reset to 0 at
                // 100 percent.
                if (onProgressBegin == 0) onProgressBegin = System.currentTimeMillis();

                // After more than three seconds of loading, T3 is posted once per cycle. For
                // example, progress at 0 ms and again at 3500 ms posts T3 at 3500 ms, so it fires
                // at about 6500 ms unless the page finishes first.
                if (System.currentTimeMillis() - onProgressBegin > 3000) {
                    if (triggered == false) {
                        WifiLoginUtils.logMessage("Progress> Trigger Login " + newProgress, context);
                        scheduleT3();
                        triggered = true;
                    }
                }


                // Reaching 100 cancels both timers and clears the flags, so the next load starts a
                // fresh cycle.
                if (newProgress == 100) {
                    cancelT3();
                    cancelT15();
                    triggered = false;
                    extraTrigger = false;
                    onProgressBegin = 0;
                }

                // The first progress below 100 in a cycle posts T15 once. A first report already
                // at 100 resets everything above and posts nothing.
                if (!extraTrigger && newProgress < 100) {
                    scheduleT15(context);
                    WifiLoginUtils.logMessage("T15->POST", context);
                    extraTrigger = true;
                }


            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Auto-confirming alerts keeps portal scripts from waiting on a dialog that the
                // off-screen view cannot show.
                result.confirm();
                WifiLoginUtils.logMessage("alert" + message, context);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Confirms every prompt, so a portal that asks whether to proceed always gets OK.
                result.confirm();
                WifiLoginUtils.logMessage("OK confirmed " + message, context);
                return true;
            }
        });

        // Installed last, after the chrome client, which already holds the final reference for
        // popups.
        setWebViewClient(webClient);


    }

    /**
     * Resets per-run state and loads the login page 500 ms later; it returns this so callers can
     * chain calls.
     */
    public LoginWebView startLogin(IntentService service) {
        WifiLoginUtils.bindToWifiNetwork(getContext());
        // Stored before any page loads so a success path can stop this service.
        this.service = service;
        // Clearing counters and cache first keeps an earlier run's per-URL limits and cached pages
        // from affecting this one.
        WifiLoginUtils.clearLogCounters();
        clearCache(true);
        WifiLoginUtils.logMessage("Browser Cache Cleared", getContext());
        WifiLoginUtils.logMessage("RunLogin", getContext());
        // Both counts start at zero, so the success checks only count injections and page starts
        // from this run.
        retryCount = 0;
        startCount = 0;
        // The URL is resolved when the runnable fires, so a preference changed during the 500 ms
        // delay is still picked up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WifiLoginUtils.logMessage("[XXX]RunLogin,BEGIN", getContext());
                try {
                    // Any failure to build or load the URL is swallowed, so an unset check option
                    // ends the run without a page.
                    loadUrl(getLoginPageUrl(getContext()));
                } catch (Throwable ignored) {

                }
            }
        }, 500);
        WifiLoginUtils.logMessage("RunLogin Done after Scheduler", getContext());
        // Returns before the page has loaded; the login itself proceeds through the client
        // callbacks.
        return this;
    }

    /**
     * The login URL from Settings when one is set, else the check site of the chosen option.
     */
    public static String getLoginPageUrl(Context context) {
        String defaultLoginurl = Prefs.getLoginUrl(context);
        WifiLoginUtils.logMessage("defaulturl " + defaultLoginurl, context);
        if (defaultLoginurl != null && defaultLoginurl.length() > 5) {
            if (!defaultLoginurl.toLowerCase().startsWith("http")) {
                defaultLoginurl = "http://" + defaultLoginurl;
            }
            return defaultLoginurl;
        }
        InternetCheckOption option = Prefs.getCheckOption(context);
        // The URL of the chosen option's check site, passed through addCacheBuster so the request
        // is not answered from a cache.
        return WifiLoginUtils.addCacheBuster(WifiLoginUtils.checkSites.get(option).url);
    }

    // Reports a fixed size so the page lays out even though the view is never shown.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The superclass measures first; the fixed 1000 by 1000 size then replaces its result
        // whatever the parent's measure specs, even a zero-size spec.
        setMeasuredDimension(1000, 1000);
    }

    // Exposed to page scripts as window.d; called when a known connectivity-check page loads.
    public class InternetBridge {
        @JavascriptInterface
        public void yougotinternet() {
            // WebView calls JavaScript-interface methods on a thread of its own rather than on the
            // main thread.
            WifiLoginUtils.logMessage("YOU GOT INTERNET CONNECTION BACKEND", getContext());
            // Set before any check, so T3 and T15 stop injecting even if the check below ends up
            // treating this as a false positive.
            internetOk = true;
            final String ssid = WifiLoginUtils.getSsid(getContext());
            // Same one-argument LASTTRIGGER.txt check as in onReceivedError.
            final boolean minuteSinceTrigger = !WifiLoginUtils.isRecentTimestamp(getContext(), 1, "LASTTRIGGER.txt");
            boolean falseInternetforsure = true;
            boolean someInternet = false;
            WifiLoginUtils.CheckResult cr = null;

            {
                // falseInternetforsure stays true only for a clean not-connected result;
                // someInternet needs connected with neither an error nor a timeout.
                cr = WifiLoginUtils.checkInternetQuick(getContext(), true);
                if (cr.connected || cr.hasError || cr.timedOut) {
                    falseInternetforsure = false;
                }
                if (cr.connected && !cr.hasError && !cr.timedOut) {
                    someInternet = true;
                }
            }

            WifiLoginUtils.logMessage("Last Trigger 1 Minute Ago? " + minuteSinceTrigger + " False Internet For Sure? " + falseInternetforsure, getContext());

            // No recent trigger and a definitely failed quick check means the page claims success
            // the network does not confirm, so the service is started again and the time recorded.
            if (minuteSinceTrigger && falseInternetforsure) {
                WifiLoginUtils.logMessage("YOU GOT INTERNET, BUT SORRY, FALSE POSITIVE", getContext());
                WifiLoginUtils.writeObjectFile(getContext(), new Date().getTime() + "", "LASTTRIGGER.txt");
                WifiLoginUtils.logMessage("b>Start Intent Service ,", getContext());
                Intent intent = new Intent(getContext(), Myintentservice.class);
                getContext().startService(intent);
            } else {
                // The injection count is captured and reset just as on the other success paths.
                final int retries = retryCount;
                WifiLoginUtils.logMessage("[BACK]done error fixed by shit endi=" + retryCount + hadError, getContext());

                retryCount = 0;
                try {
                    // The follow-up needs a verified connection plus an injection or the
                    // LASTLOGIN.txt check. Unlike the other success paths, it does not call
                    // setLastLoginTime and waits 1000 ms instead of 500.
                    if (someInternet && (retries > 0 || WifiLoginUtils.isRecentTimestamp(getContext(), 5, "LASTLOGIN.txt"))) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WifiLoginUtils.logMessage("StartProvisionAction ,WebView You GOT INTERNET>A", getContext());
                                WifiLoginUtils.restartWifiIfNeeded(getContext());
                                if (Prefs.isNotifyOnSuccess(getContext())) {
                                    String finishedText = getContext().getString(R.string.wifiloginfinished) + ssid;
                                    WifiLoginUtils.sendLoginNotification(getContext(), finishedText);
                                    stopService();
                                }
                            }
                        }, 1000);
                    } else if (someInternet && WifiLoginUtils.isRecentTimestamp(getContext(), 5, "LASTLOGIN.txt")) {
                        WifiLoginUtils.logMessage("BACK, Rededicate the notification", getContext());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Prefs.isNotifyOnSuccess(getContext())) {
                                    String finishedText = getContext().getString(R.string.wifiloginfinished) + ssid;
                                    WifiLoginUtils.sendLoginNotification(getContext(), finishedText);
                                    stopService();
                                }
                                WifiLoginUtils.logMessage("StartProvisionAction ,WebView You GOT INTERNET>B", getContext());
                                WifiLoginUtils.restartWifiIfNeeded(getContext());
                            }


                        }, 1000);
                    }
                    // Reports this bridge success path with the injection count; any failure is
                    // ignored.
                    WifiLoginUtils.logRetryEvent(((AnalyticsApplication) getContext().getApplicationContext()).getTracker(), "WIFI_COMPLETED_SUPER_END_BACKEND", ssid, retries);

                } catch (Throwable eex) {


                }
            }

        }
    }

    @Override
    public void onPause() {
        // Only logs the pause; the superclass call handles pausing the page itself.
        super.onPause();
        WifiLoginUtils.logMessage("WebView ON Paused", getContext());
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void scheduleT15(final Context context) {
        try {
            // The interval is in seconds. Zero or a negative value falls back to 15, and only
            // intervals other than 15 are logged.
            int retryInterval = Prefs.getRetryInterval(context);
            if (retryInterval <= 0) retryInterval = 15;
            if (retryInterval != 15)
                WifiLoginUtils.logMessage("Time Taken to tryLoginIn15Seconds " + retryInterval, getContext());
            // Seconds are turned into milliseconds with int arithmetic; for example, an interval
            // of 20 posts T15 20000 ms ahead.
            t15Handler.postDelayed(t15Trigger, retryInterval * 1000);
        } catch (Throwable ignored) {
        }
    }

    private void cancelT15() {
        try {
            WifiLoginUtils.logMessage("T15->Canceled", getContext());
            // Clears every pending T15 post, including one still waiting for its interval.
            t15Handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }

    }
}
