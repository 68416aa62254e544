/*
 * Drives a watch's detail screen under Robolectric against the test backend, and the edit and
 * location-schedule screens it opens. Before each test two watches are enrolled and the first
 * one's detail screen is built from an intent carrying its "_id". A row tap is captured as a
 * started-for-result intent, and the test builds that screen from the intent itself. Saves are
 * checked on the server record fetched through WebServiceJson and on the screens when they open
 * again. Refusals are checked through field errors, snackbars, a screen that stays open and an
 * unchanged server record.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static com.welrerio.bwcompanion.tracker.ui.TrackerViewActivityTest.snackbars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.connection.WebServiceJson;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.testing.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A watch's detail screen and the edit and location-schedule screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class WearableDetailActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled anew before each test; the tests read the first watch's id and its enrolled phone
     * from it.
     */
    private TwoWatches home;
    private ActivityController<WearableDetailActivity> detail;

    /** The details of the first watch, opened as the watch list opens them. */
    @Before
    public void openTheFirstWatchsDetails() throws Exception {
        home = TwoWatches.enrol(context);
        Intent intent = new Intent(context, WearableDetailActivity.class).putExtra("_id", home.firstId);
        // setup() takes the screen through create, start and resume, so its rows are laid out and
        // clickable.
        detail = Robolectric.buildActivity(WearableDetailActivity.class, intent).setup();
    }

    /** Taps a row of the detail screen and opens the screen it starts. */
    private <T extends Activity> T open(int row, Class<T> type) {
        detail.get().findViewById(row).performClick();
        // This takes the next started-for-result intent off the shadow's queue, so a second call
        // after a new tap sees the new intent and not the old one; if the tap started nothing,
        // started is null and the test fails here.
        ShadowActivity.IntentForResult started = shadowOf(detail.get()).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // The screen is built directly from the captured intent, so no result is handed back to
        // the detail screen; tests that expect a change there pause and resume it.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    private JSONObject serverWatch() {
        // Asks the server on every call, so each assertion sees the record as it stands after the
        // step before it.
        return WebServiceJson.fetchMember(context, null, home.firstId).getData();
    }

    private JSONObject serverSchedule() throws Exception {
        // The location schedule lives under settings, then desired, in the watch's server record.
        return serverWatch().getJSONObject("settings").getJSONObject("desired");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void letBackgroundWorkFinish() {
        // Runs after every test, failed ones included, so work a test started cannot land in the
        // next one.
        TwoWatches.settle();
    }

    @Test
    public void editingTheNameAndPhoneSavesThemOnTheServerAndShowsThem() throws Exception {
        EditWearableActivity edit = open(R.id.wearable_detail_edit, EditWearableActivity.class);
        assertEquals("Kim", text(edit, R.id.edit_wearable_name));
        ((EditText) edit.findViewById(R.id.edit_wearable_name)).setText("Kimmy");
        ((EditText) edit.findViewById(R.id.edit_wearable_phone_number)).setText("5557654321");
        edit.findViewById(R.id.update_wearable_info_btn).performClick();
        // The save runs off the main thread; the test polls until the edit screen finishes, and
        // the server checks below rely on that wait.
        Backend.await("saved", edit::isFinishing);

        assertEquals("Kimmy", serverWatch().getString("name"));
        assertEquals("5557654321", serverWatch().getString("phone"));
        // Pausing and resuming the detail screen makes it show the saved name and phone.
        detail.pause().resume();
        assertEquals("Kimmy", text(detail.get(), R.id.wearable_detail_name));
        assertEquals("5557654321", text(detail.get(), R.id.wearable_detail_phone));
    }

    @Test
    public void anEmptyNameOrABadPhoneIsRefusedByTheScreenAndNothingIsSent() throws Exception {
        EditWearableActivity edit = open(R.id.wearable_detail_edit, EditWearableActivity.class);
        EditText name = edit.findViewById(R.id.edit_wearable_name);
        EditText phone = edit.findViewById(R.id.edit_wearable_phone_number);

        name.setText("");
        edit.findViewById(R.id.update_wearable_info_btn).performClick();
        // An empty name is marked on the field with the error_empty string.
        assertEquals(edit.getString(R.string.error_empty), name.getError().toString());

        name.setText("Kimmy");
        phone.setText("call me");
        edit.findViewById(R.id.update_wearable_info_btn).performClick();
        // With the name fixed, the text "call me" is refused on the phone field with error_mobile.
        assertEquals(edit.getString(R.string.error_mobile), phone.getError().toString());

        // The refusal's snackbar goes through the main looper, so it must be run before
        // snackbars() can find it.
        ShadowLooper.idleMainLooper();
        assertTrue(snackbars(edit).contains(edit.getString(R.string.profile_field_empty_error)));
        assertFalse(edit.isFinishing());
        // Nothing was sent: the server still holds the enrolled name and phone.
        assertEquals("Kim", serverWatch().getString("name"));
        assertEquals(home.firstPhone, serverWatch().getString("phone"));
    }

    /** Opens the days dialog, taps the given entries (0 is "Everyday", 1 Sunday ... 7 Saturday) and presses OK. */
    private static void pickDays(LocationSetting setting, int... entries) {
        setting.findViewById(R.id.day_layout).performClick();
        // The latest alert dialog is the days dialog the row tap just opened.
        ShadowAlertDialog days = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The list shows its rows (which ticks the days now on) before the user taps them.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Each click toggles one entry, so tapping an entry twice leaves it as it was.
        for (int entry : entries) days.clickOnItem(entry);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the screen update its days label after OK.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the start or end time picker, sets the time and presses OK. */
    private static void pickTime(LocationSetting setting, int row, int hour, int minute) {
        setting.findViewById(row).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker's value directly; the OK click then hands it to the screen's
        // listener.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLocationScheduleOfDaysStartAndEndIsSavedAsTheScreenSavesIt() throws Exception {
        LocationSetting setting = open(R.id.wearable_detail_location_setting, LocationSetting.class);
        assertEquals("Everyday", text(setting, R.id.selected_days));

        pickDays(setting, 1, 7); // Sunday and Saturday off
        pickTime(setting, R.id.layout_start_time, 8, 0);
        pickTime(setting, R.id.layout_end_time, 17, 30);
        // Starting from Everyday, turning Sunday and Saturday off leaves the five weekdays, listed
        // in week order.
        assertEquals("Mon, Tue, Wed, Thu, Fri", text(setting, R.id.selected_days));
        assertEquals("08:00 AM", text(setting, R.id.start_time));
        // The screen shows 12-hour times, so 17:30 is shown as "05:30 PM".
        assertEquals("05:30 PM", text(setting, R.id.end_time));
        // The screen's menu item with id action saves the schedule.
        shadowOf(setting).clickMenuItem(R.id.action);
        Backend.await("saved", setting::isFinishing);

        JSONObject schedule = serverSchedule();
        // Days are stored as seven dot-separated flags from Sunday to Saturday: Sunday 0, Monday
        // to Friday 1, Saturday 0 gives "0.1.1.1.1.1.0".
        assertEquals("0.1.1.1.1.1.0", schedule.getString("locPubDays"));
        // Times are stored in 24-hour "HH:mm" form, unlike the screen's AM/PM text.
        assertEquals("08:00", schedule.getString("locPubStart"));
        assertEquals("17:30", schedule.getString("locPubEnd"));
        // The answer is stored: the screen opens again on the saved schedule.
        LocationSetting again = open(R.id.wearable_detail_location_setting, LocationSetting.class);
        assertEquals("Mon, Tue, Wed, Thu, Fri", text(again, R.id.selected_days));
        assertEquals("08:00 AM", text(again, R.id.start_time));
        assertEquals("05:30 PM", text(again, R.id.end_time));
    }

    @Test
    public void aScheduleWithNoDayOrWithTheSameStartAndEndIsRefused() throws Exception {
        LocationSetting setting = open(R.id.wearable_detail_location_setting, LocationSetting.class);

        // The start is left at its default, so choosing 00:00 for the end makes start and end
        // equal.
        pickTime(setting, R.id.layout_end_time, 0, 0); // the start is 00:00
        ShadowLooper.idleMainLooper();
        assertTrue(snackbars(setting).contains(setting.getString(R.string.same_time_error)));
        // The refused time is not taken and the end keeps its former value.
        assertEquals("11:59 PM", text(setting, R.id.end_time));

        pickDays(setting, 0); // "Everyday" off: no day left
        // Tapping Everyday while every day is on clears all seven, and the label reads "Never".
        assertEquals("Never", text(setting, R.id.selected_days));
        shadowOf(setting).clickMenuItem(R.id.action);
        ShadowLooper.idleMainLooper();
        assertTrue(snackbars(setting).contains(setting.getString(R.string.location_days_error)));
        assertFalse(setting.isFinishing());
        // The server keeps the default schedule with all seven days on.
        assertEquals("1.1.1.1.1.1.1", serverSchedule().getString("locPubDays"));
    }
}
