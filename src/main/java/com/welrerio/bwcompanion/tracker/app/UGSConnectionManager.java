/*
 * Tracks a process-wide cloud connection state and passes changes on to StatusListeners; both the
 * state and the listeners are static, so every instance shares them. register wires up the three
 * receivers of the single INSTANCE, which report states through notifyConnectionState, and
 * schedules a periodic token refresh. RefreshTokenService runs each refresh job as a
 * RefreshTokenTask on its own HandlerThread.
 */
package com.welrerio.bwcompanion.tracker.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connection.LogoutManager;
import app.connection.ServiceUrls;
import app.connection.StatusListener;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;

import java.util.LinkedList;
import java.util.List;

public class UGSConnectionManager {
    /**
     * Starts at 5, so a first report of 5 is ignored.
     */
    private static volatile int connectionState = 5;
    private static volatile List<StatusListener> connectionListeners = new LinkedList<>();

    public BroadcastReceiver connectionStatusReceiver = new ConnectionStatusReceiver(this);
    public BroadcastReceiver commServiceInitReceiver = new CommServiceInitReceiver(this);
    public BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

    /**
     * The receivers that register wires up belong to this instance.
     */
    static UGSConnectionManager INSTANCE = new UGSConnectionManager();

    /**
     * A report equal to the current state is dropped, and the state is stored only when listeners
     * exist. For example, starting from 5 with one listener, reporting 4 stores 4 and calls the
     * listener, and reporting 4 again does nothing. With no listeners nothing is stored, and state
     * 6 starts a background logout.
     */
    static void notifyConnectionState(Context context, int state) {
        if (connectionState == state) return;

        if (connectionListeners.size() > 0) {
            connectionState = state;
            for (StatusListener listener : connectionListeners)
                listener.onStatusChanged(state);
        } else if (state == 6) {
            // terminated with nobody listening: log out
            new LogoutManager().logoutInBackground(context);
        }
    }

    public static void register(Context context) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        broadcastManager.registerReceiver(INSTANCE.connectionStatusReceiver, new IntentFilter("com.welrerio.wearable.CONNECTION_STATUS_CHANGED"));
        broadcastManager.registerReceiver(INSTANCE.commServiceInitReceiver, new IntentFilter("intent_action_comm_service_init"));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered with the context rather than the local broadcast manager, since
        // CONNECTIVITY_ACTION is a system broadcast.
        context.registerReceiver(INSTANCE.connectivityReceiver, intentFilter);
        INSTANCE.scheduleRefreshJob(context, false);
    }

    final void scheduleRefreshJob(Context context, boolean immediate) {
        ComponentName serviceName = new ComponentName(context, RefreshTokenService.class);
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Immediate and periodic jobs use separate ids, and a pending job with the same id ends
        // the call, so repeated calls do not stack duplicate jobs.
        final int jobId = immediate ? 998 : 999;
        for (JobInfo info : jobScheduler.getAllPendingJobs()) {
            if (info.getId() == jobId)
                return;
        }

        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);
        if (immediate) {
            // Runs once, between 0.5 s and 3 s after scheduling; the deadline lets it run even if
            // the network requirement is not met.
            builder.setMinimumLatency(500L);
            builder.setOverrideDeadline(3_000L);
        } else {
            builder.setPersisted(true);
            // Runs every 12 hours, which is 43,200,000 ms, and the job is kept across device
            // reboots.
            builder.setPeriodic(12L * 60L * 60L * 1_000L);
        }
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        jobScheduler.schedule(builder.build());
    }

    public void removeListener(StatusListener listener) {
        connectionListeners.remove(listener);
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void addListener(StatusListener listener) {
        connectionListeners.add(listener);
    }

    public static class RefreshTokenService extends JobService {
        HandlerThread handlerThread;
        private Handler handler;

        @Override
        public boolean onStartJob(JobParameters jobParameters) {
            handlerThread = new HandlerThread("RefreshAppTokenThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            handler.post(new RefreshTokenTask(this, jobParameters));
            // Returning true tells JobScheduler that the work continues on the handler thread
            // until RefreshTokenTask calls jobFinished.
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters jobParameters) {
            TrackerLog.info("RefreshTokenService", "Refresh token Job Canceled : ");
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            return true;
        }

        /**
         * Returns true only when a non-blank token is fetched and updateSupervisorToken succeeds.
         * The token is saved to preferences before the database update, and a blank token is
         * neither saved nor reported as a success.
         */
        final boolean refreshToken(Context context) {
            String supervisorId = UgsDBHelper.getSupervisorId(context);
            String url = ServiceUrls.buildRefreshTokenUrl(context, supervisorId);
            String accessToken = WebServiceJson.fetchToken(context, url);
            if (!CommonUtils.isBlank(accessToken))
                AppPreferences.setCurrentUsrToken(context, accessToken);
            return !CommonUtils.isBlank(accessToken) ? UgsDBHelper.updateSupervisorToken(context, accessToken) : false;
        }
    }
}
