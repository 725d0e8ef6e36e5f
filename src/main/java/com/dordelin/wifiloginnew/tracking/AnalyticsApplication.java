/*
 * Application class whose getTracker hands out the analytics instance WifiLoginUtils provides for
 * this context.
 */
package com.dordelin.wifiloginnew.tracking;

import android.app.Application;

import com.dordelin.wifiloginnew.WifiLoginUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsApplication extends Application {

    public FirebaseAnalytics getTracker() {
        return WifiLoginUtils.getAnalytics(this);
    }
}
