package com.welrerio.bwcompanion.tracker.safezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.db.UgsDBProvider;
import com.welrerio.bwcompanion.tracker.testing.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SafeZoneListActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String deviceId, wearableId;

    /** A supervisor registered on the stub server, logged in and with one watch added, through the app's calls. */
    @Before
    public void signInWithAWatch() throws Exception {
        Backend.pointAt(context);
        String email = "zones" + System.nanoTime() + "@example.com";
        Backend.post("/ugs/api/users/tokens", new JSONObject().put("email", email).put("type", "registration"));
        Backend.post("/ugs/api/users/register", new JSONObject().put("email", email).put("name", "Pat")
                .put("phone", "5550100").put("password", "secret123")
                .put("token", new JSONObject().put("value", Backend.emailCode(email))));
        TrackerInfo login = WebServiceJson.registerUser(context, ServiceUrls.buildLoginUrl(context),
                new JSONObject().put("email", email).put("password", "secret123").put("type", "supervisor"));
        assertEquals(200, login.getStatusCode());
        String mac = String.format("%012X", System.nanoTime() & 0xFFFFFFFFFFFFL);
        TrackerInfo watch = WebServiceJson.registerWatch(context, mac, ServiceUrls.buildAddWearableUrl(context),
                new JSONObject().put("name", "Kim").put("phone", "5550101"));
        assertEquals(200, watch.getCode());
        context.getContentResolver().insert(UgsDBProvider.MEMBER_CONTENT_URI,
                UgsDBHelper.toMemberValues(context, watch.getData(), null, null));
        wearableId = watch.getTopic();
        deviceId = watch.getData().getString("deviceId");
    }

    /** What the watch's details screen passes. */
    private ActivityController<SafeZoneListActivity> openList() {
        Intent intent = new Intent(context, SafeZoneListActivity.class)
                .putExtra("deviceId", deviceId)
                .putExtra("wearableId", wearableId)
                .putExtra("safezone_count", UgsDBHelper.getSafeZones(context, deviceId).size());
        ActivityController<SafeZoneListActivity> list = Robolectric.buildActivity(SafeZoneListActivity.class, intent).setup();
        Backend.await("zones loaded", () -> !list.get().isFinishing());
        return list;
    }

    /** The safe zones the server holds for the watch, as the app fetches a member. */
    private JSONArray serverZones() throws Exception {
        TrackerInfo member = WebServiceJson.fetchMember(context, null, wearableId);
        return member.getData().getJSONObject("settings").getJSONObject("desired").getJSONArray("safezones");
    }

    @Test
    public void aZoneCreatedWithNameAddressAndRadiusIsStoredOnTheServerAndListed() throws Exception {
        ActivityController<SafeZoneListActivity> list = openList();
        list.get().findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(CreateSafeZoneActivity.class.getName(), editor.intent.getComponent().getClassName());

        CreateSafeZoneActivity create = Robolectric.buildActivity(CreateSafeZoneActivity.class, editor.intent).setup().get();
        ((EditText) create.findViewById(R.id.create_safe_zone_title)).setText("School");
        create.findViewById(R.id.address_view).performClick();
        Intent picker = shadowOf(create).getNextStartedActivityForResult().intent;
        pickPlace(create, picker, "40.7128, -74.006");
        create.findViewById(R.id.create_radius_plus).performClick();
        shadowOf(create).clickMenuItem(R.id.action);
        Backend.await("zone saved", create::isFinishing);
        ShadowActivity shadowCreate = shadowOf(create);
        assertEquals(Activity.RESULT_OK, shadowCreate.getResultCode());
        shadowOf(list.get()).receiveResult(editor.intent, shadowCreate.getResultCode(), shadowCreate.getResultIntent());

        JSONArray zones = serverZones();
        assertEquals(1, zones.length());
        System.out.println("ZONES " + zones);
        ListView rows = list.get().findViewById(R.id.safe_zone_list_view);
        assertEquals(1, rows.getAdapter().getCount());
    }

    /** Enters the text in the stand-in place picker, presses OK and hands its result back. */
    private void pickPlace(Activity caller, Intent picker, String text) {
        Activity place = Robolectric.buildActivity(
                com.google.android.libraries.places.widget.AutocompleteActivity.class, picker).setup().get();
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) place.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(text);
        form.getChildAt(1).performClick();
        Backend.await("place picked", place::isFinishing);
        shadowOf(caller).receiveResult(picker, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
    }
}
