/*
 * Receives a broadcast and calls WifiLoginUtils.scheduleJob with the receiving context, whatever
 * the action or extras; nothing else is read or kept.
 */
package com.dordelin.wifiloginnew.jobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordelin.wifiloginnew.WifiLoginUtils;

/**
 * BroadcastReceiver that reschedules the background job.
 */
public class KStartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiLoginUtils.scheduleJob(context);
    }
}
