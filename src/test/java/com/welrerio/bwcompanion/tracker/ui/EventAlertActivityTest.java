package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import app.core.wearable.device.state.AppPreferences;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.agents.geofence.GeofenceMsgHandler;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventAlertActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** What the app hands to the comm service's publish path ("action_alert_tracker"). */
    private final List<Bundle> published = new ArrayList<>();
    private final UIActionListener publishPath = (action, state, data) -> published.add(data);

    @Before
    public void listenToThePublishPath() {
        CallbackRegistry.registerUIListener(publishPath, new String[] {"action_alert_tracker"});
    }

    @After
    public void stopListening() {
        CallbackRegistry.unregisterUIListener(publishPath);
    }

    private void assertPublished(int index, WatchAccount account, int alertType) throws Exception {
        Bundle sent = published.get(index);
        assertEquals(AppUtils.prefix + "/user/" + account.watchId + "/gen/alert_device", sent.getString("mqtt_topic"));
        JSONObject payload = new JSONObject(sent.getString("mqtt_json_data"));
        assertEquals("alert_device", payload.getString("type"));
        JSONObject data = payload.getJSONObject("data");
        assertEquals(account.supervisorId, data.getString("from"));
        assertEquals(account.watchId, data.getString("to"));
        assertEquals(alertType, data.getInt("alert_type"));
    }

    @Test
    public void findMyWatchFromTheTrackerViewPublishesItsStartAndStopForThatWatch() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        AppPreferences.setDefaultMapView(context, "amap");
        TrackerViewActivity home = Robolectric.buildActivity(TrackerViewActivity.class,
                new Intent(context, TrackerViewActivity.class).setAction("singleView")
                        .putExtra("wearableId", account.watchId)).setup().get();
        home.viewHandle(home.findViewById(R.id.detail_alert));
        Intent alert = shadowOf(home).getNextStartedActivity();
        assertEquals(EventAlertActivity.class.getName(), alert.getComponent().getClassName());

        EventAlertActivity screen = Robolectric.buildActivity(EventAlertActivity.class, alert).setup().get();
        assertEquals(1, published.size());
        assertPublished(0, account, 0);
        assertEquals("Kid", ((TextView) screen.findViewById(R.id.kid_name)).getText().toString());
        TextView stop = screen.findViewById(R.id.alert_action);
        assertEquals(screen.getString(R.string.geofence_alert_action_stop), stop.getText().toString());

        stop.performClick();
        assertEquals(2, published.size());
        assertPublished(1, account, 1);
        assertTrue(screen.isFinishing());
    }

    /** An alert_device message from the cloud, as the comm service hands it to the geofence agent. */
    private static void fromTheCloud(WatchAccount account, int alertType) throws Exception {
        String payload = new JSONObject().put("type", "alert_device").put("data", new JSONObject()
                .put("from", account.watchId).put("to", account.supervisorId).put("alert_type", alertType)).toString();
        Bundle data = new Bundle();
        data.putString("com.welrerio.warecommgr.agent.EXTRAS_URI", AppUtils.prefixed("/user/#/gen/alert_device"));
        data.putByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA", payload.getBytes(StandardCharsets.UTF_8));
        GeofenceMsgHandler agent = new GeofenceMsgHandler(Looper.getMainLooper(), RuntimeEnvironment.getApplication(),
                null, false);
        Message.obtain(agent, 1004, data).sendToTarget();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anAlertStartedFromTheCloudIsForTheSendingWatchAndItsStopClosesIt() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        fromTheCloud(account, 0);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.welrerio.bwcompanion.tracker.agents.geofence.StartAlert", start.getAction());
        ActivityController<EventAlertActivity> controller = Robolectric.buildActivity(EventAlertActivity.class, start).setup();
        assertEquals("Kid", ((TextView) controller.get().findViewById(R.id.kid_name)).getText().toString());
        assertPublished(0, account, 0);

        fromTheCloud(account, 1);
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.welrerio.bwcompanion.tracker.agents.geofence.StopAlert", stop.getAction());
        // The alert on screen gets the stop itself, as a new intent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName(context, EventAlertActivity.class), 0).launchMode);
        controller.newIntent(stop);
        assertTrue(controller.get().isFinishing());
        assertEquals(1, published.size());
    }
}
