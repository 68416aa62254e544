/*
 * Screen for editing one device's location-publishing schedule: the days it is active and a start
 * and end time. The config is loaded from the local database using the "deviceId" intent extra,
 * and the loaded values are kept as a baseline so the save action appears only while the working
 * copy differs from it. Saving posts a JSON "desired" object through a background task. On HTTP
 * 200 the task stores the server's returned state locally and closes the screen. The task survives
 * configuration changes: it is handed back through onRetainCustomNonConfigurationInstance and
 * re-attached to the new activity in onCreate.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.mqtt.DeviceInfo;
import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSetting extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Working copy of the device configuration; the save request reads its days, start and end
     * values, and updateSaveButton compares them to the saved snapshot.
     */
    DeviceInfo deviceConfig;
    private LinearLayout rootLayout;
    private MenuItem saveMenuItem;
    Context context;
    String timeSeparator = ":";

    TextView startTimeView;
    TextView endTimeView;

    /**
     * Snapshot taken in populateViews, used as the baseline for deciding whether there are unsaved
     * changes.
     */
    private String savedDays;
    private String savedStartTime;
    private String savedEndTime;

    /**
     * Each day is encoded as "1" for enabled or "0" for disabled.
     */
    private String enabledValue = "1";
    private String disabledValue = "0";

    private String everydayLabel = "Everyday";
    private String neverLabel = "Never";

    /**
     * String.split takes a regex, so splitting needs the escaped dot, while joining uses the plain
     * dot.
     */
    private String bitSeparator = ".";
    private String bitSplitRegex = "\\.";
    private String emptyString = "";
    private String listSeparator = ", ";
    private String zeroPad = "0";
    private String amSuffix = " AM";
    private String pmSuffix = " PM";
    /**
     * Length of the day flag array, and the number of selected days that makes the label read
     * "Everyday".
     */
    private int dayCount = 7;

    private TextView selectedDaysView;
    TextView timeInfoView;

    private RelativeLayout dayLayout;
    private RelativeLayout startTimeLayout;
    private RelativeLayout endTimeLayout;
    private String deviceId;
    private SaveSettingsTask saveTask;

    /**
     * Back goes through handleExit so that unsaved changes prompt a discard confirmation first.
     */
    public void onBackPressed() {
        handleExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_setting);
        context = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.location_update_settings);
        deviceId = getIntent().getStringExtra("deviceId");

        dayLayout = (RelativeLayout) findViewById(R.id.day_layout);
        startTimeLayout = (RelativeLayout) findViewById(R.id.layout_start_time);
        endTimeLayout = (RelativeLayout) findViewById(R.id.layout_end_time);
        rootLayout = (LinearLayout)findViewById(R.id.root_layout);
        selectedDaysView = (TextView)findViewById(R.id.selected_days);
        startTimeView = (TextView)findViewById(R.id.start_time);
        endTimeView = (TextView)findViewById(R.id.end_time);
        timeInfoView = (TextView) findViewById(R.id.time_info);

        dayLayout.setOnClickListener(clickListener);
        startTimeLayout.setOnClickListener(clickListener);
        endTimeLayout.setOnClickListener(clickListener);

        // With no stored config the activity finishes at once, and nothing is populated or
        // re-attached.
        deviceConfig = UgsDBHelper.getDeviceConfig(context, deviceId);
        if (deviceConfig == null) {
            TrackerLog.info("LocationSettings", "no configuration found for the device id : " + deviceId);
            finish();
        } else {
            populateViews();
            // The previous instance's running save task, if any, is re-attached so it shows a
            // fresh progress dialog and reports its result to this activity.
            saveTask = (SaveSettingsTask) getLastCustomNonConfigurationInstance();
            if (saveTask != null && saveTask.getStatus() != AsyncTask.Status.FINISHED) {
                saveTask.attach(this);
            }
        }
    }

    /**
     * The save action starts hidden and is shown only by updateSaveButton; handleExit treats its
     * visibility as the sign that there are unsaved changes.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_action, menu);
        saveMenuItem = menu.findItem(R.id.action);
        saveMenuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed here because a dialog still showing when its activity
        // is destroyed leaks its window; a retained task shows a new one after attach.
        if (saveTask != null && saveTask.progressDialog != null && saveTask.progressDialog.isShowing()) {
            saveTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return saveTask;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                handleExit();
                break;

            case R.id.action:
                // The network check comes before any request is built, so an offline save only
                // shows a message.
                if (!CommonUtils.isNetworkConnected(context))
                {
                    showMessage(getString(R.string.no_internet));
                    return false;
                }

                // At least one day must be enabled; for example, "0.0.0.0.0.0.0" contains no "1"
                // and is rejected.
                if (!deviceConfig.getDays().contains(enabledValue))
                {
                    showMessage(getString(R.string.location_days_error));
                    return false;
                }

                try {
                    // Builds a body such as
                    // {"desired":{"locPubDays":"1.0.0.0.0.0.1","locPubStart":"08:00","locPubEnd":"18:00"}}.
                    JSONObject params = new JSONObject();
                    params.put("locPubDays", deviceConfig.getDays());
                    params.put("locPubStart", deviceConfig.getStartTime());
                    params.put("locPubEnd", deviceConfig.getEndTime());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("desired", params);

                    // The field is replaced with the new task so that this is the task retained
                    // across a configuration change.
                    saveTask = new SaveSettingsTask(context, jsonObject, deviceId);
                    saveTask.execute();

                }
                catch (JSONException e)
                {
                    // If building the JSON fails, the exception is only printed and no request is
                    // sent.
                    e.printStackTrace();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * <p>    Displays the message using snackbar. </p>
     *
     * @param message the message to be displayed.
     */
    final void showMessage(String message) {
        Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * <p>    Shows/ Hides the save button based on the configuration changed. </p>
     */
    final void updateSaveButton()
    {
        // The save action is hidden only when all three values equal the snapshot; any single
        // difference shows it.
        if (savedDays.equals(deviceConfig.getDays())
                && savedStartTime.equals(deviceConfig.getStartTime())
                && savedEndTime.equals(deviceConfig.getEndTime()))
        {
            saveMenuItem.setVisible(false);
        }
        else
        {
            saveMenuItem.setVisible(true);
        }
    }

    View.OnClickListener clickListener = new LocationSettingClickListener(this);

    /**
     * Index 0 is Sunday, and each index matches the same position in the dot-separated days
     * string.
     */
    private String[] weekDayNames =
            {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /**
     * <p>    Formats the input hour and minute into time format. </p>
     *
     * @param hour Hour in 24 hour format.
     * @param minute Minutes of the hour.
     * @return String containing the formatted value
     */
    final String formatTime(int hour, int minute)
    {
        // Zero-pads both parts, for example (9, 5) gives "09:05" and (14, 30) gives "14:30".
        return (hour < 10 ? zeroPad+hour : hour) + timeSeparator +
                (minute < 10 ? zeroPad+minute : minute);
    }

    /**
     * <p>    Formats the time to 12 hour format with am/pm. </p>
     *
     * @param time the input time
     * @return String containing the formatted value
     */
    final String formatTime12Hour(String time)
    {
        // Expects "hour:minute" in 24-hour form, for example "00:15" becomes "12:15 AM", "12:00"
        // becomes "12:00 PM" and "18:05" becomes "06:05 PM".
        String[] timeSplit = time.split(timeSeparator);
        int hour = Integer.parseInt(timeSplit[0]);
        int minute = Integer.parseInt(timeSplit[1]);

        // AM or PM is chosen before the hour is reduced, because after the change an 18 would read
        // as 6.
        String amPm = hour >= 12 ? pmSuffix : amSuffix;

        if (hour > 12)
        {
            hour -= 12;
        }
        else if (hour == 0)
        {
            hour = 12;
        }

        return (hour < 10 ? zeroPad+hour : hour) + timeSeparator +
                (minute < 10 ? zeroPad+minute : minute) + amPm;
    }

    /**
     * <p>    Populate the views with the stored location configuration. </p>
     */
    private void populateViews() {
        // Captures the baseline that updateSaveButton compares against.
        savedDays = deviceConfig.getDays();
        savedStartTime = deviceConfig.getStartTime();
        savedEndTime = deviceConfig.getEndTime();

        updateDaysLabel();

        startTimeView.setText(formatTime12Hour(savedStartTime));
        endTimeView.setText(formatTime12Hour(savedEndTime));
        // The info text is filled with the already formatted 12-hour strings shown in the two
        // views.
        String infoText = getString(R.string.advance_time_info, startTimeView.getText(), endTimeView.getText());
        timeInfoView.setText(infoText);
    }


    /**
     * <p>    Parses the input string to boolean array of disabled(0)/enabled(1) values. </p>
     *
     * @param value the input string containing the digits separated by dot.
     * @return the boolean array of disabled(0)/enabled(1) values.
     */
    final boolean[] parseDays(String value)
    {
        boolean[] daySelection;
        // For example, "1.0.0.0.0.0.1" gives true for Sunday and Saturday; the array is always
        // dayCount long, and positions without a matching part stay false.
        String[] splitVal = value.split(bitSplitRegex);
        daySelection = new boolean[dayCount];
        for (int i = 0; i < splitVal.length; i++)
        {
            daySelection[i] = splitVal[i].equals(enabledValue);
        }
        return daySelection;
    }

    /**
     * <p>    Parses the input boolean sequence to string of disabled(0)/enabled(1) values. </p>
     *
     * @param daySelection the boolean array of disabled(0)/enabled(1) values.
     * @return the input string containing the digits separated by dot.
     */
    final String encodeDays(boolean[] daySelection)
    {
        // Reverse of parseDays: [true, false, true] gives "1.0.1", with a separator only before
        // the second and later entries, and the output length follows the array length.
        StringBuffer valueBuffer = new StringBuffer();
        for (int i = 0; i<daySelection.length; i++)
        {
            valueBuffer.append((i > 0 ? bitSeparator :
                    emptyString) + (daySelection[i] ? enabledValue : disabledValue));
        }
        return valueBuffer.toString();
    }

    /**
     * <p>    Alerts the user for save before close. </p>
     */
    private void handleExit() {

        // Shows a confirmation whose OK button is handled by LocationSettingDismissListener;
        // Cancel has no listener, so it only closes the dialog.
        if (saveMenuItem.isVisible()) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.discard_alert_message))
                    .setPositiveButton(getString(R.string.ok), new LocationSettingDismissListener(this))
                    .setNegativeButton(getString(R.string.cancel),
                            null).show();
        }
        else
        {
            finish();
        }
    }

    /**
     * <p>    Updates the selected day info to textview. </p>
     */
    final void updateDaysLabel() {
        // For example, "0.1.0.1.0.0.0" gives "Mon, Wed", and the buffer is replaced by "Never"
        // when no day is set or "Everyday" when all seven are set.
        boolean[] daySelection = parseDays(deviceConfig.getDays());
        StringBuffer displayBuffer = new StringBuffer();
        int totalSelection = 0;

        for (int i = 0; i < daySelection.length; i++)
        {
            if (daySelection[i])
            {
                displayBuffer.append((totalSelection > 0 ? listSeparator : emptyString) +
                        weekDayNames[i].substring(0,3));
                totalSelection ++;
            }
        }

        if (totalSelection == 0)
        {
            displayBuffer = new StringBuffer();
            displayBuffer.append(neverLabel);
        }
        else if (totalSelection == dayCount)
        {
            displayBuffer = new StringBuffer();
            displayBuffer.append(everydayLabel);
        }
        selectedDaysView.setText(displayBuffer.toString());
    }


    /**
     * <p>    Asynchronous task to save the device location settings. </p>
     */
    private class SaveSettingsTask extends AsyncTask<Void, Void, TrackerInfo>
    {
        ProgressDialog progressDialog;
        /**
         * A weak reference so the running task does not keep a destroyed activity alive; attach
         * swaps in the new activity.
         */
        WeakReference<Context> contextRef;
        JSONObject settings;
        String deviceId;

        public SaveSettingsTask(Context context, JSONObject settings, String deviceId)
        {
            this.contextRef = new WeakReference<>(context);
            this.settings = settings;
            this.deviceId = deviceId;

        }
        @Override
        protected TrackerInfo doInBackground(Void... voids) {

            TrackerInfo trackerInfo = null;
            // If the context has already been collected, no request is made and null is returned.
            if (contextRef.get() != null) {
                String requestTrackerById = ServiceUrls.buildDeviceSettingsUrl(contextRef.get(), deviceId);

                trackerInfo = WebServiceJson.updateResource(contextRef.get(), requestTrackerById, settings);
                // The response is parsed and saved locally only on HTTP 200, which keeps the
                // database in step with what the server accepted.
                if (trackerInfo != null && HttpURLConnection.HTTP_OK == trackerInfo.getCode())
                {
                    JSONObject jsonObject = trackerInfo.getData();
                    DeviceInfo deviceInfo = WebServiceJson.parseShadow(contextRef.get(), deviceId, jsonObject);
                    UgsDBHelper.saveDeviceConfig(contextRef.get(), deviceInfo);
                }
            }
            return trackerInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        /**
         * Called after recreation to point the task at the new activity and show a progress dialog
         * on it.
         */
        void attach(LocationSetting activity) {
            contextRef = new WeakReference<Context>(activity);
            showProgress();
        }

        private void showProgress() {
            // The dialog cannot be cancelled, so the user waits for the request to finish; a live
            // context is needed here.
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(contextRef.get().getString(R.string.setting_update_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo trackerInfo) {
            super.onPostExecute(trackerInfo);
            // The task is always created and attached with a LocationSetting, so the cast holds; a
            // collected activity means the result is dropped.
            LocationSetting activity = (LocationSetting) contextRef.get();
            if (activity == null)
            {
                return;
            }
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            // Success closes the screen; a null result or any non-200 code shows a generic error
            // and leaves the edits in place.
            if (trackerInfo != null && HttpURLConnection.HTTP_OK == trackerInfo.getCode())
            {
                activity.finish();
            }
            else
            {
                String errorMessage = activity.getString(R.string.unknown_error);
                activity.showMessage(errorMessage);
            }
        }
    }
}
