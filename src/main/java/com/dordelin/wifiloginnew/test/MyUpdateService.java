/*
 * On each start, waits one minute on the IntentService worker thread, reads the background-login
 * preference and schedules itself again through AlarmManager. The next run is 15 minutes ahead,
 * moved to 8:00 when that time falls outside 8:00 to 18:00.
 */
package com.dordelin.wifiloginnew.test;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.dordelin.wifiloginnew.Prefs;
import com.dordelin.wifiloginnew.WifiLoginUtils;

public class MyUpdateService extends IntentService {
    public MyUpdateService() {
        super(MyUpdateService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WifiLoginUtils.logMessage("MyUpdateService Created",getApplicationContext());
    }

    private void scheduleNextUpdate() {
        // Schedule the next run in 15 minutes
        Intent intent = new Intent(this, MyUpdateService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new alarm
        // replaces the pending one instead of adding another.
        PendingIntent operation = PendingIntent.getService(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long currentTimeMillis = System.currentTimeMillis();
        long nextUpdateTimeMillis = currentTimeMillis + DateUtils.HOUR_IN_MILLIS / 4;

        // Outside 8:00-18:00, move the run to the next 8:00
        Time nextUpdateTime = new Time();
        nextUpdateTime.set(nextUpdateTimeMillis);
        int hour = nextUpdateTime.hour;
        if (hour < 8 || hour >= 18) {
            nextUpdateTime.hour = 8;
            nextUpdateTime.minute = 0;
            nextUpdateTime.second = 0;
            // toMillis(false) gives 8:00 of the same calendar day, so a day is added only after
            // 18:00. For example, 22:30 becomes 8:00 tomorrow, and 02:00 becomes 8:00 that day.
            nextUpdateTimeMillis = nextUpdateTime.toMillis(false) + (hour >= 18 ? 24 * DateUtils.HOUR_IN_MILLIS : 0);
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // An RTC alarm does not wake the device, so a run due while the device sleeps is delivered
        // once it is awake.
        alarmManager.set(AlarmManager.RTC, nextUpdateTimeMillis, operation);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WifiLoginUtils.logMessage("MyUpdateService Started",getApplicationContext());

        try {
            // The sleep holds the single worker thread, so any queued start waits behind it, and
            // the reschedule happens a minute after the start.
            Thread.sleep(60 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Prefs.isBackgroundLogin(getApplicationContext()).booleanValue();
        scheduleNextUpdate();
    }
}
