/*
 * Checks the software-update screen that the update notification opens. Each test resets the
 * process state, stores the watch's software state on the test backend, then hands the same state
 * to the app's geofence agent as a message from the cloud on gen/status/swupdate. The agent runs
 * on its own looper thread and posts the update notification, whose content intent is used to
 * build the screen. The screen is checked against what the server holds, through a retry when the
 * server cannot be reached at first, and against later cloud messages that arrive while it stays
 * open.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.agents.geofence.GeofenceMsgHandler;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.FreshProcess;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
import com.welrerio.warecommgr.AppUtils;
import com.welrerio.warecommgr.storage.CommPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WearableSwSyncActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** The comm service's agents run on their own thread. */
    private final HandlerThread agentThread = new HandlerThread("agent");

    /**
     * The backend's record for the watch: rsw is the reported version, dsw the desired one and sts
     * the update status.
     */
    private static JSONObject softwareState(WatchAccount account, String reported, String desired, String status)
            throws Exception {
        return new JSONObject().put("deviceId", account.deviceId).put("rsw", reported).put("dsw", desired)
                .put("sts", status);
    }

    @Before
    public void freshProcess() throws Exception {
        // The reset comes before the agent thread starts, so the thread begins after the reset.
        FreshProcess.start(RuntimeEnvironment.getApplication());
        agentThread.start();
    }

    @After
    public void stopAgent() {
        // quitSafely lets messages already due run before the thread ends.
        agentThread.quitSafely();
    }

    /** The watch's software state as the cloud publishes it on gen/status/swupdate, handled by the app's agent. */
    private void fromTheCloud(WatchAccount account, String deviceId, String reported, String desired, String status)
            throws Exception {
        // The device id is passed on its own so a test can send a state for another device under
        // the same watch id.
        JSONObject state = new JSONObject().put("_id", account.watchId).put("deviceId", deviceId)
                .put("rsw", reported).put("dsw", desired).put("sts", status);
        Bundle data = new Bundle();
        // The agent receives the topic under one extra, made with the app's topic prefix, and the
        // payload under the other, wrapped as {"data": state} in UTF-8 bytes.
        data.putString("com.welrerio.warecommgr.agent.EXTRAS_URI", AppUtils.prefixed("/group/#/gen/status/swupdate"));
        data.putByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA",
                new JSONObject().put("data", state).toString().getBytes(StandardCharsets.UTF_8));
        GeofenceMsgHandler agent = new GeofenceMsgHandler(agentThread.getLooper(), context, null, false);
        // Message.obtain puts the bundle in the message's obj field, with 1004 as its what code,
        // for the agent's handleMessage.
        Message.obtain(agent, 1004, data).sendToTarget();
        // The agent's looper is run first so the message is handled; the main looper is run next
        // so anything it posted there, such as screen updates, takes effect.
        shadowOf(agentThread.getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    /** The intent of the update notification the app posted for the watch. */
    private Intent notificationIntent(WatchAccount account) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update notification's id is the watch id's hash plus 16, the same id
        // CommunicationServiceTest looks up.
        Notification posted = shadowOf(manager).getNotification(account.watchId.hashCode() + 16);
        // The saved intent is the one the notification's PendingIntent wraps, which is what a tap
        // would start.
        return shadowOf(posted.contentIntent).getSavedIntent();
    }

    private static String text(WearableSwSyncActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreenOpenedFromTheUpdateNotificationShowsWhatTheServerHoldsForTheWatch() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        // The backend and the cloud message carry the same state, so the screen's own fetch agrees
        // with the notification.
        Backend.post("/test/devices/swupdate", softwareState(account, "2.0.1", "2.1.0", "retrieved"));
        fromTheCloud(account, account.deviceId, "2.0.1", "2.1.0", "retrieved");

        Intent tapped = notificationIntent(account);
        assertEquals(WearableSwSyncActivity.class.getName(), tapped.getComponent().getClassName());
        WearableSwSyncActivity screen = Robolectric.buildActivity(WearableSwSyncActivity.class, tapped).setup().get();
        // The screen has finished checking with the server once its progress view is no longer
        // visible.
        Backend.await("checked", () -> screen.findViewById(R.id.sw_UpdateProgress).getVisibility() != View.VISIBLE);

        assertEquals(screen.getString(R.string.current_version, "2.0.1"), text(screen, R.id.sw_CurrentVersion));
        assertEquals(screen.getString(R.string.update_version, "2.1.0"), text(screen, R.id.sw_UpdateVersion));
        // "Kid" is the watch name the test account is created with.
        assertEquals(screen.getString(R.string.new_update, "Kid"), text(screen, R.id.sw_UpdateStatus));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sw_InstructionLayout).getVisibility());
        // The local database also holds the reported version 2.0.1 for the watch's device.
        assertEquals("2.0.1", UgsDBHelper.getDeviceInfo(context, account.deviceId).getSoftwareVersion());

        // Back from a screen opened by the notification goes to the tracker view.
        screen.onBackPressed();
        // The back press starts the tracker view; the test reads it from the shadow's queue of
        // started activities.
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(TrackerViewActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void aFailedCheckIsFetchedAgainOnRetryAndLaterStatesOfThatWatchOnlyAreShownLive() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        Backend.post("/test/devices/swupdate", softwareState(account, "2.0.1", "2.1.0", "download"));
        fromTheCloud(account, account.deviceId, "2.0.1", "2.1.0", "download");
        Intent tapped = notificationIntent(account);

        // The server can't be reached at first.
        CommPreferences.setCurrentServer(context, "localhost:1");
        WearableSwSyncActivity screen = Robolectric.buildActivity(WearableSwSyncActivity.class, tapped).setup().get();
        // The first fetch fails against the unreachable server and the screen offers a retry
        // dialog.
        Backend.await("retry offered", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.update_check_content), shadowOf(retry).getMessage().toString());

        // The backend is made reachable again before the retry is tapped, so the second fetch
        // succeeds.
        Backend.pointAt(context);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The update version text stays empty until a fetch succeeds, so a non-empty text marks
        // the second check as done.
        Backend.await("checked again", () -> text(screen, R.id.sw_UpdateVersion).length() > 0);
        assertEquals(screen.getString(R.string.update_version, "2.1.0"), text(screen, R.id.sw_UpdateVersion));
        String[] states = screen.getResources().getStringArray(R.array.update_download_version);
        // The status "download" is shown as entry 1 of update_download_version.
        assertEquals(states[1], text(screen, R.id.sw_UpdateDownloadStatus));

        // Later states arrive from the cloud while the screen is open; another device's are ignored.
        fromTheCloud(account, "another-device", "9.9", "9.9", "finished");
        // The message for another device leaves the status text as it was.
        assertEquals(states[1], text(screen, R.id.sw_UpdateDownloadStatus));
        fromTheCloud(account, account.deviceId, "2.1.0", "2.1.0", "finished");
        assertEquals(screen.getString(R.string.current_version, "2.1.0"), text(screen, R.id.sw_CurrentVersion));
        assertEquals(screen.getString(R.string.no_update, "Kid"), text(screen, R.id.sw_UpdateStatus));
        // A finished update with rsw equal to dsw (2.1.0 each) shows the new current version, the
        // no_update text and a hidden update version layout.
        assertTrue(screen.findViewById(R.id.sw_UpdateVersionLayout).getVisibility() != View.VISIBLE);
    }
}
