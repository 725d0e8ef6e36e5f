/*
 * Started by MyReceiver with an SSID and broadcast flags. Each start spawns a thread that waits,
 * runs MyReceiver.doInternetCheck, and hands the result to the main thread through a Handler. Code
 * 88 creates a LoginWebView, starts its login with this service and destroys any earlier one; code
 * 1 shows a toast; any other code stops the service. loginTask is only written from main-thread
 * posts and is destroyed in onDestroy.
 */
package com.dordelin.wifiloginnew.test;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dordelin.wifiloginnew.R;
import com.dordelin.wifiloginnew.WifiLoginUtils;

import java.util.Random;

/**
 * Runs doInternetCheck on its own thread and, on code 88, holds a LoginWebView. onStartCommand is
 * overridden, so onHandleIntent never does any work.
 */
public class MyReceiverIntentService extends IntentService {

    private LoginWebView loginTask;
    public MyReceiverIntentService() {
        super("MRIS");
    }

    @Override
    public void onDestroy() {
        WifiLoginUtils.logMessage("MRIS Des -> " + this.hashCode(),getApplicationContext());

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
        WifiLoginUtils.logMessage("MRIS -> onS",getApplicationContext());
        //CAN NOT call stopSelf() if the Worker thread has not finish the job yet!!!
        if(intent != null) {
            final String ssid = intent.getStringExtra("SSSSID");
            final int checkFlags = intent.getIntExtra("FFLAGS", 0);

            //onStartCommand runs on the main thread, so the check runs on a new thread
            //after a random delay of 2-4 seconds

            final Handler handler = new Handler(Looper.getMainLooper());
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Random r = new Random();
                        // nextInt(2000) yields 0 to 1999, so the wait lasts 2000 to 3999 ms. An
                        // interrupt just ends the wait early.
                        final int sleepTime = r.nextInt(2000) + 2000;
                        Thread.sleep(sleepTime);
                        WifiLoginUtils.logMessage("sleep " + sleepTime + "ms", getApplicationContext());

                    } catch (InterruptedException e) {
                    }
                    // This blocking check runs on the worker thread, so the main thread is not
                    // held during the network timeout.
                    final int retCode = MyReceiver.doInternetCheck(
                            MyReceiverIntentService.this.getApplicationContext(), ssid, checkFlags);
                    if (retCode == 88) {
                        //The login has to be started on the main thread
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    LoginWebView newTask = new LoginWebView(getApplicationContext());
                                    // The new login starts before any earlier LoginWebView is
                                    // destroyed and replaced.
                                    newTask.startLogin(MyReceiverIntentService.this);
                                    if (loginTask != null) {
                                        loginTask.destroy();
                                    }
                                    loginTask = newTask;
                                } catch (Exception e) {
                                    // Only failures whose message mentions webview produce the
                                    // toast. Other exceptions are swallowed, and loginTask keeps
                                    // its earlier value.
                                    if (e.getMessage() != null && e.getMessage().toLowerCase().contains("webview")) {
                                        WifiLoginUtils.showToast(getApplicationContext().getString(R.string.webviewisnotenabled), getApplicationContext());
                                    }
                                }
                            }
                        });
                    } else if (retCode == 1) {
                        // Neither code 88 nor code 1 stops the service, so it stays running after
                        // those paths.
                        handler.post(new Runnable() {
                            public void run() {
                                WifiLoginUtils.showToast(getApplicationContext().getString(R.string.notlicensedmessage)
                                        , getApplicationContext());
                            }
                        });

                    } else {
                        try {
                            MyReceiverIntentService.this.stopSelf();

                        } catch (Throwable e) {

                        }
                    }
                }
            });
            t.start();
            // START_STICKY asks the system to recreate the service after it is killed. The restart
            // then comes with a null intent and returns START_NOT_STICKY without running a check.
            return START_STICKY;
        }else{
            return START_NOT_STICKY;
        }
    }

}
