/*
 * Checks a remote version text and may offer an update in an AlertDialog. checkVersion copies the
 * URL, fetches on a new thread and posts the answer to the main looper. There, showIfNewer parses
 * it and reads the title and labels set through the setters. The answer's first line is a
 * versionCode and the rest is the message. The buttons open the store listing, store a
 * remind-until time, or store the ignored version, and those two stored values suppress later
 * dialogs.
 */
package com.dordelin.wifiloginnew.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dordelin.wifiloginnew.WifiLoginUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a text whose first line is the newest versionCode and whose rest is the text to show,
 * and offers the update when that code is newer, not ignored and no reminder is pending.
 */
public class UpdateDialog {
    /**
     * Preference keys: the versionCode the user chose to ignore, and the time in milliseconds
     * before which no dialog is shown.
     */
    private static final String IGNORED_KEY = "update_ignored_version";
    private static final String REMIND_KEY = "update_remind_until";

    private final Activity activity;
    private String url;
    private String title;
    private String updateNowLabel;
    private String remindMeLaterLabel;
    private String ignoreThisVersionLabel;
    private int reminderMinutes;

    public UpdateDialog(Activity activity) {
        this.activity = activity;
    }

    public void setVersionContentUrl(String url) {
        this.url = url;
    }

    /**
     * Fetches in the background and builds the dialog on the main thread, so the labels set after
     * this call are the ones shown.
     */
    public void checkVersion() {
        // The URL is read at this point, so setVersionContentUrl must come before this call; a
        // later change does not affect this check.
        final String address = url;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final String answer = fetch(address);
                handler.post(new Runnable() {
                    public void run() {
                        showIfNewer(answer);
                    }
                });
            }
        }).start();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdateNowLabel(String label) {
        this.updateNowLabel = label;
    }

    public void setRemindMeLaterLabel(String label) {
        this.remindMeLaterLabel = label;
    }

    public void setIgnoreThisVersionLabel(String label) {
        this.ignoreThisVersionLabel = label;
    }

    public void setReminderTimer(int minutes) {
        this.reminderMinutes = minutes;
    }

    /**
     * Reads the whole response body as UTF-8. Any failure, such as a malformed URL or an HTTP
     * error status, is logged and returns null, which showIfNewer ignores.
     */
    private String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            return out.toString("UTF-8");
        } catch (Exception e) {
            WifiLoginUtils.logMessage("update check failed: " + e, activity);
            return null;
        }
    }

    private void showIfNewer(String answer) {
        // No answer, or a screen that is already closing, shows nothing.
        if (answer == null || activity.isFinishing()) {
            return;
        }
        // Splits once, at the first newline: "42\nBug fixes" gives code 42 and message Bug fixes.
        // trim drops spaces or a carriage return around the code.
        String[] parts = answer.split("\n", 2);
        final int newest;
        try {
            newest = Integer.parseInt(parts[0].trim());
        } catch (NumberFormatException e) {
            WifiLoginUtils.logMessage("update answer not understood", activity);
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Shows only when the code is newer than the installed one, is not the ignored one, and
        // any reminder time has passed. With installed code 41 and answer 42, the dialog appears
        // unless 42 was ignored. With neither key stored, only the version comparison decides.
        if (newest <= appVersionCode() || newest == prefs.getInt(IGNORED_KEY, 0)
                || System.currentTimeMillis() < prefs.getLong(REMIND_KEY, 0)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(parts.length > 1 ? parts[1] : "")
                .setPositiveButton(updateNowLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        WifiLoginUtils.openStoreListing(activity);
                    }
                })
                .setNeutralButton(remindMeLaterLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Converts minutes to milliseconds in long arithmetic: a 60-minute timer
                        // stores now plus 3,600,000.
                        long until = System.currentTimeMillis() + reminderMinutes * 60000L;
                        prefs.edit().putLong(REMIND_KEY, until).apply();
                    }
                })
                .setNegativeButton(ignoreThisVersionLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this code is ignored; a higher code later is offered again.
                        prefs.edit().putInt(IGNORED_KEY, newest).apply();
                    }
                })
                .show();
    }

    /**
     * Falls back to 0 when the package is not found, so any positive newest code is offered.
     */
    private int appVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
