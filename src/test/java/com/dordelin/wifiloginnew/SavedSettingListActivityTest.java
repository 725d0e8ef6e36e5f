/*
 * Checks the saved-settings list: the swipe menu (New, Edit, Delete) and the export and import
 * options menu. start() saves two settings and shows the activity. swipe() sends real touch events
 * to the ListView and returns the popup menu. Results are checked through started intents, the
 * adapter and what SavedSettingListActivity.SettingStore loads back from storage.
 */
package com.dordelin.wifiloginnew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the saved settings list, its swipe menu (New / Edit / Delete) and its Export / Import menu. */
@RunWith(RobolectricTestRunner.class)
public class SavedSettingListActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Settings are saved before the build so the list loads them. visible() attaches a window so
     * touches and popups work, and idle runs posted work.
     */
    private SavedSettingListActivity start() {
        new UPSetting("Cafe", "bob", "pw1", "", "", "").persist(context);
        new UPSetting("Hotel", "ann", "pw2", "room 7", "", "").persist(context);
        SavedSettingListActivity activity =
                Robolectric.buildActivity(SavedSettingListActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** "WiFi/user" of each setting, sorted. */
    private static Set<String> names(List<UPSetting> settings) {
        // A TreeSet sorts and drops duplicates, so comparisons ignore list order.
        Set<String> names = new TreeSet<String>();
        for (UPSetting s : settings) {
            names.add(s.WiFiName + "/" + s.UserName);
        }
        return names;
    }

    /**
     * Searches only the child views currently laid out, and fails the test if no row shows that
     * name.
     */
    private static int rowOf(ListView list, String wifi) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tv_wifiname)).getText().toString().equals(wifi)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + wifi);
    }

    /** Drags the row leftwards with real touch events; returns the buttons of the menu it shows. */
    private ViewGroup swipe(ListView list, String wifi) {
        View row = list.getChildAt(rowOf(list, wifi));
        // Starts at the row's vertical middle, 5 px inside its right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getRight() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves 200 px left within 100 ms, then lifts. The events go to the list, so its own touch
        // handling sees the swipe.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200, y, 0));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup is as tall as the row it covers.
        assertEquals(row.getHeight(), popup.getHeight());
        return (ViewGroup) popup.getContentView();
    }

    private UPSetting pressAndGetEdited(SavedSettingListActivity activity, View button) {
        button.performClick();
        // Pressing any button closes the popup. The edit screen receives the setting under the
        // extra "obj".
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditUPFormActivity.class.getName(), started.getComponent().getClassName());
        return (UPSetting) started.getSerializableExtra("obj");
    }

    @Test
    public void swipeMenuNewEditDelete() {
        SavedSettingListActivity activity = start();
        ListView list = activity.listView;
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, list.getChildCount());
        // Two rows hold indexes 0 and 1 in either order, so their sum is 1.
        assertEquals(1, rowOf(list, "Hotel") + rowOf(list, "Cafe"));

        ViewGroup menu = swipe(list, "Hotel");
        assertEquals(3, menu.getChildCount());
        assertEquals("New Setting", ((TextView) menu.getChildAt(0)).getText().toString());
        assertEquals("Edit Setting", ((TextView) menu.getChildAt(1)).getText().toString());
        assertTrue(menu.getChildAt(2) instanceof ImageView);
        // 90dp converted to pixels with the screen density, rounded as the menu width is.
        int dp90 = Math.round(90 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < 3; i++) {
            assertEquals(dp90, menu.getChildAt(i).getLayoutParams().width);
        }

        UPSetting edited = pressAndGetEdited(activity, menu.getChildAt(1));
        assertEquals(Arrays.asList("Hotel", "ann", "pw2", "room 7"),
                Arrays.asList(edited.WiFiName, edited.UserName, edited.PassWD, edited.ThridLine));
        // "New Setting" opens the editor with an empty setting: "/" means both the name and the
        // user are empty.
        UPSetting empty = pressAndGetEdited(activity, swipe(list, "Cafe").getChildAt(0));
        assertEquals("/", empty.WiFiName + "/" + empty.UserName);

        // The third child, the image, is Delete.
        swipe(list, "Cafe").getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, rowOf(list, "Hotel"));
        // Only Hotel remains stored; edited holds the Hotel setting.
        assertEquals(names(Arrays.asList(edited)), names(SavedSettingListActivity.SettingStore.loadSettings(context)));
        // No file in the app's files folder still has "Cafe" in its name.
        for (String file : context.fileList()) {
            assertFalse(file, file.contains("Cafe"));
        }
    }

    @Test
    public void exportThenImportRestoresTheSettings() throws Exception {
        SavedSettingListActivity activity = start();
        Set<String> seeded = names(SavedSettingListActivity.SettingStore.loadSettings(context));
        assertEquals("[Cafe/bob, Hotel/ann]", seeded.toString());

        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.key_exportList);
        // Export starts a chooser wrapping a send intent, and its text decodes back to the same
        // settings.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(seeded, names(SavedSettingListActivity.SettingStore.decodeSettings(text)));

        // Both are deleted so only the import can bring them back.
        SavedSettingListActivity.SettingStore.deleteSettingFiles(context, "Cafe");
        SavedSettingListActivity.SettingStore.deleteSettingFiles(context, "Hotel");
        shadow.clickMenuItem(R.id.key_importlist);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // Request code 0 is the one passed back to onActivityResult below.
        assertEquals(0, pick.requestCode);
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());

        File backup = File.createTempFile("HelloGuestBackup", ".txt");
        try (FileWriter w = new FileWriter(backup)) {
            w.write(text);
        }
        // Delivers the picked file directly, as the picker would.
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        assertEquals(seeded, names(SavedSettingListActivity.SettingStore.loadSettings(context)));
        // The list shows the imported settings without being rebuilt.
        assertEquals(2, activity.listView.getAdapter().getCount());
    }
}
