/*
 * Checks the rate prompt that WifiLoginUtils.showRateDialog shows on a plain activity. Each call
 * counts as one launch, and the dialog appears only once enough launches and days have passed
 * since the first launch, which is stored in the "apprate_prefs" preferences. The tests cover
 * accepting (opens the store once, then never again), "Not now" (restarts the count) and a crash
 * (suppresses the prompt).
 */
package com.dordelin.wifiloginnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The file where the prompt keeps its launch count and first-launch time. Tests back-date the
     * time here.
     */
    private final SharedPreferences prefs = activity.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);

    /**
     * Idling lets a posted dialog appear. Resetting afterwards means the next call returns null
     * unless a new dialog was shown.
     */
    private AlertDialog launch() {
        WifiLoginUtils.showRateDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    private void firstLaunchDaysAgo(int days) {
        // 24L keeps the math in long. For 5 days, 5*24*60*60*1000 = 432,000,000, but an int
        // product would overflow past about 24 days.
        prefs.edit().putLong("first_launch", System.currentTimeMillis() - days * 24L * 60 * 60 * 1000).commit();
    }

    @Test
    public void promptAfterTwentyLaunchesAndFourDaysOpensTheStoreOnce() {
        for (int i = 0; i < 20; i++) {
            // The first launch time is now, which is under four days, so twenty launches show
            // nothing.
            assertNull(launch());
        }
        firstLaunchDaysAgo(5);
        // On the 21st launch, with the first launch backdated 5 days, the dialog appears.
        AlertDialog dialog = launch();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.dordelin.wifiloginnew"), store.getData());
        assertFalse(dialog.isShowing());
        // Once the store was opened, later launches never prompt.
        assertNull(launch());
    }

    @Test
    public void notNowRestartsTheCount() {
        firstLaunchDaysAgo(5);
        for (int i = 0; i < 19; i++) {
            // Already 5 days old, the count alone decides: launches 1 to 19 show nothing, and
            // launch 20 shows the dialog.
            assertNull(launch());
        }
        AlertDialog dialog = launch();
        assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(dialog.isShowing());

        // The date is backdated again, but the count restarted, so the next launch still shows
        // nothing.
        firstLaunchDaysAgo(5);
        assertNull(launch());
    }

    @Test
    public void noPromptAfterACrash() {
        // Kept so the process-wide handler is put back in finally.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        // Installed before the first launch, so it is the handler the crash is finally passed on
        // to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handedOn[0] = ex;
            }
        });
        try {
            firstLaunchDaysAgo(5);
            assertNull(launch());
            RuntimeException crash = new RuntimeException("crash");
            // Whatever handler is default now gets the crash, and the assertion below shows it
            // reaches the recorder.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);

            // After the crash, twenty more launches past the day limit still show no prompt.
            for (int i = 0; i < 20; i++) {
                assertNull(launch());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
