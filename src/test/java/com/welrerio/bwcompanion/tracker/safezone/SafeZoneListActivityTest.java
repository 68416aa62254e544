/*
 * Drives the safe-zone list screen and its editor end to end under Robolectric, against the test
 * backend through the app's own web calls. Each test signs in a parent with one watch and may seed
 * zones on the server and in the local database. It then opens the list with the extras its caller
 * passes and clicks through views, menus and dialogs. Robolectric does not route results between
 * activities built separately, so openEditor records the list's start-for-result request in the
 * shared editor field, and save passes the editor's result back to the list by hand. For that
 * reason openEditor must run before save. Each outcome is checked in the server's settings
 * document, in the local database and in the rows the list's adapter builds.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;

import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
import com.welrerio.bwcompanion.tracker.ui.TrackerViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafeZoneListActivityTest {
    /**
     * The Robolectric application, shared by every web, preference and database call in these
     * tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by the sign-in before each test. deviceId keys the zones on the server settings URL and
     * in the local database, and wearableId names the watch for member fetches, removal and the
     * tracker intent.
     */
    private String deviceId, wearableId;
    /**
     * The list's latest start-for-result request, recorded by openEditor. save and the
     * watch-removal test use its intent to address the editor's result back to the list.
     */
    private ShadowActivity.IntentForResult editor;

    /** A parent signed in with one watch, through the app's own web calls. */
    @Before
    public void signInWithAWatch() throws Exception {
        // Creates a fresh account with one watch for every test, so no zones carry over between
        // tests.
        WatchAccount account = WatchAccount.create(context);
        // The map the user picks in the settings: AMap 2D runs without Google Play services.
        AppPreferences.setDefaultMapView(context, "amap");
        wearableId = account.watchId;
        deviceId = account.deviceId;
    }

    @Test
    public void aZoneCreatedWithNameAddressTypeAndRadiusIsStoredOnTheServerAndListed() throws Exception {
        // A new account has no zones, so the list opens empty.
        SafeZoneListActivity list = openList();
        // The banner is visible while there are no rows; the end of the test checks that it hides
        // once a zone is listed.
        assertEquals(View.VISIBLE, list.findViewById(R.id.safezone_banner_text).getVisibility());
        list.findViewById(R.id.fab).performClick();
        // The floating button asked for the editor for result; openEditor builds the editor from
        // that request.
        CreateSafeZoneActivity create = openEditor(list);
        title(create).setText("Lincoln High");
        pickPlace(create, "40.7128, -74.006");
        // The address field shows the entered text exactly as typed, and the saved zone's lat and
        // lng are checked against these same numbers below.
        assertEquals("40.7128, -74.006", text(create, R.id.address));
        create.findViewById(R.id.create_safe_zone_icon).performClick();
        // typeDialog is opened by the icon click; choosing school is later stored on the server as
        // the type "School".
        create.typeDialog.findViewById(R.id.sz_type_school).performClick();
        // Without Google Play services the location client never connects, so the new zone is not
        // seeded with the default radius and + counts from 0.
        create.findViewById(R.id.create_radius_plus).performClick();
        // One + press from 0 gives 50 m, so each press adds 50 metres.
        assertEquals("50 m", text(create, R.id.create_safe_zone_meters));
        save(create, list);

        JSONArray zones = serverZones();
        // A single save must give exactly one zone on the server.
        assertEquals(1, zones.length());
        JSONObject zone = zones.getJSONObject(0);
        assertEquals("Lincoln High", zone.getString("title"));
        assertEquals("40.7128, -74.006", zone.getString("address"));
        assertEquals("School", zone.getString("type"));
        assertEquals(50, zone.getInt("radius"));
        // 40.7128 and -74.006 match the two numbers in the entered text "40.7128, -74.006"; 1e-9
        // allows only rounding differences in the JSON doubles.
        assertEquals(40.7128, zone.getDouble("lat"), 1e-9);
        assertEquals(-74.006, zone.getDouble("lng"), 1e-9);
        assertEquals(Arrays.asList("Lincoln High"), rowTitles(list));
        assertEquals(View.GONE, list.findViewById(R.id.safezone_banner_text).getVisibility());
        // The local copy carries the id the server assigned, so the list stored the server's zone
        // after the save.
        assertEquals(zone.getString("_id"), UgsDBHelper.getSafeZones(context, deviceId).get(0).getId());
    }

    @Test
    public void editingAZonesRadiusIsSaved() throws Exception {
        // The seeded zone has radius 100, which the editor should show on opening.
        seedZones("Park");
        // The id is taken before editing, so the test can prove that the edit updates this zone
        // and does not add another.
        String id = serverZones().getJSONObject(0).getString("_id");
        SafeZoneListActivity list = openList();
        // A tap on a row (as opposed to a long press) opens the editor for that zone.
        shadowOf((ListView) list.findViewById(R.id.safe_zone_list_view)).performItemClick(0);
        CreateSafeZoneActivity edit = openEditor(list);
        assertEquals("Park", title(edit).getText().toString());
        assertEquals("100 m", text(edit, R.id.create_safe_zone_meters));
        // The default radius is the least: − does nothing there.
        edit.findViewById(R.id.create_radius_minus).performClick();
        assertEquals("100 m", text(edit, R.id.create_safe_zone_meters));
        // 100 + 50 = 150: the same 50-metre step as when creating.
        edit.findViewById(R.id.create_radius_plus).performClick();
        assertEquals("150 m", text(edit, R.id.create_safe_zone_meters));
        save(edit, list);

        JSONArray zones = serverZones();
        assertEquals(1, zones.length());
        // Same id and still one zone: the edit replaced the radius in place.
        assertEquals(id, zones.getJSONObject(0).getString("_id"));
        assertEquals(150, zones.getJSONObject(0).getInt("radius"));
        assertEquals("Park", zones.getJSONObject(0).getString("title"));
        // The local database copy also holds the new radius, not only the server.
        assertEquals(150f, UgsDBHelper.getSafeZone(context, id).getRadius(), 0f);
        assertEquals(Arrays.asList("Park"), rowTitles(list));
    }

    @Test
    public void deletingAZoneRemovesIt() throws Exception {
        // Seeded in this order, and the list keeps that order.
        seedZones("Park", "Beach");
        SafeZoneListActivity list = openList();
        assertEquals(Arrays.asList("Park", "Beach"), rowTitles(list));
        ListView rows = list.findViewById(R.id.safe_zone_list_view);
        // Back first leaves the selection, without closing the list.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
        list.onBackPressed();
        assertFalse(list.isFinishing());
        // With no selection the action bar shows the normal screen title again.
        assertEquals(context.getString(R.string.text_safezone), list.getSupportActionBar().getTitle().toString());
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        // With one row selected the title shows the count of selected rows, here "1".
        assertEquals("1", list.getSupportActionBar().getTitle().toString());
        shadowOf(list).clickMenuItem(R.id.delete_safezone);
        // Delete asks for confirmation first; the positive button starts the server delete.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete counts as answered once the latest dialog is no longer showing.
        Backend.await("zone deleted", () -> !ShadowDialog.getLatestDialog().isShowing());

        JSONArray zones = serverZones();
        assertEquals(1, zones.length());
        assertEquals("Beach", zones.getJSONObject(0).getString("title"));
        assertEquals(Arrays.asList("Beach"), rowTitles(list));
        // The local database dropped Park as well, leaving only Beach.
        assertEquals(1, UgsDBHelper.getSafeZones(context, deviceId).size());
        // After the delete the title returns to the screen name, so selection mode ended.
        assertEquals(context.getString(R.string.text_safezone), list.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aZoneWhoseDeleteTheServerRefusesStaysListed() throws Exception {
        seedZones("Park", "Beach");
        SafeZoneListActivity list = openList();
        // Park is deleted on the server first, as from the account's other phone: the list's delete gets a 404.
        String park = serverZones().getJSONObject(0).getString("_id");
        // A direct delete through the web layer; the 200 confirms Park is gone before the list
        // tries to delete it.
        assertEquals(200, WebServiceJson.deleteAndParse(context, ServiceUrls.buildSafeZoneUrl(context, deviceId, park)).getCode());
        ListView rows = list.findViewById(R.id.safe_zone_list_view);
        // Selects Park, whose delete will now get a 404.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        shadowOf(list).clickMenuItem(R.id.delete_safezone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.await("delete answered", () -> !ShadowDialog.getLatestDialog().isShowing());

        // Because the server refused the delete, both rows stay and the local database still holds
        // both zones.
        assertEquals(Arrays.asList("Park", "Beach"), rowTitles(list));
        assertEquals(2, UgsDBHelper.getSafeZones(context, deviceId).size());
    }

    @Test
    public void aZoneWithAnEmptyNameIsRefusedByTheScreen() throws Exception {
        SafeZoneListActivity list = openList();
        list.findViewById(R.id.fab).performClick();
        CreateSafeZoneActivity create = openEditor(list);
        // A place is picked but no name is given, so only the name check can block the save.
        pickPlace(create, "40.7128, -74.006");
        String refused = context.getString(R.string.enter_safe_zone_name_error);
        // The save menu item is pressed while the name field is still empty.
        shadowOf(create).clickMenuItem(R.id.action);
        assertEquals(refused, title(create).getError().toString());
        // A name clears the mark; blanks alone count as no name.
        title(create).setText("Home");
        // Typing a name clears the error at once, before any save is pressed.
        assertNull(title(create).getError());
        title(create).setText("   ");
        shadowOf(create).clickMenuItem(R.id.action);
        // Runs whatever the second press posted to the main looper before the checks below.
        ShadowLooper.idleMainLooper();
        assertEquals(refused, title(create).getError().toString());
        // The editor stays open, and the server received nothing from either press.
        assertFalse(create.isFinishing());
        assertEquals(0, serverZones().length());
    }

    @Test
    public void aSixthZoneIsRefused() throws Exception {
        // Five zones are seeded, filling the list before the floating button is pressed.
        seedZones("A", "B", "C", "D", "E");
        SafeZoneListActivity list = openList();
        assertEquals(5, rowTitles(list).size());
        list.findViewById(R.id.fab).performClick();
        // Runs the click's posted work so that any started activity or snackbar exists before the
        // checks.
        ShadowLooper.idleMainLooper();
        // No editor is started for a sixth zone.
        assertNull(shadowOf(list).getNextStartedActivity());
        // The snackbar text is read from the Material library's snackbar text view.
        assertEquals(context.getString(R.string.exceed_max_safezones_error),
                text(list, com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void aWatchRemovedFromTheAccountIsForgottenWhenAZoneIsSaved() throws Exception {
        seedZones("Park");
        SafeZoneListActivity list = openList();
        // Opening the list left the watch in the local list of watch ids.
        assertTrue(UgsDBHelper.getWatchIds(context).contains(wearableId));
        // The watch is removed on the server, as from the account's other phone.
        WebServiceJson.deleteResource(context, ServiceUrls.buildUserDetailsUrl(context, wearableId));
        // Opens the editor for Park as in the edit test.
        shadowOf((ListView) list.findViewById(R.id.safe_zone_list_view)).performItemClick(0);
        CreateSafeZoneActivity edit = openEditor(list);
        // A radius change gives the editor something to save.
        edit.findViewById(R.id.create_radius_plus).performClick();
        shadowOf(edit).clickMenuItem(R.id.action);
        // The editor finishes once the server has answered the save.
        Backend.await("save answered", edit::isFinishing);
        // The editor finishes with result code 5, not RESULT_OK.
        assertEquals(5, shadowOf(edit).getResultCode());
        // Passes the editor's result to the list by hand, addressed with the recorded request
        // intent.
        shadowOf(list).receiveResult(editor.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The list closes itself and passes the same code 5 on to its own caller.
        assertTrue(list.isFinishing());
        assertEquals(5, shadowOf(list).getResultCode());
        // After the refused save, the watch's zones and its id are gone from the local database.
        assertEquals(0, UgsDBHelper.getSafeZones(context, deviceId).size());
        assertFalse(UgsDBHelper.getWatchIds(context).contains(wearableId));
    }

    @Test
    public void aWatchRemovedFromTheAccountIsForgottenWhenAZoneIsDeleted() throws Exception {
        seedZones("Park");
        SafeZoneListActivity list = openList();
        // The watch is removed on the server after the list has loaded, so the next server call
        // finds it gone.
        WebServiceJson.deleteResource(context, ServiceUrls.buildUserDetailsUrl(context, wearableId));
        ListView rows = list.findViewById(R.id.safe_zone_list_view);
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        shadowOf(list).clickMenuItem(R.id.delete_safezone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This time the list itself finishes once the delete is answered, with no editor involved.
        Backend.await("delete answered", list::isFinishing);
        // The list finishes with the same result code 5 as the save path.
        assertEquals(5, shadowOf(list).getResultCode());
        assertEquals(0, UgsDBHelper.getSafeZones(context, deviceId).size());
        assertFalse(UgsDBHelper.getWatchIds(context).contains(wearableId));
    }

    @Test
    public void theTrackerItemShowsThisWatchOnTheTrackerView() throws Exception {
        SafeZoneListActivity list = openList();
        // The tracker menu item starts the tracker view for this watch.
        shadowOf(list).clickMenuItem(R.id.tracker);
        Intent tracker = shadowOf(list).getNextStartedActivity();
        assertEquals(TrackerViewActivity.class.getName(), tracker.getComponent().getClassName());
        // The tracker is started with the action "singleView" and the watch id in the "wearableId"
        // extra.
        assertEquals("singleView", tracker.getAction());
        assertEquals(wearableId, tracker.getStringExtra("wearableId"));
    }

    /** Started as the watch's details screen starts it. */
    private SafeZoneListActivity openList() {
        // safezone_count is read from the local database, so it matches the zones the test seeded.
        Intent intent = new Intent(context, SafeZoneListActivity.class)
                .putExtra("deviceId", deviceId)
                .putExtra("wearableId", wearableId)
                .putExtra("safezone_count", UgsDBHelper.getSafeZones(context, deviceId).size());
        // setup() runs the activity through create, start and resume.
        SafeZoneListActivity list = Robolectric.buildActivity(SafeZoneListActivity.class, intent).setup().get();
        // Loading counts as done once there is no dialog, or the latest one has been hidden.
        Backend.await("zones loaded", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return list;
    }

    /** The editor the list just asked for, started with the list's intent. */
    private CreateSafeZoneActivity openEditor(SafeZoneListActivity list) {
        // The request is kept in the editor field for later result delivery.
        editor = shadowOf(list).getNextStartedActivityForResult();
        // The list must ask for the editor with request code 1009.
        assertEquals(1009, editor.requestCode);
        assertEquals(CreateSafeZoneActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The editor is built from the list's own intent, so it gets exactly the extras the list
        // sent.
        CreateSafeZoneActivity create = Robolectric.buildActivity(CreateSafeZoneActivity.class, editor.intent).setup().get();
        // Runs the work the editor posted during setup before the test touches its views.
        ShadowLooper.idleMainLooper();
        return create;
    }

    /** Presses save and hands the editor's result back to the list. */
    private void save(CreateSafeZoneActivity create, SafeZoneListActivity list) {
        // Save must be visible before it is pressed.
        assertTrue(create.saveMenuItem.isVisible());
        shadowOf(create).clickMenuItem(R.id.action);
        // isFinishing turns true only once the editor has finished after the server's answer.
        Backend.await("zone saved", create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Robolectric does not deliver results between separately built activities, so the result
        // is passed to the list with the recorded request's intent.
        shadowOf(list).receiveResult(editor.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        // Lets the list process the result before the test reads its rows.
        ShadowLooper.idleMainLooper();
    }

    /** Enters the text in the stand-in place picker, presses OK and hands the place back. */
    private void pickPlace(CreateSafeZoneActivity create, String entered) {
        // Tapping the address view asks for a place picker for result, with request code 2.
        create.findViewById(R.id.address_view).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        // The picker activity is built from the editor's request. The first child of its content
        // view is a form: child 0 is the text field and child 1 is OK.
        Activity place = Robolectric.buildActivity(AutocompleteActivity.class, picker.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) place.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(entered);
        form.getChildAt(1).performClick();
        // The picker finishes once OK has produced its result.
        Backend.await("place picked", place::isFinishing);
        // Passes the picker's code and data back to the editor, as with the editor's own result.
        shadowOf(create).receiveResult(picker.intent, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
    }

    /** The safe zones the server holds for the watch, as the app fetches a member. */
    private JSONArray serverZones() throws Exception {
        // Fetches the watch as a member through the app's own web call, with null as the second
        // argument.
        TrackerInfo member = WebServiceJson.fetchMember(context, null, wearableId);
        // The zones sit at settings.desired.safezones in the member's data.
        return member.getData().getJSONObject("settings").getJSONObject("desired").getJSONArray("safezones");
    }

    /** Zones put on the watch the way a new watch gets the first watch's zones (AddWatchSuccessActivity). */
    private void seedZones(String... titles) throws Exception {
        JSONArray zones = new JSONArray();
        // For titles "A", "B", "C", zone i gets lat 40.70, 40.71 and 40.72, so their positions
        // differ, and addresses "0 Park Ave", "1 Park Ave" and "2 Park Ave". All share lng -74.0,
        // radius 100 and type Park.
        for (int i = 0; i < titles.length; i++) {
            zones.put(new JSONObject().put("lat", 40.70 + i / 100.0).put("lng", -74.0).put("radius", 100)
                    .put("type", "Park").put("title", titles[i]).put("address", i + " Park Ave"));
        }
        // All zones are written in one update to the device's desired settings.
        TrackerInfo saved = WebServiceJson.updateResource(context, ServiceUrls.buildDeviceSettingsUrl(context, deviceId),
                new JSONObject().put("desired", new JSONObject().put("safezones", zones)));
        // Seeding must succeed, or the test fails here instead of in the screen.
        assertEquals(200, saved.getCode());
        // The server's reply is parsed and stored locally, so the database matches the server
        // before the list opens.
        UgsDBHelper.saveDeviceConfig(context, WebServiceJson.parseShadow(context, deviceId, saved.getData()));
    }

    private static EditText title(CreateSafeZoneActivity create) {
        return create.findViewById(R.id.create_safe_zone_title);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each row is built fresh from the adapter, with no recycled view. The titles therefore follow
     * the adapter's data and order, whether or not the ListView has laid out its children.
     */
    private static List<String> rowTitles(SafeZoneListActivity list) {
        ListView rows = list.findViewById(R.id.safe_zone_list_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            titles.add(((TextView) row.findViewById(R.id.safe_zone_title)).getText().toString());
        }
        return titles;
    }
}
