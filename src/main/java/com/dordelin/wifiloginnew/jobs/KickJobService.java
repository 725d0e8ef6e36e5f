/*
 * A job service whose only work is to write a log line when the job starts or is stopped; it keeps
 * no state.
 */
package com.dordelin.wifiloginnew.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.dordelin.wifiloginnew.WifiLoginUtils;

public class KickJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        WifiLoginUtils.logMessage("KickJobService Started", getApplicationContext());
        // Returning false tells the job scheduler that the work finished within this call, so no
        // jobFinished call is expected.
        return false;//done
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        WifiLoginUtils.logMessage("KickJobService Stopped", getApplicationContext());

        return false;
    }
}
