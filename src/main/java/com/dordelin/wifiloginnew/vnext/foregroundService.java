/*
 * Runs as a foreground service with a silent, minimum-priority notification. For its whole life,
 * it registers a MyReceiver for connectivity, network state, WiFi state and supplicant state
 * broadcasts. The receiver is created and registered in onCreate and unregistered in onDestroy, so
 * each service instance holds one registration.
 */
package com.dordelin.wifiloginnew.vnext;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dordelin.wifiloginnew.R;
import com.dordelin.wifiloginnew.WifiLoginUtils;
import com.dordelin.wifiloginnew.test.MyReceiver;

/**
 * Keeps the app running in the foreground and hands the WiFi broadcasts to MyReceiver, which
 * from Android 8 no longer gets them through the manifest.
 */
public class foregroundService extends Service {
    /**
     * Notification ID passed to startForeground; it must be non-zero.
     */
    static final int notificationId = 4;
    private MyReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        String pNot = "Plain_Not";
        // From API 26 a notification needs a channel, so the channel is created before the
        // notification is built.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel(pNot, "Login Status Update", NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, pNot)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.helloguestnotificationoknew)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSilent(true);
        // Moves the service to the foreground before the receiver is set up.
        startForeground(notificationId, builder.build());

        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(receiver, filter);
        WifiLoginUtils.logMessage("foregroundService Created", getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read, so the null intent of such a restart needs no handling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it, the receiver would stay registered
        // after the service is gone.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
