/*
 * Shows one watch and routes to its sub-screens. onCreate only reads the member id and wires six
 * rows to onClick; onResume loads the member from UgsDBHelper and sets wearable and deviceId,
 * which the click handlers then read, so onResume has to run before any click. Sub-screens start
 * with request code 5 and the ids they need. The interval row opens a dialog whose chosen index
 * lives in selectedIntervalIndex until sendLocationInterval builds the JSON and hands it to
 * SendIntervalTask, which runs the request off the main thread and stores the reply.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.phonebook.ContactListActivity;
import com.welrerio.bwcompanion.tracker.safezone.SafeZoneListActivity;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConstants;
import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.model.UserInfo;
import app.mqtt.DeviceInfo;

/**
 * Detail screen of one watch, opened with its member id in the "_id" extra. It leads to the
 * watch's about, edit, location schedule, safe zone and contacts screens, and sets the location
 * publish interval. Those screens return result code 5 when the watch is gone, which closes this
 * one too.
 */
public class WearableDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for every sub-screen opened from onClick; onActivityResult does not check it
     * and reacts to result code 5 alone.
     */
    private static final int REQUEST_DETAIL = 5;

    /**
     * This activity itself, used as the Context for database, Glide and Intent calls.
     */
    Context context;
    /**
     * Member id from the "_id" extra, passed on as "wearableId" to sub-screens.
     */
    String wearableId;
    /**
     * Refreshed from the stored member on each resume; keys the device config, the safe zones and
     * the settings URL.
     */
    private String deviceId;
    /**
     * Loaded in onResume; onClick reads its name, phone, photo and MAC.
     */
    private UserInfo wearable;
    /**
     * Anchor view for every snackbar this screen shows.
     */
    private View rootLayout;
    /**
     * Index into the location_interval_values array, chosen in the interval dialog.
     */
    int selectedIntervalIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wearable_detail);
        context = this;
        // Only the id is read here; the member is loaded in onResume so later edits show.
        wearableId = getIntent().getStringExtra("_id");
        if (getSupportActionBar() != null) {
            // The up arrow is routed to onBackPressed in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        rootLayout = findViewById(R.id.wearable_detail_root);
        // All six rows share this activity as their click listener and are told apart by view id
        // in onClick.
        findViewById(R.id.wearable_detail_about).setOnClickListener(this);
        findViewById(R.id.wearable_detail_edit).setOnClickListener(this);
        findViewById(R.id.wearable_detail_location_setting).setOnClickListener(this);
        findViewById(R.id.wearable_detail_safe_zone).setOnClickListener(this);
        findViewById(R.id.wearable_detail_contacts).setOnClickListener(this);
        findViewById(R.id.wearable_detail_interval).setOnClickListener(this);
    }

    /**
     * The watch is read again on every resume, so an edit made on EditWearableActivity shows at
     * once. A watch no longer stored closes the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Loaded first in onResume because the title, text views and photo all come from it.
        wearable = UgsDBHelper.getMember(context, wearableId);
        // A member whose id is null counts as no longer stored; returning after finish skips the
        // view updates.
        if (wearableId == null || wearable.getId() == null) {
            finish();
            return;
        }
        deviceId = wearable.getDeviceid();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(wearable.getName());
        }
        ((TextView) findViewById(R.id.wearable_detail_name)).setText(wearable.getName());
        ((TextView) findViewById(R.id.wearable_detail_phone)).setText(wearable.getPhone());
        // Glide crops the photo URL to a circle, showing the default watch icon while loading and
        // when the load fails.
        RequestBuilder<Drawable> request = Glide.with(context).load(wearable.getPhotoUrl());
        request.apply(RequestOptions.circleCropTransform()
                .placeholder(R.drawable.ic_default_watch)
                .error(R.drawable.ic_default_watch));
        request.into((ImageView) findViewById(R.id.wearable_detail_icon));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5 means the watch was removed or forgotten on the screen opened from here.
        if (resultCode == 5) {
            // Passing 5 on lets this screen's own caller close in turn.
            setResult(5);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back and so simply leaves this screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wearable_detail_about:
                Intent about = new Intent(context, AboutWatchActivity.class);
                about.putExtra("wearableId", wearableId);
                about.putExtra("wearableName", wearable.getName());
                about.putExtra("wearablePhone", wearable.getPhone());
                about.putExtra("wearableUrl", wearable.getPhotoUrl());
                about.putExtra("deviceId", deviceId);
                about.putExtra("deviceMac", wearable.getMac());
                // The supervisor email is read from the database at click time.
                about.putExtra("parentEmail", UgsDBHelper.getSupervisorEmail(context));
                startActivityForResult(about, REQUEST_DETAIL);
                break;
            case R.id.wearable_detail_edit:
                Intent edit = new Intent(context, EditWearableActivity.class);
                edit.putExtra("wearableId", wearableId);
                startActivityForResult(edit, REQUEST_DETAIL);
                break;
            case R.id.wearable_detail_location_setting:
                Intent setting = new Intent(context, LocationSetting.class);
                setting.putExtra("deviceId", deviceId);
                startActivityForResult(setting, REQUEST_DETAIL);
                break;
            case R.id.wearable_detail_safe_zone:
                Intent safeZones = new Intent(context, SafeZoneListActivity.class);
                safeZones.putExtra("deviceId", deviceId);
                safeZones.putExtra("wearableId", wearableId);
                // The safe-zone count is read from the database at click time and sent as
                // "safezone_count".
                safeZones.putExtra("safezone_count", UgsDBHelper.getSafeZones(context, deviceId).size());
                startActivityForResult(safeZones, REQUEST_DETAIL);
                break;
            case R.id.wearable_detail_contacts:
                Intent contacts = new Intent(context, ContactListActivity.class);
                contacts.putExtra("deviceId", deviceId);
                startActivityForResult(contacts, REQUEST_DETAIL);
                break;
            case R.id.wearable_detail_interval:
                // Not a sub-screen: the interval is chosen in a dialog over this one.
                showIntervalDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Preselects the interval the watch is asked to use now (the app default when none is stored).
     * Choosing only records the index; OK sends it.
     */
    private void showIntervalDialog() {
        // These values and the location_interval_entries labels are used as parallel arrays: the
        // dialog's item i stands for values[i].
        int[] values = getResources().getIntArray(R.array.location_interval_values);
        DeviceInfo config = UgsDBHelper.getDeviceConfig(context, deviceId);
        // The stored device config wins; with no config the app default
        // AppConstants.REFRESH_INTERVAL is preselected.
        int current = config != null ? config.getDesiredInterval() : AppConstants.REFRESH_INTERVAL;
        // Index 0 is the fallback when the current interval matches no value; if several match,
        // the last is kept. E.g. values {60, 300, 600} and current 300 give index 1.
        selectedIntervalIndex = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                selectedIntervalIndex = i;
            }
        }
        // Each button and the item list hand this activity to a small listener class.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.wearable_detail_interval))
                .setSingleChoiceItems(getResources().getStringArray(R.array.location_interval_entries),
                        selectedIntervalIndex, new WearableTypeListener(this))
                .setPositiveButton(getString(R.string.ok), new WearableResetListener(this))
                .setNegativeButton(getString(R.string.cancel), new WearableDetailCancelListener(this))
                .show();
    }

    /**
     * Sends {"desired":{"locPubInt":seconds}} for the chosen index to the device settings.
     */
    final void sendLocationInterval() {
        // Checked first so nothing is queued while offline; a snackbar tells the user instead.
        if (!CommonUtils.isNetworkConnected(context)) {
            showSnackbar(getString(R.string.no_internet));
            return;
        }
        int[] values = getResources().getIntArray(R.array.location_interval_values);
        try {
            JSONObject params = new JSONObject();
            // E.g. index 1 with values {60, 300, 600} yields {"desired":{"locPubInt":300}}.
            params.put("locPubInt", values[selectedIntervalIndex]);
            JSONObject desired = new JSONObject();
            desired.put("desired", params);
            // The request runs in SendIntervalTask, so this method returns at once.
            new SendIntervalTask(context, desired, deviceId).execute();
        } catch (JSONException e) {
            // A JSONException is only logged, and nothing is sent.
            e.printStackTrace();
        }
    }

    final void showSnackbar(String message) {
        // Shown long on rootLayout, so it needs no dialog or extra view.
        Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * On an HTTP 200 reply the returned settings are stored locally; any other outcome shows an
     * error dialog.
     */
    private class SendIntervalTask extends AsyncTask<Void, Void, TrackerInfo> {
        /**
         * Held weakly; both doInBackground and onPostExecute skip their work once it has been
         * cleared.
         */
        WeakReference<Context> contextRef;
        JSONObject settings;
        String deviceId;

        SendIntervalTask(Context context, JSONObject settings, String deviceId) {
            this.contextRef = new WeakReference<>(context);
            this.settings = settings;
            this.deviceId = deviceId;
        }

        @Override
        protected TrackerInfo doInBackground(Void... voids) {
            // Stays null when the context is gone, so no request is made.
            TrackerInfo trackerInfo = null;
            if (contextRef.get() != null) {
                // The watch's settings URL comes from ServiceUrls, and the JSON is sent to it
                // through WebServiceJson.updateResource.
                String url = ServiceUrls.buildDeviceSettingsUrl(contextRef.get(), deviceId);
                trackerInfo = WebServiceJson.updateResource(contextRef.get(), url, settings);
                if (trackerInfo != null && HttpURLConnection.HTTP_OK == trackerInfo.getCode()) {
                    // On HTTP 200 the reply data is parsed as the device shadow and saved, which
                    // showIntervalDialog later reads through getDeviceConfig to preselect the new
                    // interval.
                    DeviceInfo deviceInfo = WebServiceJson.parseShadow(contextRef.get(), deviceId, trackerInfo.getData());
                    UgsDBHelper.saveDeviceConfig(contextRef.get(), deviceInfo);
                }
            }
            return trackerInfo;
        }

        @Override
        protected void onPostExecute(TrackerInfo trackerInfo) {
            // Nothing is shown once the context is cleared or the activity is finishing, so no UI
            // is touched on a closing screen.
            if (contextRef.get() == null || isFinishing()) {
                return;
            }
            // The same HTTP 200 test as in doInBackground, so the success snackbar appears only
            // when the reply was also stored.
            if (trackerInfo != null && HttpURLConnection.HTTP_OK == trackerInfo.getCode()) {
                showSnackbar(getString(R.string.location_interval_saved));
            } else {
                new AlertDialog.Builder(WearableDetailActivity.this)
                        .setMessage(getString(R.string.unknown_error))
                        .setPositiveButton(getString(R.string.ok), new WearableDetailDismissListener(WearableDetailActivity.this))
                        .show();
            }
        }
    }
}
