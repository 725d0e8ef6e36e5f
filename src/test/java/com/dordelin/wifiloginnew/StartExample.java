/*
 * Starts the activity named by the package's launch intent, as a launcher would. It then takes the
 * HTML last loaded into the first view under the content root, drops style blocks, converts the
 * rest to text, prints it with the title and asserts it contains the wifinamename string.
 */
package com.dordelin.wifiloginnew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start example: launches the app as the launcher would and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void launcherShowsTheStatusPage() throws Exception {
        // The update check's host is a fixed name: keep it on this machine, where nothing answers.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

        // Assumes the content root's first child is a WebView. Any other layout makes this cast
        // throw ClassCastException.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        String text = Html.fromHtml(html.replaceAll("(?s)<style.*?</style>", ""), Html.FROM_HTML_MODE_COMPACT).toString();
        // Blank and whitespace-only lines are collapsed so the printed screen stays compact.
        System.out.println("=== " + activity.getTitle() + " ===\n" + text.replaceAll("\n\\s*\n", "\n").trim());
        assertTrue(text.contains(context.getString(R.string.wifinamename)));
    }
}
