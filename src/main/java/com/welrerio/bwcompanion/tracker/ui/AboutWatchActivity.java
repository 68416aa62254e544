/*
 * Shows one paired watch's owner email, phone number, MAC address and avatar, all taken from the
 * launching intent, and lets the user unpair it. Tapping the forget_watch view opens a
 * confirmation dialog whose buttons are handled by UnpairWatchListener and
 * AboutWatchDismissListener. RemoveDeviceTask asks the server to delete the device, then wipes the
 * watch's local data in the background. Back on the UI thread, it finishes the removal: a 200
 * reply sends a forget-device message, deletes the member and unsubscribes its topic, while a 403
 * reply hands off to DeviceForgetter. The progressDialog field is shared by the task's pre- and
 * post-execute steps.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.smartmessaging.SmartMessagingManager;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import com.welrerio.warecommgr.AppUtils.TopicBuilder;
import com.welrerio.bwcompanion.tracker.utils.CircularBorderImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;
import java.util.List;

import app.connection.DeviceForgetter;
import app.connection.LogoutManager;
import app.connection.MessageJson;
import app.connection.MessageKeys;
import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.model.UserInfo;
import app.core.wearable.device.state.AppPreferences;

public class AboutWatchActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Package-visible and read by RemoveDeviceTask, which uses it for the delete URL, the message
     * topic and the message, event and sync-time cleanup.
     */
    String wearableId;
    private String wearablePhone;
    private String wearableName;
    private String wearableUrl;
    private String deviceId;
    /**
     * This default is overwritten in readExtras, and getStringExtra returns null when the extra is
     * absent, so the same holds for parentEmail.
     */
    private String deviceMac = "";
    private String parentEmail = "";
    Context context;
    private EventHistoryManager eventHistoryManager;
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_watch);

        // Held so that Glide, the confirmation dialog and the broadcast sent from RemoveDeviceTask
        // can use the activity as their context.
        context = this;

        initToolbar();
        // Must come after setContentView, because readExtras looks up views in the inflated
        // layout.
        readExtras(getIntent());
    }

    private void initToolbar() {

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onSupportNavigateUp() {

        // Makes the toolbar's Up arrow act exactly like the system back button.
        onBackPressed();
        return true;
    }

    private void readExtras(Intent intent) {

        wearableId = intent.getStringExtra("wearableId");
        wearableName = intent.getStringExtra("wearableName");
        wearablePhone = intent.getStringExtra("wearablePhone");
        wearableUrl = intent.getStringExtra("wearableUrl");
        deviceId = intent.getStringExtra("deviceId");
        // The MAC address is what appears in the field with id imei.
        deviceMac = intent.getStringExtra("deviceMac");
        parentEmail = intent.getStringExtra("parentEmail");

        ((TextView) findViewById(R.id.owner_email)).setText(parentEmail);
        ((TextView) findViewById(R.id.phone_number)).setText(wearablePhone);
        ((TextView) findViewById(R.id.imei)).setText(deviceMac);

        CircularBorderImageView user_icon = findViewById(R.id.hub_user_icon);
        // Glide shows ic_default_user while the image loads and also if wearableUrl fails, and
        // crops the picture to a circle.
        RequestBuilder<Drawable> drawable = Glide.with(context).load(wearableUrl);
        drawable.apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_default_user).error(R.drawable.ic_default_user));
        drawable.into(user_icon);

        // Fetched here so that RemoveDeviceTask can delete this watch's events off the main
        // thread.
        eventHistoryManager = EventHistoryManager.getInstance();
    }

    /**
     * A non-static inner class, so it reads the activity's wearableId, deviceId,
     * eventHistoryManager and progressDialog fields directly.
     */
    class RemoveDeviceTask extends AsyncTask<Void, Void, TrackerInfo> {

        /**
         * A weak reference, so a running task does not keep the activity alive; each use calls
         * get() again.
         */
        WeakReference<Context> contextRef;

        public RemoveDeviceTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected TrackerInfo doInBackground(Void... voids) {

            TrackerInfo info = null;
            // If the context is already gone, null is returned and onPostExecute only logs an
            // error.
            if (contextRef.get() != null) {

                String deleteDeviceUrl = ServiceUrls.buildUserDetailsUrl(contextRef.get(), wearableId);
                info = WebServiceJson.deleteResource(contextRef.get(), deleteDeviceUrl);

                // Both 200 and 403 trigger the full local cleanup; the two codes only diverge
                // later, in onPostExecute.
                if(info != null && (200 == info.getCode() || 403 == info.getCode())) {

                    // Safe zones, contacts and device info are removed by deviceId, while files,
                    // messages, events and the last sync time are removed by wearableId.
                    UgsDBHelper.deleteSafeZonesByDevice(contextRef.get(), deviceId);
                    UgsDBHelper.deleteContactsByDevice(contextRef.get(), deviceId);

                    //delete all media files associated with all messages of this device and then delete all messages
                    List<String> filePaths = UgsDBHelper.getFilePaths(contextRef.get(), wearableId);
                    CommonUtils.deleteFiles(filePaths);
                    int deleteCount = SmartMessagingManager.deleteMessages(contextRef.get(), wearableId);
                    // The number of deleted messages is only logged and does not affect the
                    // result.
                    TrackerLog.debug("AboutWatchActivity", "DeleteAllSmartMessage count is : " + deleteCount);

                    eventHistoryManager.deleteEvents(contextRef.get(), wearableId);

                    UgsDBHelper.deleteDeviceInfo(contextRef.get(), deviceId);
                    AppPreferences.clearLastMsgSyncTime(contextRef.get(), wearableId);
                }
            }
            return info;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Runs on the UI thread before doInBackground; because the dialog cannot be cancelled,
            // the user is blocked until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(contextRef.get().getString(R.string.removing_device_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo info) {

            super.onPostExecute(info);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A null info means either the context vanished or the delete call returned nothing;
            // both cases are only logged.
            if (contextRef.get() != null && info != null) {

                if (200 == info.getCode()) {

                    // The TopicBuilder topic names this watch's user and is used twice: in the
                    // forget message and in the unsubscribe call below.
                    TopicBuilder topicBuilder = new TopicBuilder();
                    topicBuilder.addPair("user", wearableId);
                    topicBuilder.addSegment("gen");
                    topicBuilder.addLast("forget_device");
                    String topic = topicBuilder.build();

                    String mySupervisorId = UgsDBHelper.getSupervisorId(contextRef.get());
                    String msgBody = MessageJson.forgetDeviceMessage(mySupervisorId, wearableId);
                    Bundle extraData = new Bundle();
                    extraData.putString("mqtt_topic", topic);
                    extraData.putString("mqtt_json_data", msgBody);
                    // Hands the topic and the JSON body to the registered FORGET_WATCH UI action
                    // through the bundle keys mqtt_topic and mqtt_json_data.
                    CallbackRegistry.dispatchUIAction("com.welrerio.wearable.FORGET_WATCH", 1, extraData);

                    // If deleteMember returns false, the activity stays open and the user gets no
                    // message.
                    boolean result = UgsDBHelper.deleteMember(contextRef.get(), wearableId);
                    if (result) {

                        List<UserInfo> oldWatchList = UgsDBHelper.getWatches(contextRef.get());
                        // If this was the last watch, the app status falls back to
                        // STATE_LOGIN_COMPLETED, background updates stop, and true is passed to
                        // unsubscribeTopics.
                        if(oldWatchList.size() == 0) {
                            AppPreferences.setAppStatus(contextRef.get(), AppPreferences.AppState.STATE_LOGIN_COMPLETED.ordinal());
                            LogoutManager logoutManager = new LogoutManager();
                            logoutManager.stopBackgroundUpdates(contextRef.get());
                        }

                        LogoutManager logoutManager = new LogoutManager();
                        logoutManager.unsubscribeTopics(new String[]{topic}, oldWatchList.size() == 0);
                        // Announces the removed watch id, under MessageKeys.watchIdKey, to local
                        // receivers of the removeTracker action.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("removeTracker").putExtra(MessageKeys.watchIdKey, wearableId));
                        // Both removal paths, 200 and 403, set result code 5 before finishing.
                        setResult(5);
                        finish();
                    }

                } else if(info != null && 403 == info.getCode()) {

                    DeviceForgetter deviceForgetter = new DeviceForgetter();
                    deviceForgetter.forgetDevice(contextRef.get(), wearableId);

                    setResult(5);
                    finish();
                } else {
                    // Any other status code shows the server's message in a toast and leaves the
                    // screen open.
                    Toast.makeText(contextRef.get(), info.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                TrackerLog.error("AboutWatchActivity", "context or server response is null");
            }
        }
    }

    public void clickEvent(View view) {

        // Only the forget_watch view is handled; clicks from any other view are ignored.
        if (view.getId() == R.id.forget_watch) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            // The dialog title is the watch name taken from the intent extras.
            alertDialog.setTitle(wearableName);
            alertDialog.setMessage(R.string.settings_forget_watch_msg);
            alertDialog.setPositiveButton(getString(R.string.txt_unpair_watch), new UnpairWatchListener(this));
            alertDialog.setNegativeButton(getString(R.string.cancel), new AboutWatchDismissListener(this));
            alertDialog.create().show();
        }

    }


}
