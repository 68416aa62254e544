/*
 * Drives pushes end to end under Robolectric. The setup step starts fresh process state, resets
 * FcmBroadcastProcessor, makes binding the MESSAGING_EVENT intent return the binder of a set-up
 * FCMNotificationService, and grants the SEND permission. The tests send RECEIVE broadcasts built
 * by push, then poll with Backend.await until a notification, a timeline row, a stored event or a
 * token appears. One test follows a battery push to notification 13 and, through its content
 * intent, into the timeline. Another feeds a NEW_TOKEN intent and registers the push endpoint. The
 * third drops the type and expects a location event.
 */
package com.welrerio.bwcompanion.tracker.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.eventhistory.HistoryEvent;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.FreshProcess;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
import com.welrerio.bwcompanion.tracker.ui.TrackerViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Google's push service can't be had: the tests stand in for Google Play services, which hands a
 * push to the app's FirebaseInstanceIdReceiver (a RECEIVE broadcast); Firebase's own code then
 * binds FCMNotificationService and hands it the message.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMNotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcessWithTheServiceBindable() throws Exception {
        FreshProcess.start(app);
        FcmBroadcastProcessor.reset();
        // setupService creates the service and runs its onCreate before its binder is handed out.
        FCMNotificationService service = Robolectric.setupService(FCMNotificationService.class);
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Any bind with this intent now returns this instance's binder, so the message reaches the
        // service set up above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, FCMNotificationService.class), service.onBind(bind));
        // The receiver takes pushes only from a sender holding SEND, as Google Play services does.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    @Test
    public void aPushedEventRaisesItsNotificationAndIsOnTheTimeline() throws Exception {
        WatchAccount account = WatchAccount.create(app);

        // The push is handled asynchronously, which is why the checks below poll instead of
        // asserting at once.
        app.sendBroadcast(push("ba_sts", account));

        // The "17" matches the "ba" value of 17 in the push's location JSON.
        String text = app.getString(R.string.timeline_battery_level, "17");
        Backend.await("notification", () -> notifications().getNotification(13) != null);
        StringBuilder lines = new StringBuilder();
        // The inbox-style text lines are joined with newlines, so a failed check prints every
        // line.
        for (CharSequence line : notifications().getNotification(13).extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)) {
            lines.append(line).append('\n');
        }
        assertTrue(lines.toString(), lines.toString().contains("Kid : " + text));

        // The user taps the notification, which opens the tracker view on the timeline.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // getSavedIntent returns the Intent wrapped by the notification's PendingIntent, which is
        // then used to launch the activity.
        Intent tapped = shadowOf(notifications().getNotification(13).contentIntent).getSavedIntent();
        TrackerViewActivity view = Robolectric.buildActivity(TrackerViewActivity.class, tapped).setup().get();
        // Polls until the list exists and the shows helper finds the battery text anywhere inside
        // it.
        Backend.await("timeline row", () -> view.findViewById(R.id.tlListView) != null
                && shows(view.findViewById(R.id.tlListView), text));
    }

    @Test
    public void aNewTokenIsKeptForTheServersPushRegistration() throws Exception {
        WatchAccount.create(app);
        // nanoTime makes the token unique, so a token left by an earlier run cannot satisfy the
        // await.
        String token = "fcm-token-" + System.nanoTime();
        // What Firebase does when it gets a new token for the app.
        new FcmBroadcastProcessor(app).process(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        Backend.await("token kept", () -> token.equals(AppPreferences.getFcmToken(app)));

        // The login screen's next step registers the push endpoint with the server, under that token.
        assertTrue(WebServiceJson.registerSnsEndpoint(app));
        // A non-empty ARN key shows that the registration response was stored.
        assertFalse(AppPreferences.getArnKey(app).isEmpty());
    }

    @Test
    public void aPushWithoutATypeIsKeptAsTheWatchsLocation() throws Exception {
        WatchAccount account = WatchAccount.create(app);
        Intent push = push("loc", account);
        // removeExtra deletes the key entirely, so the service sees no type at all rather than an
        // empty one.
        push.removeExtra("type");

        app.sendBroadcast(push);

        Backend.await("location stored", () -> {
            // Checks the newest stored event for this account's watch.
            HistoryEvent event = EventHistoryManager.getInstance().getLatestEvent(app, account.watchId);
            return event != null && "location".equals(event.getType());
        });
    }

    /**
     * Builds a RECEIVE broadcast aimed at this package. It carries the type, watch and group ids,
     * the current time in milliseconds as a string, and the location as a JSON string with keys
     * lt, ln and ba.
     */
    private Intent push(String type, WatchAccount account) throws Exception {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", type).putExtra("wi", account.watchId).putExtra("gi", account.groupId)
                .putExtra("ts", String.valueOf(System.currentTimeMillis()))
                .putExtra("loc", new JSONObject().put("lt", 12.5).put("ln", 77.6).put("ba", 17).toString());
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Searches depth-first and returns true at the first TextView whose whole text equals the
     * given text. Partial matches do not count: "Kid : x" does not match "x".
     */
    public static boolean shows(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                return true;
            }
            if (child instanceof ViewGroup && shows((ViewGroup) child, text)) {
                return true;
            }
        }
        return false;
    }
}
