/*
 * Checks that WifiLoginUtils writes its log files under the app's files folder. Debug lines are
 * held until eleven have arrived, while page details are written at once but only once per page.
 * Writes go through AsyncTask.SERIAL_EXECUTOR, so each test queues a no-op marker task and waits
 * on it before reading files.
 */
package com.dordelin.wifiloginnew;

import android.content.Context;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Folder inside the app files dir that both log files are read from.
     */
    File folder = new File(context.getFilesDir(), "HelloGuestWiFiGooglePlayP");

    /**
     * The log writes run one after another on the serial executor: waits for those queued so far.
     */
    void waitForLogWrites() throws Exception {
        // A no-op task. Because the serial executor runs tasks in order, it completes only after
        // every write queued before it.
        FutureTask<Void> marker = new FutureTask<Void>(new Runnable() {
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
    }

    String read(String name) throws Exception {
        File file = new File(folder, name);
        // A missing file reads as "", so "not yet written" and "written without that line" are
        // checked the same way.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void debugLinesAreWrittenInBatchesOfElevenToTheFilesFolder() throws Exception {
        // Replaces the shared static buffers, so lines left by other tests don't count toward the
        // batch of eleven.
        WifiLoginUtils.logBuffers = new Hashtable<String, WifiLoginUtils.LogBuffer>();
        for (int i = 1; i <= 10; i++) {
            WifiLoginUtils.logMessage("line " + i, context);
        }
        waitForLogWrites();
        // Ten lines are still buffered, so nothing has reached the file.
        assertFalse(read("debug.txt").contains("line 1"));
        WifiLoginUtils.logMessage("line 11", context);
        waitForLogWrites();
        String log = read("debug.txt");
        assertTrue(log.indexOf("line 1 ]") < log.indexOf("line 10 ]"));
        assertTrue(log.contains("- [ line 11 ]"));
    }

    @Test
    public void detailsAreWrittenAtOnceAndOncePerPage() throws Exception {
        WifiLoginUtils.dumpDetails("\"Cafe\"", "http://portal.example/login?t=1", "<form>", context);
        WifiLoginUtils.dumpDetails("\"Cafe\"", "http://portal.example/login?t=2", "<form again>", context);
        waitForLogWrites();
        String details = read("debugdetails.txt");
        assertTrue(details.contains("http://portal.example/login?t=1\n\n<form>"));
        // The second call's URL differs only in its t= query and is not written again.
        assertFalse(details.contains("<form again>"));
    }
}
