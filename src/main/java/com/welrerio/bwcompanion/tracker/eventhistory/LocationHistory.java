/*
 * Shows one device's location history for a chosen day: the markers and track on a map, the first
 * and last times, and a slider over the events. onCreate reads the device from the launching
 * intent, binds the views and listeners, adds the map fragment and registers an observer on system
 * settings. DateSetListener updates the shared calendar and runs FetchLocationTask. That task
 * loads the day's events in the background, then stores them in records, selects the first one and
 * redraws through showLocations. CallClickListener and DateSetListener work directly on the
 * package-private fields such as device, calendar and bottomLayout.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.core.wearable.device.model.GeoPoint;
import app.core.wearable.device.model.TrackerEventData;
import app.core.wearable.device.state.AppPreferences;
import app.connection.MessageKeys;
import com.welrerio.bwcompanion.tracker.ui.AbstractMapFragment;
import com.welrerio.bwcompanion.tracker.ui.AmapMapFragment;
import com.welrerio.bwcompanion.tracker.ui.GoogleMapFragment;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LocationHistory extends AppCompatActivity {

    AbstractMapFragment mapFragment;
    Context context;
    private TextView currentDateView;
    private TextView deviceNameView;
    private TextView fromTimeView;
    private TextView toTimeView;
    private TextView noLocationView;
    TextView sliderTimeView;
    private ImageView callButton;
    HistoryEvent selectedRecord = null;
    TrackerEventData device;
    private List<GeoPoint> locations;
    List<HistoryEvent> records;
    /**
     * It starts at the current time. The fetch, the date picker's initial values and the date
     * header all read it, and DateSetListener moves it to the picked day.
     */
    Calendar calendar = Calendar.getInstance();
    private ActionBar actionBar;
    RelativeLayout sliderThumb;
    RelativeLayout bottomLayout;
    SeekBar slider;
    /**
     * This is 10 dp converted to pixels with the system display density, e.g. 20 px at density
     * 2.0.
     */
    int thumbPadding = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
    private ContentObserver settingsObserver;

    boolean locationDialogEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_history);
        context = this;
        actionBar = getSupportActionBar();

        // The launching intent must carry the device under the "user" key. Without it the activity
        // finishes, and the return skips all view and observer setup.
        device = getIntent().getParcelableExtra("user");
        locationDialogEnabled = getResources().getBoolean(R.bool.enable_location_dialog);
        callSupported = getResources().getBoolean(R.bool.isCallSupported);

        if (device == null) {
            finish();
            return;
        }

        if (actionBar != null) {
            actionBar.setTitle(R.string.location_history);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        fromTimeView = findViewById(R.id.from_time);
        toTimeView = findViewById(R.id.to_time);
        sliderTimeView = findViewById(R.id.slider_time);
        currentDateView = findViewById(R.id.current_date);
        deviceNameView = findViewById(R.id.device_name);
        noLocationView = findViewById(R.id.no_location_found);
        slider = findViewById(R.id.slider);
        sliderThumb = findViewById(R.id.slider_thumb);
        bottomLayout = findViewById(R.id.bottom_layout);
        callButton = findViewById(R.id.make_call);

        // With no network, the bottom panel is hidden and a long snackbar explains why; the rest
        // of setup still runs.
        if (!CommonUtils.isNetworkConnected(context)) {
            bottomLayout.setVisibility(View.GONE);
            Snackbar.make(bottomLayout, R.string.no_internet, Snackbar.LENGTH_LONG).show();
        }

        deviceNameView.setText(device.getName());
        callButton.setOnClickListener(new CallClickListener(this));

        currentDateView.setOnClickListener(new DatePickerClickListener(this));


        // The call button shows only for devices of type "watch". The callSupported check below
        // then hides it whenever calls are not supported, whatever the type.
        if("watch".equals(device.getDeviceType())) {
            callButton.setVisibility(View.VISIBLE);
        } else {
            callButton.setVisibility(View.INVISIBLE);
        }


        if (!callSupported){
            callButton.setVisibility(View.INVISIBLE);
        }

        setupMapFragment();

        // The observer covers every system setting, including descendant URIs, and is registered
        // once per instance and removed in onDestroy.
        if (settingsObserver == null) {
            settingsObserver = new SettingsObserver();
            getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, settingsObserver);
        }

    }

    /**
     * It is an inner class so it can use the activity's device, views and seekListener. It queries
     * only the single day held in the calendar it is given.
     */
    class FetchLocationTask extends AsyncTask<Void, Void, List<HistoryEvent>> {

        private WeakReference<Context> contextRef;
        private ProgressDialog progressDialog;
        private Calendar calendar;

        public FetchLocationTask(Context context, Calendar cal) {
            contextRef = new WeakReference<>(context);
            calendar = cal;
        }

        @Override
        protected List<HistoryEvent> doInBackground(Void... voids) {
            List<HistoryEvent> records = null;
            try {
                int year = calendar.get(Calendar.YEAR);
                // Calendar months are zero-based, so one is added, e.g. index 2 becomes month 3.
                // The unpadded month and day still parse with the MM and dd pattern below.
                int month = calendar.get(Calendar.MONTH) + 1;
                int date = calendar.get(Calendar.DATE);
                String from = "" + year + "/" + month + "/" + date + " 00:00:01";
                String to = "" + year + "/" + month + "/" + date + " 23:59:59";

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                // Both bounds are parsed in the default time zone into epoch milliseconds. The
                // window runs from one second after midnight to 23:59:59 of that day.
                long fd = sdf.parse(from).getTime();
                long td = sdf.parse(to).getTime();

                JSONObject dateObject = new JSONObject();
                dateObject.put(MessageKeys.watchIdKey, device.getWatchId());
                dateObject.put(MessageKeys.parentIdKey, device.getParentId());
                dateObject.put(MessageKeys.fromKey, fd);
                dateObject.put(MessageKeys.toKey, td);

                HashMap<String, String> extras = new HashMap<>();
                extras.put("ugs_token", AppPreferences.getCurrentUsrToken(context));
                extras.put("sort", "1"); // 1 - Ascending order
                extras.put("limit", "1500");
                // The request asks for ascending order and at most 1500 events, authenticated with
                // the current user token. Any exception is logged and leaves records null.
                records = EventHistoryManager.getInstance().fetchEvents(contextRef.get(), dateObject, extras);
            } catch (Exception e) {
                Log.e("LocationHistory", "FetchLocationAsyncTask", e);
                e.printStackTrace();
            }
            return records;
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog cannot be cancelled, and the bottom panel stays hidden until
            // results arrive.
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(getString(R.string.text_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            bottomLayout.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(List<HistoryEvent> result) {
            // The panel and seek listener are restored only while the context is reachable. A
            // non-empty result selects its first event and draws the day, while null or empty
            // shows the no-location state and still replaces records.
            if (contextRef.get() != null) {
                bottomLayout.setVisibility(View.VISIBLE);
                slider.setOnSeekBarChangeListener(seekListener);

                if (result != null && result.size() > 0) {

                    selectedRecord = result.get(0);
                    records = result;
                    showLocations();
                    setContentVisible(true);
                } else {
                    records = result;
                    setContentVisible(false);
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_location_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (settingsObserver != null) {
            getContentResolver().unregisterContentObserver(settingsObserver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent swaps in its device and refetches the day currently held in calendar;
        // without a device, the activity finishes.
        device = intent.getParcelableExtra("user");
        if (device == null) {
            finish();
        } else {
            deviceNameView.setText(device.getName());
            new FetchLocationTask(context, calendar).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_date:
                // The picker opens on the calendar's current day and reports the choice to
                // dateSetListener.
                DatePickerDialog picker = new DatePickerDialog(context, R.style.DatePickerDialogTheme,
                        dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // When the isSprintBuild flag is set, the earliest selectable day is 14 days
                // before now. The latest selectable day is always the current time.
                if (getResources().getBoolean(R.bool.isSprintBuild))
                {
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DATE, -14);
                    picker.getDatePicker().setMinDate(c.getTimeInMillis());

                }

                picker.getDatePicker().setMaxDate(System.currentTimeMillis());
                picker.show();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * As field initialisers, these listeners are created at construction, before onCreate or the
     * menu can use them.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener(this);

    /**
     * Requires records to be non-null. For each record it takes the coordinates for the track and
     * adds a marker with its list index as id. The marker uses the sos or battery_alert image for
     * those types and the plain marker otherwise, and carries the formatted time. It then shows
     * the first and last timestamps and sets the slider range to 0 through size-1, e.g. 5 records
     * give max 4, with progress reset to 0. Finally it passes the collected points to showTrack.
     */
    private void showLocations() {
        mapFragment.clearMap();
        if (mapFragment != null && records.size() > 0) {

            locations = new ArrayList<>(records.size());
            for (int i = 0; i < records.size(); i++) {
                HistoryEvent event = records.get(i);
                EventLocation location = event.getLocation();
                long ts = event.getTimestamp();

                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                locations.add(new GeoPoint(latitude, longitude));

                String time = CommonUtils.formatTime(context, ts);

                int markerRes;
                switch (records.get(i).getType()) {
                    case "sos":
                        markerRes = R.drawable.ic_location_history_sos_marker;
                        break;
                    case "battery_alert":
                        markerRes = R.drawable.ic_battery_low_location;
                        break;
                    default:
                        markerRes = R.drawable.ic_location_history_marker;
                        break;
                }

                Bitmap markerImage = BitmapFactory.decodeResource(getResources(), markerRes);
                mapFragment.addMarker(String.valueOf(i), latitude, longitude, markerImage, time, event.getType(), time);
            }
            fromTimeView.setText(CommonUtils.formatTime(context, records.get(0).getTimestamp()));
            toTimeView.setText(CommonUtils.formatTime(context, records.get(records.size() - 1).getTimestamp()));
            slider.setMax(records.size() - 1);
            slider.refreshDrawableState();
            slider.setProgress(0);
            mapFragment.showTrack(locations);
        }
    }

    private AbstractMapFragment.ReadyCallback mapCallback = new MapLoadListener(this);
    private boolean callSupported = true;

    /**
     * Any preference other than "google" selects AmapMapFragment. The ready callback is set before
     * the fragment is added to map_container.
     */
    private void setupMapFragment() {
        if ("google".equals(AppPreferences.getDefaultMapView(context))) {
            mapFragment = new GoogleMapFragment();
        } else {
            mapFragment = new AmapMapFragment();
        }


        mapFragment.setReadyCallback(mapCallback);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.map_container, mapFragment);
        transaction.commit();
    }


    SeekBar.OnSeekBarChangeListener seekListener = new TimelineSeekBarListener(this);

    /**
     * The date header is refreshed from the shared calendar in both states, e.g. formatted as
     * weekday, day, month name and year. The empty state also clears the map.
     */
    private void setContentVisible(boolean visible) {
        currentDateView.setText(CommonUtils.formatWithPattern(calendar.getTimeInMillis(), "EEEE, dd MMMM yyyy"));
        if (visible) {
            fromTimeView.setVisibility(View.VISIBLE);
            toTimeView.setVisibility(View.VISIBLE);
            slider.setVisibility(View.VISIBLE);
            sliderThumb.setVisibility(View.VISIBLE);
            noLocationView.setVisibility(View.INVISIBLE);
        } else {
            noLocationView.setVisibility(View.VISIBLE);

            fromTimeView.setVisibility(View.INVISIBLE);
            toTimeView.setVisibility(View.INVISIBLE);
            sliderThumb.setVisibility(View.GONE);
            slider.setVisibility(View.INVISIBLE);

            mapFragment.clearMap();
        }
    }

    private class SettingsObserver extends ContentObserver {

        /**
         * Handler() binds to the looper of the constructing thread, here the main thread from
         * onCreate, so onChange runs there and may touch views.
         */
        public SettingsObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any system settings change rebuilds the markers and labels and resets the slider
            // time to the selected record. Exceptions, such as those raised before any records or
            // selection exist, are logged and ignored.
            try {
                showLocations();
                sliderTimeView.setText(CommonUtils.formatTime(context, selectedRecord.getTimestamp()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
