/*
 * Runs the app's CommunicationService against a live MQTT broker and the stub backend. Broker
 * publishes as the watch's and backend's side and returns the broker's log, which the tests search
 * for connections, subscriptions and disconnects. Most tests create a paired watch account, open
 * the tracker view (which starts the service), run the service with the intent it was started
 * with, and wait until the view's snackbar is gone before publishing messages. They then check
 * screens, notifications and the broker's log. Teardown waits for any connect to end, destroys the
 * service and waits for its agent threads to end.
 */
package com.welrerio.warecommgr;

import static com.welrerio.bwcompanion.tracker.app.FCMNotificationServiceTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.app.UGSConnectionManager;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.Broker;
import com.welrerio.bwcompanion.tracker.testing.FreshProcess;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
import com.welrerio.bwcompanion.tracker.ui.EventAlertActivity;
import com.welrerio.bwcompanion.tracker.ui.SettingsActivity;
import com.welrerio.bwcompanion.tracker.ui.TrackerViewActivity;
import com.welrerio.warecommgr.cloud.mqtt.CloudClientWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The comm service as the app runs it, linked to the MQTT broker (stubs/mosquitto) with the
 * certificate the stub server's IoT connector issues; the watch's and the backend's side of the
 * broker is a plain MQTT client (Broker).
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in a test that never starts the service, and teardown then skips destroying it.
     */
    private ServiceController<CommunicationService> service;
    /**
     * Set by each test through WatchAccount.create; clientId and the topic strings are built from
     * its ids.
     */
    private WatchAccount account;

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start(app);
    }

    @After
    public void stopTheServiceAndTheLink() {
        // Teardown starts only after any connect under way has ended, so the service is never
        // destroyed in the middle of one.
        Backend.await("no connect under way", () -> !ConnectionManager.getInstance().isConnecting());
        if (service != null) {
            service.destroy();
            // The agents' threads quit on messages the shutdown queues; a test ending first would
            // let the next test's reset drop those messages and leave the threads running.
            Backend.await("agent threads ended", () -> !threadRunning("GeofenceMsgHandler") && !threadRunning("SmartMessageHandler"));
        }
        if (ConnectionManager.getInstance().isConnected()) {
            CloudClientWrapper.getInstance().open();
        }
    }

    @Test
    public void afterLoginWithAPairedWatchTheServiceConnectsWithTheConnectorsCertificate() throws Exception {
        account = WatchAccount.create(app);
        TrackerViewActivity view = openTrackerView();
        // Before the service runs, the view shows the no_cloud_connection snackbar.
        assertEquals(app.getString(R.string.no_cloud_connection), snackbar(view));

        startCommService();
        // The snackbar's text view is gone once the app is connected, so snackbar() returns null.
        Backend.await("connected view", () -> snackbar(view) == null);
        // The broker took the connector's certificate: its subject names the client the server issued it to.
        String log = Broker.log();
        assertTrue(log, log.contains("u'" + account.supervisorId + "-"));
        // In the broker's log the " 1 " before the topic is the subscription's QoS; the service
        // subscribes to the group's battery_status topic.
        assertTrue(log, log.contains(" 1 " + AppUtils.prefixed("/group/" + account.groupId + "/events/battery_status")));
    }

    @Test
    public void afterABootTheServiceIsStartedForThePairedWatchAndConnects() throws Exception {
        account = WatchAccount.create(app);
        // The boot broadcast alone has the app start the service for the paired watch.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        Backend.await("service started", () -> shadowOf(app).peekNextStartedService() != null);
        // This also consumes the started intent that the wait above only peeked at.
        startCommService();
        // A new UGSConnectionManager is asked on each poll until its state reads 4.
        Backend.await("connected", () -> new UGSConnectionManager().getConnectionState() == 4);
        assertTrue(Broker.log().contains("u'" + account.supervisorId + "-"));
    }

    @Test
    public void aBatteryEventOnTheGroupTopicReachesTheTimelineAndItsNotification() throws Exception {
        TrackerViewActivity view = connectedTrackerView();
        view.findViewById(R.id.action_map_timeline).performClick();
        // The wait ends once the timeline's list view exists in the view's tree.
        Backend.await("timeline", () -> view.findViewById(R.id.tlListView) != null);

        // The message's loc carries the battery level ba; with ba 42 the row reads
        // timeline_battery_level filled with "42".
        Broker.publish(AppUtils.prefixed("/group/" + account.groupId + "/events/battery_status"), new JSONObject()
                .put("type", "ba_sts")
                .put("data", new JSONObject().put("wi", account.watchId).put("gi", account.groupId)
                        .put("ts", System.currentTimeMillis())
                        .put("loc", new JSONObject().put("lt", 12.5).put("ln", 77.6).put("ba", 42))));

        String text = app.getString(R.string.timeline_battery_level, "42");
        RecyclerView timeline = view.findViewById(R.id.tlListView);
        Backend.await("timeline row", () -> shows(timeline, text));
        Notification notification = shadowOf(notifications()).getNotification(13);
        // The notification with id 13 carries its rows as text lines, each the watch name, " : "
        // and the row text.
        assertTrue(String.valueOf(notification.extras), lines(notification).contains("Kid : " + text));
    }

    @Test
    public void aSoftwareUpdateMessageRaisesTheUpdateNotification() throws Exception {
        connectedTrackerView();
        Broker.publish(AppUtils.prefixed("/group/" + account.groupId + "/gen/status/swupdate"), new JSONObject()
                .put("data", new JSONObject().put("_id", account.watchId).put("deviceId", account.deviceId)
                        .put("sts", "download").put("rsw", "1.0.0").put("dsw", "1.1.0")));

        Backend.await("update notification",
                () -> shadowOf(notifications()).getNotification(account.watchId.hashCode() + 16) != null);
        Notification notification = shadowOf(notifications()).getNotification(account.watchId.hashCode() + 16);
        assertEquals(app.getString(R.string.new_update, "Kid"), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The status "download" becomes entry 1 of update_download_version as the notification
        // text.
        assertEquals(app.getResources().getStringArray(R.array.update_download_version)[1],
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theWatchsAlertOnTheUserTopicOpensTheAlertScreenForThatWatch() throws Exception {
        connectedTrackerView();
        // The alert comes on the supervisor's user topic, from the watch id to the supervisor id.
        Broker.publish(AppUtils.prefixed("/user/" + account.supervisorId + "/gen/alert_device"), new JSONObject()
                .put("type", "alert_device").put("data", new JSONObject().put("from", account.watchId)
                        .put("to", account.supervisorId).put("alert_type", 0)));

        // A one-element array lets the lambda keep the found intent, since locals captured by a
        // lambda must be effectively final.
        Intent[] alert = new Intent[1];
        Backend.await("alert screen started", () -> {
            // Each poll takes one started activity off the queue, so intents with other actions
            // are passed over and dropped.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && "com.welrerio.bwcompanion.tracker.agents.geofence.StartAlert".equals(next.getAction())) {
                alert[0] = next;
            }
            return alert[0] != null;
        });
        // The alert screen is built from the captured intent and shows the name of the watch that
        // sent the alert.
        EventAlertActivity screen = Robolectric.buildActivity(EventAlertActivity.class, alert[0]).setup().get();
        assertEquals("Kid", ((TextView) screen.findViewById(R.id.kid_name)).getText().toString());
    }

    @Test
    public void losingTheBrokerShowsNoCloudAndRetryReconnectsOnceItIsBack() throws Exception {
        TrackerViewActivity view = connectedTrackerView();
        Broker.stop();
        Backend.await("no-cloud state", () -> app.getString(R.string.no_cloud_connection).equals(snackbar(view)));
        // Losing the broker also posts the notification with id 15, with mqtt_connection_lost as
        // its text.
        assertEquals(app.getString(R.string.mqtt_connection_lost), shadowOf(notifications()).getNotification(15)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Broker.start();
        // The snackbar's action button is tapped, after the broker is back, to ask the app to
        // reconnect.
        view.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Backend.await("connected", () -> new UGSConnectionManager().getConnectionState() == 4);
        assertEquals(null, snackbar(view));
        // The broker logs " as <client> (" once per connect; with two connects, split with limit
        // -1 gives three pieces, so the count is 2, both under the same client id.
        assertEquals(2, Broker.log().split(" as " + clientId() + " \\(", -1).length - 1);
    }

    @Test
    public void inTheBackgroundTheGroupTopicsAreDroppedAndInTheForegroundSubscribedAgain() throws Exception {
        // The process lifecycle as Android drives it when the app's screens come and go.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The process is moved to started before connecting, so the app subscribes as if it were
        // in the foreground.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        connectedTrackerView();
        String client = clientId();
        String location = AppUtils.prefixed("/group/" + account.groupId + "/events/location");
        // Exactly one subscribe line, with QoS 1, for the group's location topic.
        Backend.await("subscribed", () -> count(log(), client + " 1 " + location) == 1);

        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // The drop is logged as the client followed directly by the topic, with no QoS between
        // them.
        Backend.await("dropped", () -> count(log(), client + " " + location) > 0);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // A second subscribe line shows the topic taken up again after ON_START.
        Backend.await("subscribed again", () -> count(log(), client + " 1 " + location) > 1);
    }

    @Test
    public void logoutDisconnectsAndStopsTheAgents() throws Exception {
        connectedTrackerView();
        String client = clientId();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_layout);
        // The click is sent as the preference screen would send it, and the confirmation dialog's
        // OK is pressed next.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("pref_key_user_logout"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The logout asks to drop each topic and disconnects at once, without waiting for the
        // broker's acknowledgements, so the disconnect may cut the unsubscribes (and the last
        // packet) short; either way the client's clean session ends, and its subscriptions with it.
        Backend.await("disconnected", () -> log().contains("Client " + client + " disconnected"));
        Backend.await("agents told to stop", () -> shadowOf(app).peekNextStartedService() != null);
        // The logout starts the service again; delivering that intent with start id 2 makes the
        // service stop itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Backend.await("agent threads ended", () -> !threadRunning("GeofenceMsgHandler") && !threadRunning("SmartMessageHandler"));
    }

    private TrackerViewActivity connectedTrackerView() throws Exception {
        account = WatchAccount.create(app);
        TrackerViewActivity view = openTrackerView();
        startCommService();
        Backend.await("connected view", () -> snackbar(view) == null);
        return view;
    }

    private TrackerViewActivity openTrackerView() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The storage permissions are granted before the view is built.
        return Robolectric.buildActivity(TrackerViewActivity.class, new Intent(app, TrackerViewActivity.class)).setup().get();
    }

    /** Runs the service the tracker view started, with the intent it started it with. */
    private void startCommService() {
        Intent started = shadowOf(app).getNextStartedService();
        // The intent must carry the service's init action, or the test fails here.
        assertEquals("intent_action_comm_service_init", started.getAction());
        // The service is created and handed the intent with start id 1.
        service = Robolectric.buildService(CommunicationService.class, started).create().startCommand(0, 1);
    }

    private String clientId() throws Exception {
        // Captures the client id: the supervisor id, a dash and everything up to the next space
        // after "as ".
        Pattern pattern = Pattern.compile("as (" + account.supervisorId + "-\\S+) ");
        // The broker may write its log line a moment after the app sees the connection.
        Backend.await("the broker's log of the connection", () -> pattern.matcher(log()).find());
        // The log is read again after the wait, since the matcher in the lambda was made on an
        // earlier read.
        Matcher connected = pattern.matcher(Broker.log());
        assertTrue(connected.find());
        return connected.group(1);
    }

    /**
     * Broker.log's checked exception is turned into an AssertionError, so this can be called
     * inside the await lambdas.
     */
    static String log() {
        try {
            return Broker.log();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A line counts only when it ends with ": " and the given text, so text found in the middle of
     * a log line does not count.
     */
    static int count(String text, String line) {
        int n = 0;
        for (String l : text.split("\n")) {
            if (l.endsWith(": " + line)) {
                n++;
            }
        }
        return n;
    }

    static boolean threadRunning(String name) {
        // getAllStackTraces lists every live thread, so thread names are checked across the whole
        // process.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static String lines(Notification notification) {
        StringBuilder all = new StringBuilder();
        // The text lines are collected one per line, each followed by a newline, so contains() can
        // match a whole row.
        for (CharSequence line : notification.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)) {
            all.append(line).append('\n');
        }
        return all.toString();
    }

    static String snackbar(TrackerViewActivity view) {
        TextView text = view.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when the view shows no snackbar.
        return text == null ? null : text.getText().toString();
    }
}
