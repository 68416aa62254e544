/*
 * Checks the alert screen for find-my-watch and SOS against what the app publishes and what
 * arrives from the cloud. Before each test the process state is reset, an agent HandlerThread is
 * started and a UIActionListener on "action_alert_tracker" collects every published Bundle in
 * order; after each test the listener is removed and the thread quit. fromTheCloud wraps a topic
 * and JSON in the extras the agent reads, posts it to a GeofenceMsgHandler on the agent looper and
 * drains both loopers, so activities started, notifications posted and messages published are all
 * in place before the asserts. assertPublished decodes one collected publish and checks its topic,
 * type, sender, receiver and alert type.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.TextView;

import app.connection.MessageKeys;
import app.core.wearable.device.state.AppPreferences;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.agents.geofence.GeofenceMsgHandler;
import com.welrerio.bwcompanion.tracker.testing.FreshProcess;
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
    /**
     * Action and state are ignored; only the data bundle is kept, in arrival order, so index 0 is
     * the first publish.
     */
    private final UIActionListener publishPath = (action, state, data) -> published.add(data);

    /** The comm service's agents run on their own thread. */
    private final HandlerThread agentThread = new HandlerThread("agent");

    @Before
    public void listenToThePublishPath() throws Exception {
        FreshProcess.start(RuntimeEnvironment.getApplication());
        // HandlerThread.getLooper gives no looper until the thread is started, so this must come
        // before any fromTheCloud call.
        agentThread.start();
        CallbackRegistry.registerUIListener(publishPath, new String[] {"action_alert_tracker"});
    }

    @After
    public void stopListening() {
        // The registry is called statically, so this test's listener is removed here.
        CallbackRegistry.unregisterUIListener(publishPath);
        // quitSafely lets messages already due run before the thread stops.
        agentThread.quitSafely();
    }

    /** A message from the cloud on that topic, as the comm service hands it to the app's agent. */
    private void fromTheCloud(String topic, JSONObject message) throws Exception {
        Bundle data = new Bundle();
        // The topic is passed through AppUtils.prefixed, with its "#" left as written.
        data.putString("com.welrerio.warecommgr.agent.EXTRAS_URI", AppUtils.prefixed(topic));
        data.putByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA", message.toString().getBytes(StandardCharsets.UTF_8));
        GeofenceMsgHandler agent = new GeofenceMsgHandler(agentThread.getLooper(), context, null, false);
        // Message.obtain makes the handler the target, 1004 the what and the bundle the obj;
        // sendToTarget queues it on the agent looper.
        Message.obtain(agent, 1004, data).sendToTarget();
        // The agent looper runs first, then the main looper, so work the handler posted to the
        // main thread has also run.
        shadowOf(agentThread.getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    private void assertPublished(int index, WatchAccount account, int alertType) throws Exception {
        Bundle sent = published.get(index);
        // The outgoing topic is the prefix, then /user/, the watch id and /gen/alert_device.
        assertEquals(AppUtils.prefix + "/user/" + account.watchId + "/gen/alert_device", sent.getString("mqtt_topic"));
        JSONObject payload = new JSONObject(sent.getString("mqtt_json_data"));
        assertEquals("alert_device", payload.getString("type"));
        JSONObject data = payload.getJSONObject("data");
        // Outgoing alerts go from the supervisor to the watch, the reverse of what alertDevice
        // builds for incoming ones.
        assertEquals(account.supervisorId, data.getString("from"));
        assertEquals(account.watchId, data.getString("to"));
        // In these tests 0 is the start, published when the screen opens, and 1 the stop,
        // published by its button.
        assertEquals(alertType, data.getInt("alert_type"));
    }

    @Test
    public void findMyWatchFromTheTrackerViewPublishesItsStartAndStopForThatWatch() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        AppPreferences.setDefaultMapView(context, "amap");
        // The "singleView" action with the "wearableId" extra opens the tracker view on this one
        // watch.
        TrackerViewActivity home = Robolectric.buildActivity(TrackerViewActivity.class,
                new Intent(context, TrackerViewActivity.class).setAction("singleView")
                        .putExtra("wearableId", account.watchId)).setup().get();
        // The alert button's handler is called directly with its view.
        home.viewHandle(home.findViewById(R.id.detail_alert));
        Intent alert = shadowOf(home).getNextStartedActivity();
        assertEquals(EventAlertActivity.class.getName(), alert.getComponent().getClassName());

        EventAlertActivity screen = Robolectric.buildActivity(EventAlertActivity.class, alert).setup().get();
        // Opening the alert screen alone publishes the start, before any click.
        assertEquals(1, published.size());
        assertPublished(0, account, 0);
        assertEquals("Kid", ((TextView) screen.findViewById(R.id.kid_name)).getText().toString());
        TextView stop = screen.findViewById(R.id.alert_action);
        assertEquals(screen.getString(R.string.geofence_alert_action_stop), stop.getText().toString());

        // Stop publishes a second message with alert type 1 and closes the screen.
        stop.performClick();
        assertEquals(2, published.size());
        assertPublished(1, account, 1);
        assertTrue(screen.isFinishing());
    }

    /**
     * Shaped as a watch sends it: from the watch to the supervisor.
     */
    private static JSONObject alertDevice(WatchAccount account, int alertType) throws Exception {
        return new JSONObject().put("type", "alert_device").put("data", new JSONObject()
                .put("from", account.watchId).put("to", account.supervisorId).put("alert_type", alertType));
    }

    @Test
    public void anAlertStartedFromTheCloudIsForTheSendingWatchAndItsStopClosesIt() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        fromTheCloud("/user/#/gen/alert_device", alertDevice(account, 0));
        // The agent starts the screen through the application, so the intent is read from the
        // application's shadow, not an activity's.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.welrerio.bwcompanion.tracker.agents.geofence.StartAlert", start.getAction());
        ActivityController<EventAlertActivity> controller = Robolectric.buildActivity(EventAlertActivity.class, start).setup();
        assertEquals("Kid", ((TextView) controller.get().findViewById(R.id.kid_name)).getText().toString());
        assertPublished(0, account, 0);

        fromTheCloud("/user/#/gen/alert_device", alertDevice(account, 1));
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.welrerio.bwcompanion.tracker.agents.geofence.StopAlert", stop.getAction());
        // The alert on screen gets the stop itself, as a new intent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName(context, EventAlertActivity.class), 0).launchMode);
        controller.newIntent(stop);
        // The stop from the cloud closes the screen, and the count staying at 1 shows it is not
        // published back.
        assertTrue(controller.get().isFinishing());
        assertEquals(1, published.size());
    }

    @Test
    public void anSosEventOfAWatchOpensTheFullScreenAlertWhichLeadsToItsPlaceOnTheMap() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        fromTheCloud("/group/#/events/sos", new JSONObject().put("type", "sosv2").put("data", new JSONObject()
                .put("wi", account.watchId).put("gi", account.groupId).put("ts", System.currentTimeMillis())
                .put("loc", new JSONObject().put("lt", 40.7128).put("ln", -74.006).put("ba", 64))));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The SOS notification is read under id 17; its full-screen intent's saved intent is what
        // the system would open.
        Notification sos = shadowOf(manager).getNotification(17);
        Intent fullScreen = shadowOf(sos.fullScreenIntent).getSavedIntent();
        assertEquals(EventAlertActivity.class.getName(), fullScreen.getComponent().getClassName());

        ActivityController<EventAlertActivity> controller = Robolectric.buildActivity(EventAlertActivity.class, fullScreen).setup();
        EventAlertActivity alert = controller.get();
        assertEquals("Kid", ((TextView) alert.findViewById(R.id.kid_name)).getText().toString());
        TextView locate = alert.findViewById(R.id.alert_action);
        assertEquals(alert.getString(R.string.geofence_alert_action_locate), locate.getText().toString());

        // A find-my-watch stop doesn't close an SOS alert.
        controller.newIntent(new Intent("com.welrerio.bwcompanion.tracker.agents.geofence.StopAlert"));
        assertFalse(alert.isFinishing());

        // Locate opens the tracker view with the ShowAlert action, the watch id and the latitude
        // from "loc", then closes the alert.
        locate.performClick();
        Intent map = shadowOf(alert).getNextStartedActivity();
        assertEquals(TrackerViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("com.welrerio.bwcompanion.tracker.agents.geofence.ShowAlert", map.getAction());
        assertEquals(account.watchId, map.getStringExtra(MessageKeys.watchIdKey));
        // Doubles are compared within 1e-9.
        assertEquals(40.7128, map.getDoubleExtra(MessageKeys.latKey, 0), 1e-9);
        assertTrue(alert.isFinishing());
    }
}
