/*
 * Form screen that edits one saved login entry: user name, password, two extra lines and a
 * recorded script. setupForm takes a UPSetting from the intent extra "obj", builds one form
 * section and fills it from that setting. The save menu item runs saveSettings, which compares the
 * form values with the setting and writes each changed field through SettingStore under the
 * entry's WiFi name. When the setting has no WiFi name, the form also asks for one and saving
 * writes every field. setupForm must have run before saveSettings, since it assigns setting.
 */
package com.dordelin.wifiloginnew;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Objects;

import form.builder.view.base.BaseFormActivity;
import form.builder.view.base.elements.EditTextField;
import form.builder.view.base.elements.FormSection;

public class EditUPFormActivity extends BaseFormActivity {

    /**
     * Assigned in setupForm; saveSettings reads it and may fill in its WiFiName.
     */
    UPSetting setting;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.savereturn, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.key_savereturn) {
            saveSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveSettings() {
        // Objects.toString turns a missing model value into an empty string, so the comparisons
        // below never call a method on null.
        String username = Objects.toString(getModel().getValue("UserName"), "");
        String pwd = Objects.toString(getModel().getValue("PassWd"), "");
        String third = Objects.toString(getModel().getValue("ThridLine"), "");
        String forth = Objects.toString(getModel().getValue("ForthLine"), "");
        String script = Objects.toString(getModel().getValue("Script"), "");

        boolean ssidChanged = false;
        boolean saved = false;

        // A blank name marks a new entry. "" + value gives "null" when the field is empty, but the
        // null check right after ends the screen before anything is written.
        if (setting.WiFiName == null || setting.WiFiName.trim().length() <= 0) {
            setting.WiFiName = "" + getModel().getValue("WiFiName");
            if (getModel().getValue("WiFiName") == null) {
                finish();
                return;
            }
            // Nothing is stored yet under the new name, so this flag forces every field below to
            // be written.
            ssidChanged = true;
        }

        // The comparison ignores case: a stored "Bob" and a typed "bob" count as unchanged and
        // nothing is written, while password and script must match exactly.
        if (!username.equalsIgnoreCase(setting.UserName) || ssidChanged) {
            SavedSettingListActivity.SettingStore.writeField(WifiLoginUtils.usernameKey, setting.WiFiName, username, this);
            saved = true;
        }
        if (!pwd.equals(setting.PassWD) || ssidChanged) {
            SavedSettingListActivity.SettingStore.writeField(WifiLoginUtils.passwordKey, setting.WiFiName, pwd, this);
            saved = true;
        }
        if (!third.equalsIgnoreCase(setting.ThridLine) || ssidChanged) {
            SavedSettingListActivity.SettingStore.writeField(WifiLoginUtils.thirdLineKey, setting.WiFiName, third, this);
            saved = true;
        }
        if (!forth.equalsIgnoreCase(setting.FourthLine) || ssidChanged) {
            SavedSettingListActivity.SettingStore.writeField(WifiLoginUtils.fourthLineKey, setting.WiFiName, forth, this);
            saved = true;
        }
        if (!script.equals(setting.Script) || ssidChanged) {
            SavedSettingListActivity.SettingStore.writeScript(setting.WiFiName, script, this);
            saved = true;
        }

        // The toast appears only when at least one field was written; the screen closes either
        // way.
        if (saved) {
            Toast.makeText(this, R.string.settingsaved, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    protected void setupForm() {
        // Assumes the intent has extras and that "obj" holds a UPSetting; otherwise this line
        // throws.
        setting = (UPSetting) getIntent().getExtras().get("obj");

        FormSection section;

        // Uses the same blank-name test as saveSettings, so the WiFiName field is present exactly
        // when saveSettings reads it.
        if (setting.WiFiName == null || setting.WiFiName.trim().length() <= 0) {
            section = new FormSection(this, getString(R.string.createnewsetting));
            section.addElement(new EditTextField(this, "WiFiName", "WiFiName"));
        } else {
            section = new FormSection(this, getString(R.string.savesettingfor) + setting.WiFiName);
        }

        section.addElement(new EditTextField(this, "UserName", "UserName"));
        section.addElement(new EditTextField(this, "PassWd", "PassWd"));
        section.addElement(new EditTextField(this, "ThridLine", "ThridLine"));
        section.addElement(new EditTextField(this, "ForthLine", "ForthLine"));
        EditTextField scriptField = new EditTextField(this, "Script", "Recorded Script");
        scriptField.setMultiLine(true);
        section.addElement(scriptField);

        // WiFiName is not prefilled, so a new entry starts with an empty name field.
        getModel().setValue("UserName", setting.UserName);
        getModel().setValue("PassWd", setting.PassWD);
        getModel().setValue("ThridLine", setting.ThridLine);
        getModel().setValue("ForthLine", setting.FourthLine);
        getModel().setValue("Script", setting.Script);

        getFormController().addSection(section);

        setTitle("WiFi Web Login");
    }
}
