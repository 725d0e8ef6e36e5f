package com.dordelin.wifiloginnew.update;

import android.app.Activity;

public class UpdateDialog {
    public UpdateDialog(Activity activity) {
    }

    public void setVersionContentUrl(String url) {
    }

    public void checkVersion() {
    }

    public void setTitle(String title) {
    }

    public void setUpdateNowLabel(String label) {
    }

    public void setRemindMeLaterLabel(String label) {
    }

    public void setIgnoreThisVersionLabel(String label) {
    }

    public void setReminderTimer(int minutes) {
    }
}
