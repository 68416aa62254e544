/*
 * End-to-end tests of the tracker home against the test backend, with two watches enrolled by
 * TwoWatches before each test and background work settled after each. locate posts a location
 * event for a watch; openHome logs in and waits until the map shows the expected number of
 * markers. markerPositions reads the AMap markers through reflection, keyed by watch id, with
 * coordinates rounded to four places. tiles and rows lay out recycler views at phone size so their
 * rows exist, and snackbars walks the window's view tree. ShadowStreetGeocoder replaces the
 * platform geocoder through @Config, so addresses come from what a test registers.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.connection.ServiceUrls;
import app.connection.WebServiceJson;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.warecommgr.AppUtils;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import com.welrerio.warecommgr.listener.UIActionListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStreetGeocoder.class)
public class TrackerViewActivityTest {
    /**
     * The application context used to log in, read strings and reach the database.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The enrolled family: the watch ids, their phones, the parent's email, and the logIn intents
     * the tests open.
     */
    private TwoWatches home;

    @Before
    public void enrolTwoWatches() throws Exception {
        // Runs before each test, so every test starts with a newly enrolled pair of watches.
        home = TwoWatches.enrol(context);
    }

    /** The watch reports a location to the server (stub admin call). */
    static void locate(String watchId, double lat, double lng, int battery, int minutesAgo) throws Exception {
        // The event time is now minus minutesAgo minutes; for example 5 gives 300000 ms before
        // now. The long literal keeps the product from overflowing int.
        Backend.post("/test/events", new JSONObject().put("watchId", watchId).put("type", "location")
                .put("time", System.currentTimeMillis() - minutesAgo * 60000L)
                .put("location", new JSONObject().put("lat", lat).put("lng", lng).put("battery", battery)));
    }

    /** Logs in, opens the tracker home the login opens, and waits for the map's markers. */
    private TrackerViewActivity openHome(int markers) {
        // With no markers expected, the plain login intent is used; otherwise both watch ids are
        // passed to the login.
        Intent opened = markers == 0 ? home.logIn(context) : home.logIn(context, home.firstId, home.secondId);
        TrackerViewActivity activity = Robolectric.buildActivity(TrackerViewActivity.class, opened).setup().get();
        // The await message reads "2 markers" and similar, and polling continues until the count
        // matches exactly.
        Backend.await(markers + " markers", () -> markerPositions(activity).size() == markers);
        return activity;
    }

    /** The markers on the tracker's AMap, by watch id: "lat,lng". */
    static Map<String, String> markerPositions(TrackerViewActivity activity) {
        Map<String, String> out = new HashMap<>();
        // Cast to AmapMapFragment, so these helpers expect the AMap provider to be the one shown.
        AmapMapFragment map = (AmapMapFragment) activity.contentFragment.getChildFragmentManager()
                .findFragmentById(R.id.tracker_view_container);
        // Before the map fragment is attached, an empty map is returned, which keeps openHome's
        // await polling instead of failing.
        if (map == null) return out;
        try {
            // The AMap instance is a private field of the fragment, read through reflection.
            Field field = AmapMapFragment.class.getDeclaredField("aMap");
            field.setAccessible(true);
            for (Marker m : ((AMap) field.get(map)).getMapScreenMarkers()) {
                // Each marker's object is its watch id. Locale.ROOT keeps the decimal point a dot,
                // so 40.7128, -74.0060 becomes "40.7128,-74.0060" on any default locale.
                out.put((String) m.getObject(), String.format(Locale.ROOT, "%.4f,%.4f",
                        m.getPosition().latitude, m.getPosition().longitude));
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test rather than reading as no markers.
            throw new AssertionError(e);
        }
        return out;
    }

    /** The watch tiles of the bottom-sheet list (the last tile is "add a watch"), by watch id. */
    static Map<String, View> tiles(TrackerViewActivity activity) {
        Map<String, View> out = new HashMap<>();
        for (View tile : rows(activity.findViewById(R.id.wearable_list_view))) {
            // Rows without a tag, such as the add-a-watch tile, are left out, so the map holds
            // only watch tiles.
            if (tile.getTag() != null) out.put((String) tile.getTag(), tile);
        }
        return out;
    }

    /** The rows a list shows, laid out on a phone-sized screen. */
    static List<View> rows(RecyclerView list) {
        // The list is measured and laid out by hand at 1080 by 1920; without a layout pass the
        // RecyclerView has no child rows to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> out = new ArrayList<>();
        // Only rows attached after layout are returned, so rows beyond the laid-out height would
        // not appear.
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /** The texts of the snackbars the screen shows. */
    static List<String> snackbars(Activity activity) {
        List<String> shown = new ArrayList<>();
        collectSnackbars(activity.getWindow().getDecorView(), shown);
        return shown;
    }

    private static void collectSnackbars(View view, List<String> shown) {
        // Material's snackbar_text id marks the text view of any snackbar shown in the window.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            shown.add(((TextView) view).getText().toString());
        }
        // Recurses through every ViewGroup, so snackbars nested at any depth are collected.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSnackbars(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    private static String text(TrackerViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void letBackgroundWorkFinish() {
        // Runs after each test so background work started there finishes before the next test.
        TwoWatches.settle();
    }

    @Test
    public void bothWatchesAreOnTheMapAndInTheListAtTheirServerLocations() throws Exception {
        // The first watch reports 80% battery from 5 minutes ago; the second reports 12%.
        locate(home.firstId, 40.7128, -74.0060, 80, 5);
        locate(home.secondId, 40.7306, -73.9352, 12, 5);

        TrackerViewActivity activity = openHome(2);

        Map<String, String> markers = markerPositions(activity);
        assertEquals("40.7128,-74.0060", markers.get(home.firstId));
        assertEquals("40.7306,-73.9352", markers.get(home.secondId));
        assertEquals(2, tiles(activity).size());
        assertTrue(tiles(activity).containsKey(home.firstId));
        assertTrue(tiles(activity).containsKey(home.secondId));
        // With no watch selected, the header shows the all_devices text.
        assertEquals(context.getString(R.string.all_devices), text(activity, R.id.groupInfo));
    }

    @Test
    public void selectingAWatchFillsTheBottomSheetWithBatteryLastUpdateAndAddress() throws Exception {
        locate(home.firstId, 40.7128, -74.0060, 80, 5);
        locate(home.secondId, 40.7306, -73.9352, 12, 5);
        // The geocoder matches on coordinates rounded to four places, so this address answers for
        // the second watch's location.
        ShadowStreetGeocoder.know(40.7306, -73.9352, "350 5th Ave, New York, NY 10118");
        TrackerViewActivity activity = openHome(2);

        tiles(activity).get(home.secondId).findViewById(R.id.wearable_icon).performClick();
        // The address is looked up in the background, so the test waits until the place name is
        // filled.
        Backend.await("address", () -> !text(activity, R.id.detail_safe_zone_name).isEmpty());

        assertEquals("Lee", text(activity, R.id.groupInfo));
        // The battery text is the level followed by "% " with a trailing space.
        assertEquals("12% ", text(activity, R.id.detail_battery_text));
        // Five minutes since the report shows as "5" followed by the minutes_ago text.
        assertEquals("5" + context.getString(R.string.minutes_ago), text(activity, R.id.detail_recent_update));
        // The single address line "350 5th Ave, New York, NY 10118" is split at its first comma:
        // the place name shows the part before it and the address shows the rest.
        assertEquals("350 5th Ave", text(activity, R.id.detail_safe_zone_name));
        assertEquals("New York, NY 10118", text(activity, R.id.detail_safe_zone_address));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.group_id).getVisibility());
        // Only the selected watch stays on the map.
        assertEquals(Collections.singleton(home.secondId), markerPositions(activity).keySet());
    }

    @Test
    public void theDrawerOpensTheWatchListAndARowOpensThatWatchsDetails() throws Exception {
        locate(home.firstId, 40.7128, -74.0060, 80, 5);
        locate(home.secondId, 40.7306, -73.9352, 12, 5);
        TrackerViewActivity activity = openHome(2);

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // performIdentifierAction triggers the wearable_list menu item as a tap in the drawer
        // would.
        drawer.getMenu().performIdentifierAction(R.id.wearable_list, 0);
        Intent listIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WearableListActivity.class.getName(), listIntent.getComponent().getClassName());
        WearableListActivity list = Robolectric.buildActivity(WearableListActivity.class, listIntent).setup().get();
        Map<String, View> rows = new HashMap<>();
        for (View row : rows(list.findViewById(R.id.wearable_list_recycler))) {
            // Rows are keyed by the shown watch name, so "Lee" picks the second watch's row.
            rows.put(((TextView) row.findViewById(R.id.wearable_item_name)).getText().toString(), row);
        }
        assertEquals(2, rows.size());
        assertEquals(home.secondPhone, ((TextView) rows.get("Lee").findViewById(R.id.wearable_item_phone)).getText().toString());

        rows.get("Lee").performClick();
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(WearableDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        WearableDetailActivity detail = Robolectric.buildActivity(WearableDetailActivity.class, detailIntent).setup().get();
        assertEquals("Lee", ((TextView) detail.findViewById(R.id.wearable_detail_name)).getText().toString());
        assertEquals(home.secondPhone, ((TextView) detail.findViewById(R.id.wearable_detail_phone)).getText().toString());
    }

    @Test
    public void refreshSendsTheLocationRequestAndShowsTheLocationsThatComeBack() throws Exception {
        locate(home.firstId, 40.7128, -74.0060, 80, 5);
        locate(home.secondId, 40.7306, -73.9352, 12, 5);
        TrackerViewActivity activity = openHome(2);
        List<String> requested = new ArrayList<>();
        // The listener records the mqtt_topic of each location request the refresh sends.
        UIActionListener commService = (action, result, params) -> requested.add(params.getString("mqtt_topic"));
        CallbackRegistry.registerUIListener(commService, new String[] {"action_location_request"});
        try {
            // The watches answer the request with where they are now.
            locate(home.firstId, 40.6892, -74.0445, 70, 0);
            locate(home.secondId, 40.7580, -73.9855, 11, 0);
            activity.findViewById(R.id.action_refresh).performClick();
            // The progress bar shows immediately after the tap.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.action_progress_bar).getVisibility());

            // Waits until both markers have moved to the newly posted coordinates.
            Backend.await("new locations", () -> "40.6892,-74.0445".equals(markerPositions(activity).get(home.firstId))
                    && "40.7580,-73.9855".equals(markerPositions(activity).get(home.secondId)));
            // One request goes to each watch, on the topic "/user/<id>/loc/request_location"
            // passed through AppUtils.prefixed.
            assertTrue(requested.contains(AppUtils.prefixed("/user/" + home.firstId + "/loc/request_location")));
            assertTrue(requested.contains(AppUtils.prefixed("/user/" + home.secondId + "/loc/request_location")));
            // Once the new locations arrive, the progress bar is hidden again.
            assertEquals(View.GONE, activity.findViewById(R.id.action_progress_bar).getVisibility());
        } finally {
            // The registry holds listeners statically, so the listener is removed even when an
            // assertion fails.
            CallbackRegistry.unregisterUIListener(commService);
        }
    }

    @Test
    public void forgettingAWatchOnItsAboutScreenRemovesItFromTheServerAndTheTracker() throws Exception {
        locate(home.firstId, 40.7128, -74.0060, 80, 5);
        locate(home.secondId, 40.7306, -73.9352, 12, 5);
        // The tracker is kept as a controller so it can be stopped and later restarted around the
        // forget flow.
        ActivityController<TrackerViewActivity> tracker =
                Robolectric.buildActivity(TrackerViewActivity.class, home.logIn(context, home.firstId, home.secondId)).setup();
        Backend.await("2 markers", () -> markerPositions(tracker.get()).size() == 2);
        // Pausing and stopping the tracker puts it behind the detail and about screens, as in real
        // use.
        tracker.pause().stop();

        // The detail screen takes the watch id in the "_id" extra.
        Intent detailIntent = new Intent(context, WearableDetailActivity.class).putExtra("_id", home.firstId);
        ActivityController<WearableDetailActivity> detail = Robolectric.buildActivity(WearableDetailActivity.class, detailIntent).setup();
        detail.get().findViewById(R.id.wearable_detail_about).performClick();
        // The about screen is started for a result, which the detail screen later receives.
        ShadowActivity.IntentForResult aboutIntent = shadowOf(detail.get()).getNextStartedActivityForResult();
        AboutWatchActivity about = Robolectric.buildActivity(AboutWatchActivity.class, aboutIntent.intent).setup().get();
        assertEquals(home.firstPhone, ((TextView) about.findViewById(R.id.phone_number)).getText().toString());
        assertEquals(home.email, ((TextView) about.findViewById(R.id.owner_email)).getText().toString());
        about.findViewById(R.id.forget_watch).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Forgetting goes to the server in the background; the about screen finishes when it is
        // done.
        Backend.await("watch forgotten", about::isFinishing);

        // The server no longer knows the watch and answers 404 for it.
        assertEquals(404, WebServiceJson.fetchMember(context, null, home.firstId).getStatusCode());
        // The about screen returns result code 5. Handing that code to the detail screen makes it
        // finish as well.
        assertEquals(5, shadowOf(about).getResultCode());
        shadowOf(detail.get()).receiveResult(aboutIntent.intent, 5, null);
        assertTrue(detail.get().isFinishing());

        // Restarting and resuming the tracker redraws its markers, which the wait below relies on.
        tracker.restart().resume();
        // The markers are redrawn as the view resumes: wait for the redrawn set.
        Backend.await("only the other watch's marker",
                () -> markerPositions(tracker.get()).keySet().equals(Collections.singleton(home.secondId)));
        assertEquals(Collections.singleton(home.secondId), tiles(tracker.get()).keySet());
    }

    /** The drawable shown at the end of the battery text. */
    private static int batteryIcon(TrackerViewActivity activity) {
        // Index 2 of getCompoundDrawables is the right-hand drawable of the battery text.
        Drawable icon = ((TextView) activity.findViewById(R.id.detail_battery_text))
                .getCompoundDrawables()[2];
        // Returns 0 when no drawable is set; otherwise the resource id the drawable was created
        // from.
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void aSingleViewOfAWatchThatIsGoneOpensTheGroupView() throws Exception {
        // The singleView action names a watch id that no enrolled watch has.
        Intent opened = home.logIn(context).setAction("singleView").putExtra("wearableId", "gone");
        TrackerViewActivity activity = Robolectric.buildActivity(TrackerViewActivity.class, opened).setup().get();

        // A single view for an unknown watch falls back to the group view with the all_devices
        // header.
        assertEquals(context.getString(R.string.all_devices), text(activity, R.id.groupInfo));
    }

    @Test
    public void theBatteryIconFollowsTheLevelAndTheChargingState() throws Exception {
        locate(home.firstId, 40.7128, -74.0060, 80, 5);
        // The second watch's event adds a chargingState set to BatteryManager's charging status.
        Backend.post("/test/events", new JSONObject().put("watchId", home.secondId).put("type", "location")
                .put("time", System.currentTimeMillis() - 300000L).put("location", new JSONObject()
                        .put("lat", 40.7306).put("lng", -73.9352).put("battery", 10)
                        .put("chargingState", BatteryManager.BATTERY_STATUS_CHARGING)));
        TrackerViewActivity activity = openHome(2);

        tiles(activity).get(home.firstId).findViewById(R.id.wearable_icon).performClick();
        assertEquals("80% ", text(activity, R.id.detail_battery_text));
        // At 80% and not charging, the icon is ic_full_battery.
        assertEquals(R.drawable.ic_full_battery, batteryIcon(activity));
        tiles(activity).get(home.secondId).findViewById(R.id.wearable_icon).performClick();
        assertEquals("10% ", text(activity, R.id.detail_battery_text));
        // At 10% while charging, the icon is the charging one rather than a level icon.
        assertEquals(R.drawable.ic_ugs_battery_charging, batteryIcon(activity));
    }

    @Test
    public void aRefreshThatGetsNoLocationBackEndsWithTheFetchErrorAfterThirtySeconds() throws Exception {
        // No locations have been posted, so the home opens with zero markers.
        TrackerViewActivity activity = openHome(0);
        activity.findViewById(R.id.action_refresh).performClick();
        Backend.await("both watches asked", () -> true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_progress_bar).getVisibility());

        // Advancing the main looper by 31 seconds passes the 30-second wait for locations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.GONE, activity.findViewById(R.id.action_progress_bar).getVisibility());
        // With no location returned, the progress bar is hidden, the fetch-error snackbar appears,
        // and the map stays empty.
        assertTrue(snackbars(activity).contains(activity.getString(R.string.location_fetch_error)));
        assertEquals(0, markerPositions(activity).size());
    }

    @Test
    public void forgettingAWatchTheServerNoLongerKnowsStillRemovesItHere() throws Exception {
        ActivityController<TrackerViewActivity> tracker =
                Robolectric.buildActivity(TrackerViewActivity.class, home.logIn(context)).setup();
        tracker.pause().stop();
        // Another phone of the family already removed the watch on the server.
        assertEquals(200, WebServiceJson.deleteResource(context,
                ServiceUrls.buildUserDetailsUrl(context, home.firstId)).getCode());

        // The detail screen still opens for the watch from the local database, even though the
        // server has already deleted it.
        Intent detailIntent = new Intent(context, WearableDetailActivity.class).putExtra("_id", home.firstId);
        WearableDetailActivity detail = Robolectric.buildActivity(WearableDetailActivity.class, detailIntent).setup().get();
        detail.findViewById(R.id.wearable_detail_about).performClick();
        AboutWatchActivity about = Robolectric.buildActivity(AboutWatchActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        about.findViewById(R.id.forget_watch).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Forgetting completes and the about screen finishes even though the server has no such
        // watch.
        Backend.await("watch forgotten", about::isFinishing);

        assertEquals(5, shadowOf(about).getResultCode());
        // The local row is gone; getMember returns an object whose id is null.
        assertNull(UgsDBHelper.getMember(context, home.firstId).getId());
        tracker.restart().resume();
        // Here the tiles already exclude the forgotten watch right after resume, with no wait.
        assertEquals(Collections.singleton(home.secondId), tiles(tracker.get()).keySet());
    }
}
