package com.welrerio.bwcompanion.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.welrerio.warecommgr.storage.CommPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UGSApplicationTest {

    @Test
    public void isCreatedFromTheManifestAndRunsOnCreateToTheEnd() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof UGSApplication);
        // attachBaseContext: the given default server, as no server was stored yet.
        assertEquals("mqtt.service.example", CommPreferences.getCurrentServer(app));
        // onCreate's first step registered the connection manager, which scheduled the token refresh.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean refreshScheduled = false;
        for (JobInfo job : jobs.getAllPendingJobs()) {
            refreshScheduled |= job.getId() == 999 && job.isPeriodic();
        }
        assertTrue(refreshScheduled);
        // Its last step added the listener that follows the cloud connection.
        UGSConnectionManager.notifyConnectionState(app, 4);
        assertTrue(UGSApplication.cloudConnected);
        UGSConnectionManager.notifyConnectionState(app, 5);
        assertEquals(5, UGSConnectionManager.INSTANCE.getConnectionState());
        assertTrue(!UGSApplication.cloudConnected);
    }
}
