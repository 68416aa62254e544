package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.connection.MessageKeys;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
import com.welrerio.warecommgr.listener.CallbackRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

/** Alone in its class: the app's event listener keeps the context of the process's first start. */
@RunWith(RobolectricTestRunner.class)
public class SosAlertTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anSosEventOfAWatchOpensTheFullScreenAlertWhichLeadsToItsPlaceOnTheMap() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        // The SOS event as the comm service hands the cloud's events/sos message to the app.
        String message = new JSONObject().put("type", "sosv2").put("data", new JSONObject()
                .put("wi", account.watchId).put("gi", account.groupId).put("ts", System.currentTimeMillis())
                .put("loc", new JSONObject().put("lt", 40.7128).put("ln", -74.006).put("ba", 64))).toString();
        Bundle bundle = new Bundle();
        bundle.putByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA", message.getBytes(StandardCharsets.UTF_8));
        // Cloud messages reach the app on the agent's thread, not the main one.
        Thread agent = new Thread(() -> CallbackRegistry.dispatchUriAction("com.welrerio.wearable.MQTT_EVENT", 1, bundle));
        agent.start();
        agent.join(20000);
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification sos = shadowOf(manager).getNotification(17);
        assertNotNull(sos);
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

        locate.performClick();
        Intent map = shadowOf(alert).getNextStartedActivity();
        assertEquals(TrackerViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("com.welrerio.bwcompanion.tracker.agents.geofence.ShowAlert", map.getAction());
        assertEquals(account.watchId, map.getStringExtra(MessageKeys.watchIdKey));
        assertEquals(40.7128, map.getDoubleExtra(MessageKeys.latKey, 0), 1e-9);
        assertTrue(alert.isFinishing());
    }
}
