/*
 * Tests the timeline view of the tracker home and provides helpers that `LocationHistoryTest`
 * reuses. `signIn` creates an account with the AMap map chosen, `event` builds one watch event as
 * JSON, and `report` pushes a batch of them through the backend's test endpoint. `openTimeline`
 * switches the home to the timeline, and `rows` and `names` lay the `RecyclerView` out on a
 * 1080x1920 area so its visible rows exist and can be read. Because loading is asynchronous, each
 * test waits on the adapter's item count and then compares row texts, which are newest first.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.connection.ServiceUrls;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.agents.geofence.GeofenceMsgHandler;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.FreshProcess;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
import com.welrerio.bwcompanion.tracker.ui.TrackerViewActivity;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.warecommgr.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimelineFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WatchAccount account;

    /** A parent signed in with one watch, as the login screen leaves it (with its app token). */
    @Before
    public void signIn() throws Exception {
        FreshProcess.start(app);
        account = signIn(app);
    }

    static WatchAccount signIn(Application app) throws Exception {
        // The map the user picks in the settings: AMap 2D draws without Google Play services.
        AppPreferences.setDefaultMapView(app, "amap");
        // Static so other tests can share it. The map preference is set before the account exists,
        // so every screen opened afterwards draws with AMap 2D.
        return WatchAccount.create(app);
    }

    /** The watch's events as the server gets them from the watch (stub admin call). */
    static void report(String watchId, JSONObject... events) throws Exception {
        // All events go in one request as an array under "events", tagged with the watch id they
        // belong to.
        Backend.post("/test/events", new JSONObject().put("watchId", watchId).put("events", new JSONArray(Arrays.asList(events))));
    }

    /**
     * Time is in epoch milliseconds. Callers add a "battery" field inside "location" or a
     * "safezoneId" at the top level when a test needs them.
     */
    static JSONObject event(String type, long time, double lat, double lng) throws Exception {
        return new JSONObject().put("type", type).put("time", time)
                .put("location", new JSONObject().put("lat", lat).put("lng", lng));
    }

    /** The tracker home, as the app opens it, switched to the timeline with the toolbar button. */
    static TrackerViewActivity openTimeline(Application app) {
        TrackerViewActivity home = Robolectric.buildActivity(TrackerViewActivity.class,
                new Intent(app, TrackerViewActivity.class)).setup().get();
        home.findViewById(R.id.action_map_timeline).performClick();
        // The list view exists only once the timeline is shown, so callers can look it up as soon
        // as this returns.
        Backend.await("timeline", () -> home.findViewById(R.id.tlListView) != null);
        return home;
    }

    /** The texts of the rows on screen, top to bottom (event message or day header). */
    static List<String> rows(RecyclerView list) {
        // Measures and lays out first so the `RecyclerView` binds child views. Only the rows that
        // fit on screen are returned, not every item in the adapter.
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.evMessage);
            // Day header rows have no `evMessage` view, so their `evDateGroup` text is read
            // instead. A row with neither would throw a `NullPointerException` here.
            if (text == null) text = list.getChildAt(i).findViewById(R.id.evDateGroup);
            out.add(text.getText().toString());
        }
        return out;
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Opens the timeline, waits for its rows, and closes the screen again. */
    private void showTimelineOnce(int rows) {
        // Uses the controller so the screen can be torn down afterwards. The next open then starts
        // with what this one stored, and tests use that to check stored and new events together.
        ActivityController<TrackerViewActivity> first = Robolectric.buildActivity(TrackerViewActivity.class,
                new Intent(app, TrackerViewActivity.class)).setup();
        first.get().findViewById(R.id.action_map_timeline).performClick();
        Backend.await("timeline", () -> first.get().findViewById(R.id.tlListView) != null);
        RecyclerView firstList = first.get().findViewById(R.id.tlListView);
        // The count includes day header rows, so callers pass 3 for one day's header plus two
        // events.
        Backend.await("events", () -> count(firstList) == rows);
        first.pause().stop().destroy();
    }

    private static int count(RecyclerView list) {
        // Before the first load there is no adapter, which counts as zero rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void showsTheWatchsEventsFromTheServerNewestFirst() throws Exception {
        // A safe zone of the watch, saved as the zone editor saves it, and synced by the next login.
        JSONObject zone = new JSONObject().put("lat", 40.5).put("lng", -74.5).put("radius", 100)
                .put("type", "School").put("title", "Lincoln Elementary").put("address", "");
        // Saves the zone under "desired.safezone" on the safe zones URL and keeps the server's
        // `_id`. The `safezone_entry` event below refers to that id, so the row can name the zone.
        String zoneId = WebServiceJson.saveJsonResult(app, ServiceUrls.buildSafeZonesUrl(app, account.deviceId),
                new JSONObject().put("desired", new JSONObject().put("safezone", zone)), false).getData().getString("_id");
        // Logging in again syncs the new zone into the app; without this the entry row could not
        // show the zone's title.
        account.login(app);

        long now = System.currentTimeMillis();
        JSONObject battery = event("battery_alert", now - 10000, 40.2, -74.2);
        // A battery of 4 is expected to show the critical-battery message with 4. Events without a
        // battery field are expected elsewhere to show the low-battery message with 100.
        battery.getJSONObject("location").put("battery", 4);
        report(account.watchId, event("sos", now - 40000, 40.1, -74.1), battery,
                event("location", now - 30000, 40.3, -74.3),
                event("safezone_entry", now - 20000, 40.5, -74.5).put("safezoneId", zoneId));

        RecyclerView list = openTimeline(app).findViewById(R.id.tlListView);
        Backend.await("events", () -> count(list) == 4);
        // Newest first: battery at -10 s, zone entry at -20 s, location at -30 s, SOS at -40 s.
        // Today's events are expected without a day header row.
        assertEquals(Arrays.asList(
                app.getString(R.string.timeline_battery_critical, 4),
                app.getString(R.string.timeline_safezone_entry, "Lincoln Elementary"),
                app.getString(R.string.timeline_location_message, "40.3, -74.3"),
                app.getString(R.string.timeline_sos)), rows(list));
    }

    @Test
    public void scrollingToTheEndLoadsTheOlderEvents() throws Exception {
        // 103 events, one a second: the first page holds the newest 100.
        long now = System.currentTimeMillis();
        // Event i is (i + 1) s old, so index 0 is the newest and index 102, at 103 s, is the
        // oldest.
        JSONObject[] events = new JSONObject[103];
        for (int i = 0; i < events.length; i++) {
            events[i] = event("sos", now - (i + 1) * 1000L, 40, -74);
        }
        // The oldest event is replaced by a location at distinct coordinates so the end of the
        // list can be recognised by its text.
        events[102] = event("location", now - 103000L, 41.5, -73.5);
        report(account.watchId, events);

        TrackerViewActivity home = openTimeline(app);
        RecyclerView list = home.findViewById(R.id.tlListView);
        // The server's first page holds 100 events, so the 3 oldest stay unloaded until the user
        // scrolls.
        Backend.await("first page", () -> count(list) == 100);
        // The user scrolls down to the end and the list keeps going.
        flingToTheEnd(list);
        // Reaching the end of the list fetches the next page, which holds the remaining 3 events.
        Backend.await("older events", () -> count(list) == 103);

        // Further down, the oldest event ends the list: there is nothing older, and the user is told so.
        flingToTheEnd(list);
        // After the second fling the oldest row, the location at 41.5, -73.5, is the last one laid
        // out.
        List<String> shown = rows(list);
        assertEquals(app.getString(R.string.timeline_location_message, "41.5, -73.5"), shown.get(shown.size() - 1));
        String noOlder = app.getString(R.string.timeline_no_old_events);
        // A further end-of-list request finds nothing older, and the count then stays at 103.
        Backend.await("no older events", () -> noOlder.equals(snackbar(home)));
        assertEquals(103, count(list));
    }

    private static void flingToTheEnd(RecyclerView list) {
        // Lays the list out first so there are child views to scroll past.
        rows(list);
        // A scroll far past the content, followed by a fling, brings the end of the list into
        // view.
        list.scrollBy(0, 100000);
        list.fling(0, 10000);
    }

    private static String snackbar(TrackerViewActivity home) {
        TextView text = home.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null while no snackbar is shown, which keeps the await polling until one appears.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void reopeningTheTimelineShowsTheStoredEventsAndAddsTheServersNewOnes() throws Exception {
        long now = System.currentTimeMillis();
        report(account.watchId, event("sos", now - 50000, 40.1, -74.1), event("location", now - 40000, 40.2, -74.2));
        // Lets the first screen store the two events before the watch reports again.
        showTimelineOnce(2);

        // While the app was away the watch reported again; the timeline shows what it stored and
        // then the new event on top.
        report(account.watchId, event("battery_alert", now - 30000, 40.3, -74.3));
        RecyclerView list = openTimeline(app).findViewById(R.id.tlListView);
        Backend.await("stored and new events", () -> count(list) == 3);
        // Expected rows are 3: the new battery event on top (no battery field, so 100), then the
        // two stored events, with no header row for today.
        assertEquals(Arrays.asList(app.getString(R.string.timeline_battery_low, 100),
                app.getString(R.string.timeline_location_message, "40.2, -74.2"),
                app.getString(R.string.timeline_sos)), rows(list));
    }

    @Test
    public void aNewEventOnTheDayTheTimelineStartsWithKeepsThatDaysSingleHeader() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        // Noon yesterday keeps all three events, 30 to 50 s before noon, on the same past day
        // whatever time the test runs, so exactly one header row is expected.
        day.set(Calendar.HOUR_OF_DAY, 12);
        long noon = day.getTimeInMillis();
        report(account.watchId, event("sos", noon - 50000, 40.1, -74.1), event("location", noon - 40000, 40.2, -74.2));
        // The day's header and its two events.
        showTimelineOnce(3);

        report(account.watchId, event("battery_alert", noon - 30000, 40.3, -74.3));
        RecyclerView list = openTimeline(app).findViewById(R.id.tlListView);
        Backend.await("stored and new events", () -> count(list) == 4);
        // The header uses the "dd MMMM yyyy" pattern and must stay a single row even after the new
        // event is added on that day.
        assertEquals(Arrays.asList(CommonUtils.formatWithPattern(noon, "dd MMMM yyyy"),
                app.getString(R.string.timeline_battery_low, 100),
                app.getString(R.string.timeline_location_message, "40.2, -74.2"),
                app.getString(R.string.timeline_sos)), rows(list));
    }

    @Test
    public void aNewEventThatArrivesShowsOnTopAndIsAnnouncedWhenScrolledDown() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject[] events = new JSONObject[30];
        for (int i = 0; i < events.length; i++) {
            // Thirty locations one minute apart give a list longer than the screen, so the top row
            // can scroll out of view.
            events[i] = event("location", now - (i + 1) * 60000L, 40.3, -74.3);
        }
        report(account.watchId, events);
        TrackerViewActivity home = openTimeline(app);
        RecyclerView list = home.findViewById(R.id.tlListView);
        Backend.await("events", () -> count(list) == 30);
        // The user has scrolled down the list.
        rows(list);
        // Laying out before and after scrolling moves the visible window to row 25, so a new row
        // on top is off screen.
        list.scrollToPosition(25);
        rows(list);

        // An SOS on the group's events topic, handed to the geofence agent on its own thread as the
        // agent manager hands it a cloud message.
        JSONObject sos = new JSONObject().put("type", "sosv2").put("data", new JSONObject()
                .put("wi", account.watchId).put("gi", account.groupId).put("ts", System.currentTimeMillis())
                .put("loc", new JSONObject().put("lt", 40.4).put("ln", -74.4).put("ba", 80)));
        Bundle data = new Bundle();
        // The URI is the group's SOS events topic passed through `AppUtils.prefixed`, and the data
        // is the payload as UTF-8 JSON bytes, as the agent receives a cloud message.
        data.putString("com.welrerio.warecommgr.agent.EXTRAS_URI", AppUtils.prefixed("/group/#/events/sos"));
        data.putByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA", sos.toString().getBytes("UTF-8"));
        HandlerThread thread = new HandlerThread("geofence_agent");
        thread.start();
        // The handler runs on its own looper thread, so the event reaches the timeline the way it
        // would from the agent; the test then polls for the row.
        GeofenceMsgHandler agent = new GeofenceMsgHandler(thread.getLooper(), app, null, false);
        agent.sendMessage(Message.obtain(agent, 1004, data));

        Backend.await("new event", () -> count(list) == 31);
        // The thread is stopped only after the new row has arrived, so the handler has finished
        // delivering it.
        thread.quit();
        TextView banner = home.findViewById(R.id.tlNewEvents);
        rows(list);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner shows because the user is scrolled down, and it counts one new event.
        assertEquals(app.getString(R.string.timeline_new_events, 1), banner.getText().toString());
        // The banner takes the user up to it.
        banner.performClick();
        // Tapping the banner hides it with `GONE` and scrolls back to the top, where the SOS is
        // now the first row.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(app.getString(R.string.timeline_sos), rows(list).get(0));
    }

    @Test
    public void refreshingTheTimelineFetchesTheWatchsLatestLocation() throws Exception {
        report(account.watchId, event("location", System.currentTimeMillis() - 60000, 40.3, -74.3));
        TrackerViewActivity home = openTimeline(app);
        Backend.await("events", () -> count(home.findViewById(R.id.tlListView)) == 1);

        // The watch has moved since; the user taps refresh.
        long then = System.currentTimeMillis() - 5000;
        // The newest report is 5 s old, at 40.7, -74.0 with battery 55, so it can be told apart
        // from the minute-old location.
        JSONObject latest = event("location", then, 40.7, -74.0);
        latest.getJSONObject("location").put("battery", 55);
        report(account.watchId, latest);
        home.findViewById(R.id.action_refresh).performClick();
        // The refresh button is hidden while the fetch runs and shows again when it ends, so its
        // visibility marks the end of the refresh.
        assertEquals(View.GONE, home.findViewById(R.id.action_refresh).getVisibility());
        Backend.await("refreshed", () -> home.findViewById(R.id.action_refresh).getVisibility() == View.VISIBLE);
        // The refresh stores the watch's latest location in `AppPreferences` under its watch id,
        // with its timestamp and battery level.
        HistoryEvent last = AppPreferences.getLastLocation(app, account.watchId);
        assertEquals(then, last.getTimestamp());
        assertEquals(40.7, last.getLocation().getLatitude(), 1e-9);
        assertEquals(55, last.getLocation().getBatteryLevel());
    }

    @Test
    public void inGroupViewEveryWatchShowsAndSelectingOneNarrowsToIt() throws Exception {
        // A second watch in the family, added and grouped as the add-watch screens do.
        String mac = String.format("%012X", System.nanoTime() & 0xFFFFFFFFFFFFL);
        // The second watch gets a random 12-hex-digit address from the low 48 bits of `nanoTime`,
        // so every run registers a fresh device.
        String second = WebServiceJson.registerWatch(app, mac, ServiceUrls.buildAddWearableUrl(app),
                new JSONObject().put("name", "Sam").put("phone", "5550003333")).getId();
        // Posting the new watch's id to the group's users URL puts it in the family, and the login
        // that follows loads the group view with both watches.
        WebServiceJson.postMessage(app, ServiceUrls.buildGroupUserUrl(app, account.groupId), new JSONObject().put("_id", second));
        account.login(app);
        long now = System.currentTimeMillis();
        report(account.watchId, event("sos", now - 30000, 40.1, -74.1), event("location", now - 10000, 40.2, -74.2));
        report(second, event("location", now - 20000, 41.1, -73.1));

        TrackerViewActivity home = openTimeline(app);
        RecyclerView list = home.findViewById(R.id.tlListView);
        Backend.await("both watches' events", () -> count(list) == 3);
        // Newest first across both watches: Kid at -10 s, Sam at -20 s, Kid at -30 s. "Kid" is the
        // first watch's name, as created by `WatchAccount`.
        assertEquals(Arrays.asList("Kid", "Sam", "Kid"), names(list));

        // The user picks Sam in the watch list.
        RecyclerView watches = home.findViewById(R.id.wearable_list_view);
        layout(watches);
        for (int i = 0; i < watches.getChildCount(); i++) {
            // Watch rows are tagged with their watch id, and tapping the icon of Sam's row selects
            // that watch.
            if (second.equals(watches.getChildAt(i).getTag())) {
                watches.getChildAt(i).findViewById(R.id.wearable_icon).performClick();
            }
        }
        // Selecting a watch narrows the timeline to its events, which for Sam is one location.
        Backend.await("Sam's events", () -> count(list) == 1);
        assertEquals(Arrays.asList(app.getString(R.string.timeline_location_message, "41.1, -73.1")), rows(list));
    }

    private static List<String> names(RecyclerView list) {
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row laid out must have an `evMemberName` view; a day header row here would
            // throw a `NullPointerException`.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.evMemberName)).getText().toString());
        }
        return out;
    }

    @Test
    public void aWatchWithoutEventsShowsTheEmptyTimeline() {
        TrackerViewActivity home = openTimeline(app);
        View empty = home.findViewById(R.id.tlEmptyTimeline);
        // With no events reported, the empty-state view shows.
        Backend.await("empty state", () -> empty.getVisibility() == View.VISIBLE);
        // The list view is hidden with `GONE`, not just left empty.
        assertEquals(View.GONE, home.findViewById(R.id.tlListView).getVisibility());
    }
}
