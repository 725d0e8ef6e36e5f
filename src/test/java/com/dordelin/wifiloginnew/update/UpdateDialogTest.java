/*
 * Exercises the app's update check against the Portal rule, which answers with the status and body
 * set per call and records each requested URI. check starts showUpdateDialog and waits until the
 * server has seen a new request and the main looper has work queued. It then idles the looper and
 * returns the latest alert dialog, or null when none appeared. Answers of 200 or 201 on the first
 * line bring up the dialog, whose buttons open the store, ignore that answer or hold checks back.
 * An answer of 148, unparsable text and a 404 status show nothing.
 */
package com.dordelin.wifiloginnew.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dordelin.wifiloginnew.Portal;
import com.dordelin.wifiloginnew.WifiLoginUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's update check against a server on this machine reached as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    @Rule
    public Portal portal = new Portal();
    private Activity activity;

    @Before
    public void setUp() {
        // A bare Activity is enough to host the dialog, so none of the app's own screens are
        // started.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Serves one answer to the app's check and runs the main thread until its result is posted. */
    private AlertDialog check(int code, String answer) throws InterruptedException {
        portal.updateStatus = code;
        portal.updateAnswer = answer;
        int before = portal.requests.size();
        // Clearing the recorded dialogs makes the final call return null when this check shows
        // none, rather than an earlier dialog.
        ShadowAlertDialog.reset();
        WifiLoginUtils.showUpdateDialog(activity);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        // The request count is taken before starting, so repeated checks in one test are told
        // apart. The loop also needs queued main-thread work, meaning the background check has
        // posted its result, and it gives up after 5 seconds.
        while (System.currentTimeMillis() < end && (portal.requests.size() == before || main.isIdle())) {
            Thread.sleep(10);
        }
        assertTrue("the check reached the server", portal.requests.size() > before);
        // Runs the posted result, which shows the dialog only when the answer calls for one.
        main.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionShowsDialogWhoseUpdateNowOpensTheStore() throws Exception {
        AlertDialog dialog = check(200, "200\nNew things");

        String lastUri = portal.requests.get(portal.requests.size() - 1);
        // The request carries the app's version as the v parameter, with further parameters after
        // it.
        assertTrue(lastUri, lastUri.startsWith("http://update.example/hello.txt?v=14.8&"));
        assertEquals("New Update Available", shadowOf(dialog).getTitle().toString());
        assertEquals("New things", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Remind me later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Ignore this version", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://links.example/store", started.getDataString());
    }

    @Test
    public void ignoredVersionIsNotShownAgainButANewerOneIs() throws Exception {
        // Ignoring answer 200 makes the same answer show nothing later, while 201 still brings up
        // a dialog.
        check(200, "200\nNew things").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(check(200, "200\nNew things"));
        assertEquals("Newer", shadowOf(check(200, "201\nNewer")).getMessage().toString());
    }

    @Test
    public void remindMeLaterHoldsTheDialogBackForTheTimersMinutes() throws Exception {
        long before = System.currentTimeMillis();
        check(200, "200\nNew things").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(check(200, "201\nNewer"));
        long until = PreferenceManager.getDefaultSharedPreferences(activity).getLong("update_remind_until", 0);
        // 60 * 60000 ms is one hour, so the saved deadline must lie one hour after the click: no
        // earlier than the start time plus an hour, and no later than now plus an hour.
        assertTrue(until >= before + 60 * 60000L && until <= System.currentTimeMillis() + 60 * 60000L);
    }

    @Test
    public void ownVersionUnparsableAnswerAndMissingPageShowNothing() throws Exception {
        assertNull(check(200, "148\nSame version"));
        assertNull(check(200, "garbage"));
        assertNull(check(404, "200\nNot found"));
    }
}
