/*
 * Shows a wearable's software version and update state. onCreate reads the device details and
 * notify flag from the launching Intent and registers a local receiver, and onResume starts a
 * background VersionCheckTask when online. The task's result and any "deviceSoftwareUpdate"
 * broadcast for the same device both pass through applyVersionInfo, which updates the views and
 * sets the activity result. Back during a check cancels it and offers a retry dialog; otherwise
 * the screen closes and may open the tracker screen.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.mqtt.DeviceInfo;

import java.lang.ref.WeakReference;

public class WearableSwSyncActivity extends AppCompatActivity {
    private TextView currentVersionView;
    private TextView statusView;
    private TextView updateVersionView;
    private TextView downloadStatusView;
    private ProgressBar progressBar;
    private LinearLayout instructionLayout, updateVersionLayout;
    /**
     * Null until onResume starts a check, and cleared only when a pending or running check is
     * cancelled; a finished task stays set, so later resumes do not check again.
     */
    WearableSwSyncActivity.VersionCheckTask versionTask;
    private String currentVersion, deviceName, lastChecked, deviceId;
    private WearableSwSyncActivity.SoftwareUpdateReceiver softwareUpdateReceiver;
    /**
     * Read from the "notify" extra, false when absent; when true, leaving by back opens
     * TrackerViewActivity.
     */
    private boolean notify =  false;
    /**
     * Registered through LocalBroadcastManager, so it hears only broadcasts sent inside this app,
     * and only the "deviceSoftwareUpdate" action.
     */
    public class SoftwareUpdateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "deviceSoftwareUpdate":
                    DeviceInfo deviceInfo = intent.getParcelableExtra("mqtt_json_data");
                    // Updates for other devices are dropped; only the device this screen was
                    // opened for changes the views.
                    if(deviceId.equals(deviceInfo.getDeviceId())){
                        applyVersionInfo(context, deviceInfo);
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back while a check is pending or running cancels it with interrupt, clears the field so
        // the next onResume can start another, and shows the retry dialog instead of leaving.
        if (versionTask != null && (versionTask.getStatus() == AsyncTask.Status.PENDING || versionTask.getStatus() == AsyncTask.Status.RUNNING)) {
            versionTask.cancel(true);
            versionTask = null;
            showRetryDialog();
        } else{
            // With no check in flight the activity finishes first, and then openNotificationTarget
            // may start the tracker screen.
            super.onBackPressed();
            openNotificationTarget();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wearable_sofware_sync);
        currentVersionView = (TextView) findViewById(R.id.sw_CurrentVersion);
        statusView = (TextView) findViewById(R.id.sw_UpdateStatus);
        updateVersionView = (TextView) findViewById(R.id.sw_UpdateVersion);
        progressBar = (ProgressBar) findViewById(R.id.sw_UpdateProgress);
        instructionLayout = (LinearLayout) findViewById(R.id.sw_InstructionLayout);
        downloadStatusView = (TextView) findViewById(R.id.sw_UpdateDownloadStatus);
        updateVersionLayout = (LinearLayout) findViewById(R.id.sw_UpdateVersionLayout);
        // getExtras() is read without a null check, so the activity must be started with extras;
        // deviceId is needed later by both the receiver and the task.
        lastChecked = getIntent().getExtras().getString("last_checked");
        currentVersion = getIntent().getExtras().getString("current_version");
        deviceId = getIntent().getExtras().getString("deviceId");
        deviceName = getIntent().getExtras().getString("deviceName");
        notify= getIntent().getExtras().getBoolean("notify",false);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(deviceName);
        }
        currentVersionView.setText(getString(R.string.current_version, currentVersion));

        // The receiver is registered once per instance, and onDestroy unregisters it.
        if(softwareUpdateReceiver == null) {
            softwareUpdateReceiver = new WearableSwSyncActivity.SoftwareUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("deviceSoftwareUpdate");
            LocalBroadcastManager.getInstance(this).registerReceiver(softwareUpdateReceiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is the same cancellation as on back, but without the dialog; onPostExecute then
        // does not run.
        if (versionTask != null && (versionTask.getStatus() == AsyncTask.Status.PENDING || versionTask.getStatus() == AsyncTask.Status.RUNNING)) {
            versionTask.cancel(true);
            versionTask = null;
        }
        if(softwareUpdateReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(softwareUpdateReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through onBackPressed, so it also cancels a running check and may open
        // the tracker screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CommonUtils.isNetworkConnected(this)) {
            // A check starts only when no task is held, so resuming while one runs or after one
            // has finished starts nothing new.
            if (versionTask == null) {
                progressBar.setVisibility(View.INVISIBLE);
                // Shows the last check time first; onPreExecute then replaces it with the checking
                // message.
                statusView.setText(getString(R.string.setting_last_update,lastChecked));
                versionTask = new WearableSwSyncActivity.VersionCheckTask(this);
                versionTask.execute();
            }
        } else {
            // Offline, the snackbar stays until dismissed, the update row is hidden and the status
            // shows the no-update text for this device.
            String message = getString(R.string.no_internet);
            Snackbar.make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_INDEFINITE).show();
            updateVersionLayout.setVisibility(View.INVISIBLE);
            statusView.setText(getString(R.string.no_update,deviceName));
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts only when launched with notify set: starts TrackerViewActivity as a new task with the
     * notification action and a wearableId of "group".
     */
    final void openNotificationTarget(){
        if(notify){
            Intent intent = new Intent(this,TrackerViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("welrerio.action.NOTIFICATION_ARRIVED");
            intent.putExtra("wearableId", "group");
            startActivity(intent);
        }
    }

    /**
     * Not cancelable, so the dialog closes only through its Retry or Cancel button, whose
     * listeners receive this activity.
     */
    private void showRetryDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.update_check_heading);
        builder.setMessage(R.string.update_check_content);
        builder.setPositiveButton(R.string.retry, new WearableSwSyncStartListener(this));
        builder.setNegativeButton(R.string.cancel, new WearableSwSyncDismissListener(this));
        builder.create().show();
    }

    /**
     * As a non-static inner class it reads and writes the activity's fields and views directly;
     * contextRef is checked before each UI update and passed to the network and database calls.
     */
    class VersionCheckTask extends AsyncTask<Void, Void, DeviceInfo> {
        private WeakReference<Context> contextRef;

        public VersionCheckTask(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected DeviceInfo doInBackground(Void[] voids) {
            DeviceInfo deviceInfo = null;
            try {
                TrackerInfo info = WebServiceJson.fetchUserData(contextRef.get(),deviceId);
                if (info.getData() != null) {
                    deviceInfo = WebServiceJson.buildDeviceState(deviceId, info.getData());
                    UgsDBHelper.saveDeviceInfo(contextRef.get(), deviceInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return deviceInfo;
        }

        @Override
        protected void onCancelled() {
            if (contextRef.get() != null) {
                statusView.setText(getString(R.string.setting_last_update,lastChecked));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (contextRef.get() != null) {
                statusView.setText(getString(R.string.check_update));
                progressBar.setVisibility(View.VISIBLE);
                updateVersionLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onPostExecute(DeviceInfo deviceInfo) {
            // Hides the progress bar; a result goes to applyVersionInfo, while null restores the
            // last-checked status and offers a retry.
            if (contextRef.get() != null) {
                progressBar.setVisibility(View.INVISIBLE);
                if(deviceInfo != null){
                    applyVersionInfo(contextRef.get(), deviceInfo);
                }else{
                    statusView.setText(getString(R.string.setting_last_update, lastChecked));
                    showRetryDialog();
                }
            }
        }
    }

    /**
     * Maps the device's update status onto the views, then sets RESULT_OK. For example, status
     * "download" shows the update version row with versionDesc[1], hides the instructions and
     * shows the new-update status; any status other than the four listed hides the update row.
     */
    private void applyVersionInfo(Context context, DeviceInfo deviceInfo){
        if(deviceInfo == null)
            return;
        // The array is indexed at 0, 1 and 2 below, so update_download_version needs at least
        // three entries.
        String [] versionDesc = context.getResources().getStringArray(R.array.update_download_version);
        Intent result = new Intent();
        currentVersionView.setText(getString(R.string.current_version, deviceInfo.getCurrentVersion()));
        switch (deviceInfo.getUpdateStatus()){
            // "retrieved" and "running" share a branch, and it is the only one that shows the
            // instruction layout.
            case "retrieved":
            case "running":
                statusView.setText(getString(R.string.new_update, deviceName));
                updateVersionView.setText(getString(R.string.update_version,deviceInfo.getUpdateVersion()));
                instructionLayout.setVisibility(View.VISIBLE);
                updateVersionLayout.setVisibility(View.VISIBLE);
                downloadStatusView.setText(versionDesc[0]);
                break;
            case "download":
                updateVersionView.setText(getString(R.string.update_version,deviceInfo.getUpdateVersion()));
                instructionLayout.setVisibility(View.INVISIBLE);
                updateVersionLayout.setVisibility(View.VISIBLE);
                downloadStatusView.setText(versionDesc[1]);
                statusView.setText(getString(R.string.new_update,deviceName));
                break;
            case "downloaded":
                updateVersionView.setText(getString(R.string.update_version,deviceInfo.getUpdateVersion()));
                instructionLayout.setVisibility(View.INVISIBLE);
                updateVersionLayout.setVisibility(View.VISIBLE);
                downloadStatusView.setText(versionDesc[2]);
                statusView.setText(getString(R.string.new_update,deviceName));
                break;
            default:
                result.putExtra("current_version", deviceInfo.getCurrentVersion());
                updateVersionLayout.setVisibility(View.INVISIBLE);
                statusView.setText(getString(R.string.no_update,deviceName));
                break;
        }
        // Reached for every status, whether the data came from the task or a broadcast, so the
        // result holds the values from the most recent update applied.
        result.putExtra("last_checked", deviceInfo.getLastChecked());
        result.putExtra("current_version",deviceInfo.getCurrentVersion());
        setResult(RESULT_OK, result);
    }
}
