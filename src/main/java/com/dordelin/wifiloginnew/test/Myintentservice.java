/*
 * On every start command, creates a LoginWebView and starts its login with this service, then
 * destroys the previous task. The static loginTask holds the latest task across service instances
 * and is destroyed in onDestroy. onHandleIntent stays empty because onStartCommand is replaced,
 * and a null intent only changes the log line.
 */
package com.dordelin.wifiloginnew.test;

import android.app.IntentService;
import android.content.Intent;

import com.dordelin.wifiloginnew.WifiLoginUtils;

public class Myintentservice extends IntentService {
    static LoginWebView loginTask;
    public Myintentservice() {
        super("WiFiWebLoginService");
    }

    @Override
    public void onDestroy() {
        WifiLoginUtils.logMessage("MyIntentService Destroyed -> " + this.hashCode(),getApplicationContext());

        try {
            loginTask.destroy();
        }catch(Throwable e){
            //if loginTask is Null, or webview destroyed already
        }


        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WifiLoginUtils.logMessage("IntentSVC:onStartCommand  " + this.hashCode(), getApplicationContext());
        if (intent == null) {
            WifiLoginUtils.logMessage("IntentSVC:onStartCommand, Intent IS Null", getApplicationContext());
        }
        else{
            WifiLoginUtils.logMessage("IntentSVC:onStartCommand, Intent IS Not Null, Intent is " + intent, getApplicationContext());
        }
            // onStartCommand runs on the main thread, so the web view is created there.
            LoginWebView newTask = new LoginWebView(getApplicationContext());
            newTask.startLogin(this);
            if (loginTask != null) {
                loginTask.destroy();
            }
            loginTask = newTask;
            return START_STICKY;
    }
}
