/*
 * Robolectric tests for EditUPFormActivity. Each test starts the activity with a UPSetting in the
 * obj extra, reads its TextViews in layout order, types into the EditTexts by index and presses
 * the save menu item. The saved result is read back through SettingStore or the stored file. The
 * tests cover editing an existing setting and creating one from a blank one.
 */
package com.dordelin.wifiloginnew;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditUPFormActivityTest {

    /**
     * setup drives the activity through create, start and resume, so the form views exist when
     * this returns.
     */
    private EditUPFormActivity start(UPSetting setting) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditUPFormActivity.class).putExtra("obj", setting);
        return Robolectric.buildActivity(EditUPFormActivity.class, intent).setup().get();
    }

    /**
     * Depth-first walk that keeps every TextView, EditTexts included, in layout order. A
     * TextView's children are not visited, since it is not a ViewGroup.
     */
    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<TextView> texts(EditUPFormActivity activity) {
        List<TextView> out = new ArrayList<TextView>();
        collect(activity.findViewById(android.R.id.content), out);
        return out;
    }

    /**
     * Throws ClassCastException when the index points at a label rather than an input.
     */
    private static void type(List<TextView> views, int index, String text) {
        ((EditText) views.get(index)).setText(text);
    }

    @Test
    public void editShowsTheSettingAndSavesWhatIsTyped() {
        UPSetting cafe = new UPSetting("Cafe", "ann", "pw1", "t3", "f4", "click");
        // Stored first, so the edit is of a setting that already exists.
        cafe.persist(RuntimeEnvironment.getApplication());
        EditUPFormActivity activity = start(cafe);
        List<TextView> views = texts(activity);
        List<String> shown = new ArrayList<String>();
        for (TextView v : views) {
            shown.add(v.getText().toString());
        }
        // Eleven views: the header, then a label and its input for each of the five fields. The
        // inputs therefore sit at even indexes 2 to 10, with the user name at 2 and the script at
        // 10.
        assertEquals(Arrays.asList("Setting for Cafe", "UserName", "ann", "PassWd", "pw1", "ThridLine", "t3",
                "ForthLine", "f4", "Recorded Script", "click"), shown);
        // The user name is single-line and the script field multi-line, which lets the script keep
        // the newline typed below.
        assertEquals(0, views.get(2).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertTrue((views.get(10).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);

        type(views, 2, "bob");
        type(views, 4, "pw2");
        type(views, 10, "click\ntype");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.key_savereturn));

        // The saved Cafe entry keeps the untouched third and fourth lines next to the typed
        // values.
        UPSetting saved = SavedSettingListActivity.SettingStore.loadSettings(activity).get(0);
        assertEquals(Arrays.asList("Cafe", "bob", "pw2", "t3", "f4", "click\ntype"),
                Arrays.asList(saved.WiFiName, saved.UserName, saved.PassWD, saved.ThridLine, saved.FourthLine, saved.Script));
        assertEquals("Setting saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFieldWithNoValueIsSavedEmpty() {
        EditUPFormActivity activity = start(new UPSetting("Cafe", "ann", "pw1", null, null, ""));
        shadowOf(activity).clickMenuItem(R.id.key_savereturn);
        // Null third and fourth lines are stored as empty text. The file key pairs the third-line
        // key with the WiFi name in quotes.
        assertEquals("", WifiLoginUtils.readObjectFile(activity, WifiLoginUtils.formatPair(WifiLoginUtils.thirdLineKey, "\"Cafe\"")));
    }

    @Test
    public void createSavesUnderTheTypedWiFiName() {
        // An empty WiFi name puts the form in create mode. Index 1 then labels a WiFi name input
        // at index 2, and the user name moves to index 4.
        EditUPFormActivity activity = start(new UPSetting("", "", "", "", "", ""));
        List<TextView> views = texts(activity);
        assertEquals("Create a new setting", views.get(0).getText().toString());
        assertEquals("WiFiName", views.get(1).getText().toString());

        type(views, 2, "Library");
        type(views, 4, "zed");
        shadowOf(activity).clickMenuItem(R.id.key_savereturn);

        UPSetting saved = SavedSettingListActivity.SettingStore.loadSettings(activity).get(0);
        assertEquals("Library", saved.WiFiName);
        assertEquals("zed", saved.UserName);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createWithoutWiFiNameSavesNothing() {
        EditUPFormActivity activity = start(new UPSetting("", "", "", "", "", ""));
        // Only a user name is typed. Without a WiFi name, saving stores nothing and shows no
        // toast, yet the screen still closes.
        type(texts(activity), 4, "zed");
        shadowOf(activity).clickMenuItem(R.id.key_savereturn);

        assertTrue(SavedSettingListActivity.SettingStore.loadSettings(activity).isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
