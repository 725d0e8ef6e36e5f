package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;

public class AppRate {
    public AppRate(Activity activity) {
    }

    public AppRate setCustomDialog(AlertDialog.Builder builder) {
        return this;
    }

    public AppRate setShowIfAppHasCrashed(boolean show) {
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long days) {
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long launches) {
        return this;
    }

    public void init() {
    }
}
