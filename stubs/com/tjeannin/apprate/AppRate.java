// Stands in for the AppRate library (com.tjeannin.apprate): counts launches and, after enough
// launches and days, asks once for a store rating with the caller's dialog.
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

public class AppRate {
    private static final String PREFS = "apprate_prefs";
    private static final String LAUNCHES = "launch_count";
    private static final String FIRST = "first_launch";
    private static final String DONT_SHOW = "dont_show_again";
    private static final String CRASHED = "app_crashed";

    private final Activity activity;
    private final SharedPreferences prefs;
    private AlertDialog.Builder builder;
    private boolean showIfCrashed = true;
    private long minDays;
    private long minLaunches;

    public AppRate(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public AppRate setCustomDialog(AlertDialog.Builder builder) {
        this.builder = builder;
        return this;
    }

    public AppRate setShowIfAppHasCrashed(boolean show) {
        showIfCrashed = show;
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long days) {
        minDays = days;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long launches) {
        minLaunches = launches;
        return this;
    }

    public void init() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (!(previous instanceof CrashRecorder)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(prefs, previous));
        }

        long now = System.currentTimeMillis();
        long launches = prefs.getLong(LAUNCHES, 0) + 1;
        long first = prefs.getLong(FIRST, now);
        prefs.edit().putLong(LAUNCHES, launches).putLong(FIRST, first).commit();

        if (prefs.getBoolean(DONT_SHOW, false) || (prefs.getBoolean(CRASHED, false) && !showIfCrashed)) {
            return;
        }
        if (launches >= minLaunches && now - first >= minDays * 24 * 60 * 60 * 1000) {
            // This stub needs setCustomDialog before init, since builder is used with no null
            // check; the AppRate library shows its own default dialog when none is set.
            final AlertDialog dialog = builder.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putBoolean(DONT_SHOW, true).commit();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                    dialog.dismiss();
                }
            });
            // Only the positive and neutral buttons get handlers here, unlike the AppRate library,
            // where the negative button also sets the don't-show-again flag so the prompt never
            // returns.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().remove(LAUNCHES).remove(FIRST).commit();
                    dialog.dismiss();
                }
            });
        }
    }

    private static class CrashRecorder implements Thread.UncaughtExceptionHandler {
        private final SharedPreferences prefs;
        private final Thread.UncaughtExceptionHandler previous;

        CrashRecorder(SharedPreferences prefs, Thread.UncaughtExceptionHandler previous) {
            this.prefs = prefs;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            prefs.edit().putBoolean(CRASHED, true).commit();
            previous.uncaughtException(thread, ex);
        }
    }
}
