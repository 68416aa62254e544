/*
 * Runs one token-refresh job on the service's handler thread and reports the result to
 * JobScheduler. A failed refresh with no connection starts a background logout and counts as
 * complete. A successful refresh with no connection and a paired watch requests a cloud connect.
 */
package com.welrerio.bwcompanion.tracker.app;

import android.app.job.JobParameters;
import android.os.Bundle;

import app.connection.LogoutManager;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.listener.CallbackRegistry;

class RefreshTokenTask implements Runnable {

    final UGSConnectionManager.RefreshTokenService service;
    final JobParameters params;

    RefreshTokenTask(UGSConnectionManager.RefreshTokenService service, JobParameters params) {
        this.service = service;
        this.params = params;
    }

    @Override
    public void run() {
        TrackerLog.info("RefreshTokenService", "Attempting to refresh token for service ID " + params.getJobId());
        boolean jobComplete = service.refreshToken(service);

        if (!jobComplete && !ConnectionManager.getInstance().isConnected()) {
            new LogoutManager().logoutInBackground(service);
            jobComplete = true;
        } else if (jobComplete && !ConnectionManager.getInstance().isConnected() && CommonUtils.isWatchPaired(service))
            CallbackRegistry.dispatchUIAction(
                    "action_connect_cloud",
                    1,
                    new Bundle());

        // The job is rescheduled only when it is not complete, which happens only when the refresh
        // failed while connected.
        service.jobFinished(params, !jobComplete);
        TrackerLog.info("RefreshTokenService", "Refresh token Job reschedule : " + !jobComplete);
        // This task runs on that thread, so stopping the thread is the last step.
        service.handlerThread.interrupt();
        service.handlerThread.quit();
    }
}
