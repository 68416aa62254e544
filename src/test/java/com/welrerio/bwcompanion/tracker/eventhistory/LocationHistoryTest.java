/*
 * Tests the location history screen with Robolectric, against the test backend. Before each test
 * the process is reset, a parent signs in through `TimelineFragmentTest.signIn`, and four events
 * one minute apart are reported for the watch. One of those events is an SOS, and they are sent
 * out of time order. Each test opens the screen through the tracker home's toolbar button, the way
 * a user does. It then waits with `Backend.await` until `history.records` is non-null, because the
 * day's events load asynchronously. The `markers` and `text` helpers read back what the screen
 * rendered on its AMap and in its text views.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.model.TrackerEventData;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.FreshProcess;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
import com.welrerio.bwcompanion.tracker.ui.TrackerViewActivity;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocationHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WatchAccount account;
    /**
     * Holds the report times oldest first, so slider step i and marker "i" both correspond to
     * `times[i]`.
     */
    private long[] times;

    /** A signed-in parent whose watch reported four locations in the last minutes. */
    @Before
    public void signInWithADayOfLocations() throws Exception {
        FreshProcess.start(app);
        account = TimelineFragmentTest.signIn(app);
        long now = System.currentTimeMillis();
        // Example: with now = N, the times are N-240000, N-180000, N-120000 and N-60000 ms, from
        // four minutes ago to one minute ago, all on today's date unless the test runs just after
        // midnight.
        times = new long[]{now - 240000, now - 180000, now - 120000, now - 60000};
        // The events are reported shuffled (`times[2]`, `[0]`, `[3]`, `[1]`), so the ordered
        // slider and markers show that the screen sorts by time. The SOS at `times[3]` is expected
        // to take part as the last point.
        TimelineFragmentTest.report(account.watchId,
                TimelineFragmentTest.event("location", times[2], 40.3, -74.3),
                TimelineFragmentTest.event("location", times[0], 40.1, -74.1),
                TimelineFragmentTest.event("sos", times[3], 40.4, -74.4),
                TimelineFragmentTest.event("location", times[1], 40.2, -74.2));
    }

    /** Opens location history with the tracker toolbar's history button, as the user does. */
    private LocationHistory open() {
        TrackerViewActivity home = Robolectric.buildActivity(TrackerViewActivity.class,
                new Intent(app, TrackerViewActivity.class)).setup().get();
        home.findViewById(R.id.action_location_history).performClick();
        Intent started;
        // Setup of the home may start other activities first, so started intents are skipped until
        // one targets `LocationHistory`. If none does, `getNextStartedActivity` runs out and
        // returns null, and the loop throws a `NullPointerException`.
        do {
            started = shadowOf(home).getNextStartedActivity();
        } while (!LocationHistory.class.getName().equals(started.getComponent().getClassName()));
        // Builds the history screen from the very intent the home started, so whatever extras the
        // home put in reach the screen unchanged.
        return Robolectric.buildActivity(LocationHistory.class, started).setup().get();
    }

    /** The markers on the history's map, by id (the index in the day's list). */
    private static Map<String, Marker> markers(LocationHistory history) {
        // Each marker's attached object is its index in the day's list as a `String`, so key "0"
        // is the oldest location. A repeated index would overwrite an earlier entry in the map.
        AMap map = ((MapView) history.mapFragment.getView().findViewById(R.id.map)).getMap();
        Map<String, Marker> out = new HashMap<>();
        for (Marker marker : map.getMapScreenMarkers()) {
            out.put((String) marker.getObject(), marker);
        }
        return out;
    }

    private static String text(LocationHistory history, int id) {
        return ((TextView) history.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDaysLocationsAndTheSeekBarMovesAlongThem() {
        LocationHistory history = open();
        // Waiting on `records` rather than on a view covers the asynchronous load. Every assertion
        // below reads state filled in by that load.
        Backend.await("the day's locations", () -> history.records != null);
        assertEquals("Kid", text(history, R.id.device_name));
        // The date header shows today, formatted as a weekday, day, month name and year.
        assertEquals(CommonUtils.formatWithPattern(System.currentTimeMillis(), "EEEE, dd MMMM yyyy"),
                text(history, R.id.current_date));
        // Oldest first: the slider runs from the first location of the day to the last.
        assertEquals(CommonUtils.formatTime(app, times[0]), text(history, R.id.from_time));
        assertEquals(CommonUtils.formatTime(app, times[3]), text(history, R.id.to_time));
        SeekBar slider = history.findViewById(R.id.slider);
        // Four locations give a maximum of 3, so progress 0 to 3 indexes the four records
        // directly.
        assertEquals(3, slider.getMax());
        assertEquals(View.INVISIBLE, history.findViewById(R.id.no_location_found).getVisibility());
        Map<String, Marker> markers = markers(history);
        assertEquals(4, markers.size());
        for (int i = 0; i < 4; i++) {
            // Expected latitudes are 40.1, 40.2, 40.3 and 40.4 for indices 0 to 3. The 1e-4
            // tolerance absorbs floating-point error such as 40.1 + 3 * 0.1 not being exactly
            // 40.4.
            assertEquals(40.1 + i * 0.1, markers.get(String.valueOf(i)).getPosition().latitude, 1e-4);
        }

        // Each step of the slider selects the next location and shows its time.
        for (int step : new int[]{1, 2, 3}) {
            // Setting the progress runs the screen's listener synchronously, which is why the
            // slider label and the selected record can be checked on the next lines without
            // waiting.
            slider.setProgress(step);
            assertEquals(CommonUtils.formatTime(app, times[step]), text(history, R.id.slider_time));
            assertEquals(times[step], history.selectedRecord.getTimestamp());
        }
        // After step 3 the selection is the newest event, the one reported as "sos", so SOS events
        // appear among the history's points.
        assertEquals("sos", history.selectedRecord.getType());
    }

    @Test
    public void aNewIntentForAnotherWatchShowsThatWatchsDay() throws Exception {
        LocationHistory history = open();
        Backend.await("the day's locations", () -> history.records != null);
        // A second watch, added to the account, has reported nothing today.
        TrackerInfo added = WebServiceJson.registerWatch(app, String.format("%012X", System.nanoTime() & 0xFFFFFFFFFFFFL),
                ServiceUrls.buildAddWearableUrl(app), new JSONObject().put("name", "Ann").put("phone", "5550003333"));
        // `registerWatch` above uses a random 12-hex-digit address, built from the low 48 bits of
        // `nanoTime`, so each run adds a watch that is new to the server.
        assertEquals(200, added.getCode());
        TrackerEventData other = new TrackerEventData();
        other.setId(added.getId());
        other.setParentId(account.supervisorId);
        other.setName("Ann");
        // The "user" extra carries the other watch's id, its parent's id and its name;
        // `onNewIntent` is called directly on the open screen instead of starting a new one.
        history.onNewIntent(new Intent(app, LocationHistory.class).putExtra("user", other));

        // `records` is already non-null from the first watch, so the wait is on the empty-state
        // view instead.
        Backend.await("the other watch's day", () -> history.findViewById(R.id.no_location_found).getVisibility() == View.VISIBLE);
        assertEquals("Ann", text(history, R.id.device_name));
        assertEquals(0, history.records.size());
    }

    @Test
    public void aDayWithoutLocationsShowsNoLocationFound() {
        LocationHistory history = open();
        Backend.await("the day's locations", () -> history.records != null);
        // The user picks yesterday in the date picker.
        history.findViewById(R.id.current_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // `Calendar` months are zero-based, as are `DatePicker` months, so the month passes
        // through unchanged.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming the picker reloads asynchronously for the chosen day, and the reported events
        // are all from today.
        Backend.await("empty day", () -> history.findViewById(R.id.no_location_found).getVisibility() == View.VISIBLE);
        assertEquals(0, history.records.size());
        assertEquals(CommonUtils.formatWithPattern(yesterday.getTimeInMillis(), "EEEE, dd MMMM yyyy"),
                text(history, R.id.current_date));
        // On an empty day the slider and its time labels are hidden as `INVISIBLE`, not `GONE`.
        assertEquals(View.INVISIBLE, history.findViewById(R.id.slider).getVisibility());
        assertEquals(View.INVISIBLE, history.findViewById(R.id.from_time).getVisibility());
    }
}
