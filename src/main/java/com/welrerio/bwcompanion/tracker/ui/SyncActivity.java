/*
 * Runs a sync through SyncManager and shows its progress, then opens the tracker view on success
 * or starts a logout on failure. SyncManager receives the static FORWARDER instead of the
 * activity. The static fields track the visible instance, whether a sync is running and its total,
 * so a recreated screen reattaches to a running sync instead of starting a second one.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sprint.watchmego.R;

import app.connection.LogoutManager;
import app.core.wearable.device.model.SyncManager;

public class SyncActivity extends Activity implements SyncManager.SyncListener {

    private ProgressBar progressBar;
    private TextView statusText;
    private SyncManager syncManager;
    /**
     * Total from onSyncStarted, used as the denominator in the progress text.
     */
    private int totalCount = 0;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at the same instance, so an
     * older screen being destroyed cannot wipe a newer one's registration.
     */
    private static SyncActivity current;
    private static boolean syncRunning;
    private static int syncTotal;

    /**
     * Held by SyncManager in place of the activity; passes callbacks to the current instance.
     */
    private static final SyncManager.SyncListener FORWARDER = new SyncManager.SyncListener() {
        @Override
        public void onSyncStarted(int totalCount) {
            // Stored statically first so that an activity created later can restore the total in
            // onCreate.
            syncTotal = totalCount;
            if (current != null) current.onSyncStarted(totalCount);
        }

        @Override
        public void onSyncProgress(int completed) {
            if (current != null) current.onSyncProgress(completed);
        }

        @Override
        public void onSyncCompleted() {
            syncRunning = false;
            if (current != null) current.onSyncCompleted();
        }

        @Override
        public void onSyncFailed(Throwable t) {
            syncRunning = false;
            if (current != null) current.onSyncFailed(t);
        }
    };

    public SyncActivity() {
        syncManager = SyncManager.getInstance();
    }

    @Override
    public void onSyncStarted(int totalCount) {
        this.totalCount = totalCount;
        statusText.setText(getString(R.string.sync_status));
    }

    @Override
    public void onSyncProgress(int completed) {
        // Example: completed 3 with totalCount 10 appends "3/10" directly after the sync_status
        // text.
        String statusMessage = getString(R.string.sync_status) + completed + "/" + totalCount;
        statusText.setText(statusMessage);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        progressBar = (ProgressBar) findViewById(R.id.syncProgress);
        statusText = (TextView) findViewById(R.id.syncProgressText);
        current = this;
        totalCount = syncTotal;
        // A sync starts only when none is running; FORWARDER clears syncRunning on completion or
        // failure, which allows a later onCreate to start again.
        if (!syncRunning) {
            syncRunning = true;
            syncTotal = 0;
            totalCount = 0;
            // The task holds its context weakly, so it gets one that outlives this screen.
            syncManager.startSync(getApplicationContext(), FORWARDER);
        }
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        progressBar = (ProgressBar) findViewById(R.id.syncProgress);
        statusText = (TextView) findViewById(R.id.syncProgressText);
    }

    @Override
    public void onSyncCompleted() {
        //Proceed to main activity of the app.
        startActivity(new Intent(this, TrackerViewActivity.class));
        finish();
    }

    @Override
    public void onSyncFailed(Throwable t) {
        //Logout request when watch sync failed.
        new LogoutManager().logoutAsync(SyncActivity.this, getString(R.string.logout_progress));
    }

}
