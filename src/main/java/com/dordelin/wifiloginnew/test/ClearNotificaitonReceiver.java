/*
 * Receives a broadcast, reads a notification id from the "CaptivePortal.Notification" int extra,
 * logs the id and cancels that notification through WifiLoginUtils.
 */
package com.dordelin.wifiloginnew.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordelin.wifiloginnew.WifiLoginUtils;

public class ClearNotificaitonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the notification id from the extras
        int notificationId = intent.getIntExtra(
                "CaptivePortal.Notification", 3);

        // When the extra is absent the id falls back to 3, so notification 3 is the one cancelled.
        WifiLoginUtils.logMessage("Cleared Notification in BG Receiver,Notify id " +notificationId,context);

        // Cancel the notification
        WifiLoginUtils.cancelNotification(context,notificationId);


    }
}
