/*
 * Exercises the chat with a watch end to end. It covers history sync from the test backend, text
 * and voice messages through the app's comm service and a real MQTT broker, file downloads,
 * notifications, playback and the lifetime of the message-table observer. Each test resets process
 * state and creates a new account. Cloud tests call connect first: it opens the tracker home, runs
 * the comm service the home asked for, and waits for the link and the subscriptions. Only then is
 * the chat opened through the home's message action. A Watch client on the watch's topic captures
 * what the app publishes, while Broker.publish plays the watch sending. After each test the watch
 * client is closed, and the service is destroyed once no connect is in progress.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.core.wearable.device.state.AppPreferences;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.app.UGSConnectionManager;
import com.welrerio.bwcompanion.tracker.db.UgsDBProvider;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.Broker;
import com.welrerio.bwcompanion.tracker.testing.FreshProcess;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
import com.welrerio.bwcompanion.tracker.ui.TrackerViewActivity;
import com.welrerio.warecommgr.AppUtils;
import com.welrerio.warecommgr.CommunicationService;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.cloud.mqtt.CloudClientWrapper;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * The chat with a watch, opened from the tracker home's message action. Where a message travels,
 * the app's comm service runs and links to the MQTT broker, and the watch's side of the broker is
 * a plain MQTT client.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartMessagingActivityTest {
    /**
     * The Robolectric application, used for services, permissions, the content resolver and
     * strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated before each test. It gives the watch and supervisor ids used as message senders
     * and topics.
     */
    private WatchAccount account;
    /** The signed-in parent's token. */
    private String token;
    /**
     * Built once per test by home(), so connect() and chat() share one activity and its queues of
     * started services and activities.
     */
    private TrackerViewActivity home;
    /**
     * Set only by connect(); the teardown destroys it.
     */
    private ServiceController<CommunicationService> service;
    /**
     * Set only by tests that need to see what the watch receives; closed in the teardown.
     */
    private Watch watch;

    @Before
    public void freshProcess() throws Exception {
        // Resets app-wide state left by earlier tests before the account is made.
        FreshProcess.start(app);
        // Robolectric keeps FileProvider's roots from earlier tests; and it keeps public
        // directories apart from the storage root, where a device has them.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps its path roots in a static field named sCache. Clearing it by
        // reflection makes the roots be rebuilt from this test's directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Granted up front for the storage and recording steps.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        account = WatchAccount.create(app);
        // Read after the account is created, so it is the signed-in parent's current token.
        token = WatchAccount.token(app);
    }

    @After
    public void stopTheServiceAndTheLink() throws Exception {
        // The watch client leaves the broker before the app's link is taken down.
        if (watch != null) {
            watch.close();
        }
        // The service is destroyed only once ConnectionManager reports no connect in progress.
        Backend.await("no connect under way", () -> !ConnectionManager.getInstance().isConnecting());
        if (service != null) {
            service.destroy();
        }
        if (ConnectionManager.getInstance().isConnected()) {
            CloudClientWrapper.getInstance().open();
        }
    }

    @Test
    public void openingTheChatShowsTheHistorySyncedFromTheServer() throws Exception {
        // Both history messages are dated relative to now: one minute and thirty seconds ago.
        long now = System.currentTimeMillis();
        Backend.post("/test/messages", new JSONObject().put("from", account.watchId).put("to", account.supervisorId)
                .put("text", "Pick me up at 3").put("time", now - 60000));
        Backend.post("/test/messages", new JSONObject().put("from", account.supervisorId).put("to", account.watchId)
                .put("text", "On my way").put("time", now - 30000));

        SmartMessagingActivity activity = openChat();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // The history arrives asynchronously, so the test waits for exactly two rows.
        Backend.await("synced history", () -> list.getAdapter().getItemCount() == 2);

        List<View> rows = rows(list);
        // Rows run oldest first: the watch's message shows as received and the parent's as sent.
        assertEquals("Pick me up at 3", text(rows.get(0), R.id.received_message_textview));
        assertEquals("On my way", text(rows.get(1), R.id.sent_message_textview));
        // With history present, the empty view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void aReopenedChatShowsItsHistoryWhileAnotherWatchsMessagesAreStored() throws Exception {
        // 120 rows from another watch to this parent go straight into the table, with file_type 14
        // and times 1000 to 1119. They are far older than this chat's message, and they fill the
        // table around it.
        for (int i = 0; i < 120; i++) {
            ContentValues row = new ContentValues();
            row.put("message_id", "other-" + i);
            row.put("from_user_id", "other-watch");
            row.put("to_user_id", account.supervisorId);
            row.put("file_type", 14);
            row.put("time", 1000L + i);
            row.put("message_text", "m" + i);
            app.getContentResolver().insert(UgsDBProvider.SMART_MESSAGING_URI, row);
        }
        Backend.post("/test/messages", new JSONObject().put("from", account.watchId).put("to", account.supervisorId)
                .put("text", "Pick me up at 3").put("time", System.currentTimeMillis() - 60000));
        // The first open syncs the single server message into the table.
        ActivityController<SmartMessagingActivity> first = chat();
        RecyclerView firstList = first.get().findViewById(R.id.my_recycler_view);
        Backend.await("synced history", () -> firstList.getAdapter().getItemCount() == 1);
        // Full teardown of the first chat, so the second open starts fresh from the table.
        first.pause().stop().destroy();

        // Nothing new on the server: the chat shows its latest stored page.
        RecyclerView list = openChat().findViewById(R.id.my_recycler_view);
        Backend.await("stored history", () -> list.getAdapter().getItemCount() == 1);
        // Of all the stored rows, only this watch's message shows.
        assertEquals("Pick me up at 3", text(rows(list).get(0), R.id.received_message_textview));
    }

    @Test
    public void aSentTextIsStoredReachesTheWatchAndShowsAsSent() throws Exception {
        connect();
        // The watch subscribes before the chat sends, so the message cannot be published before
        // anyone listens.
        watch = new Watch(account.watchId);
        SmartMessagingActivity activity = openChat();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);

        ((TextView) activity.findViewById(R.id.message_edit_text)).setText("Dinner is ready");
        // With text in the editor, the microphone button acts as send.
        activity.findViewById(R.id.audio_image).performClick();
        // Blocks, while running the clock, until the broker delivers the message to the watch's
        // topic.
        JSONObject payload = watch.next();

        assertEquals("msg_text", payload.getString("type"));
        JSONObject data = payload.getJSONObject("data");
        assertEquals(account.supervisorId, data.getString("from"));
        assertEquals(account.watchId, data.getString("to"));
        assertEquals("Dinner is ready", data.getString("text"));
        // The editor is cleared once the text has been sent.
        assertEquals("", ((TextView) activity.findViewById(R.id.message_edit_text)).getText().toString());
        // The broker's acknowledgement marks it sent.
        awaitCloud("the sent mark", () -> list.getAdapter().getItemCount() == 1
                && statusIcon(rows(list).get(0)) == R.drawable.message_sent);
        assertEquals("Dinner is ready", text(rows(list).get(0), R.id.sent_message_textview));
    }

    @Test
    public void aVoiceMessageTheWatchSendsAppearsInTheList() throws Exception {
        connect();
        SmartMessagingActivity activity = openChat();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);

        // The nanoTime suffix makes each run's file URL unique.
        String url = "https://" + Backend.host() + "/files/messages/f" + System.nanoTime();
        // Publishes on the parent's own message topic, as the watch does for a voice message: file
        // id, URL, timestamp, file type "13" and message id.
        Broker.publish(AppUtils.prefixed("/user/" + account.supervisorId + "/msg"), new JSONObject()
                .put("type", "msg_voice").put("data", new JSONObject().put("from", account.watchId)
                        .put("to", account.supervisorId).put("fileId", "file-1").put("messageFileUrl", url)
                        .put("timeStamp", String.valueOf(System.currentTimeMillis())).put("fileType", "13")
                        .put("msgId", "msg-1")));
        // awaitCloud lets the comm service's background loopers run while the message arrives.
        awaitCloud("the arrived message", () -> list.getAdapter().getItemCount() == 1);

        View row = rows(list).get(0);
        // The received row shows the download icon, since the file has not been fetched yet.
        assertEquals(R.drawable.audio_file_download, shadowOf(((ImageView) row.findViewById(R.id.received_audio_action_icon))
                .getDrawable()).getCreatedFromResId());
        // Its file is queued for download with the user's token.
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The latest download request is the message's URL with the parent's token added as the
        // ugs_token query.
        assertEquals(url + "?ugs_token=" + token,
                shadowOf(shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1)).getUri().toString());
        // ... and the voice-message notification names the watch.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with the watch id's hashCode as its id.
        Backend.await("the notification", () -> shadowOf(notifications).getNotification(account.watchId.hashCode()) != null);
        // Its first inbox text line is expected to read "Kid : " followed by the voice-message
        // string.
        assertEquals("Kid : " + app.getString(R.string.voice_message_from), shadowOf(notifications)
                .getNotification(account.watchId.hashCode()).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
    }

    @Test
    public void aRecordedVoiceMessageIsUploadedSentToTheWatchAndListed() throws Exception {
        connect();
        watch = new Watch(account.watchId);
        SmartMessagingActivity activity = openChat();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);

        // record() writes 3000 bytes as the recording, and the release sends it.
        record(activity);
        // The voice message reaches the watch only after the upload, so its data carries the
        // server's file id and URL.
        JSONObject payload = watch.next();

        assertEquals("msg_voice", payload.getString("type"));
        JSONObject data = payload.getJSONObject("data");
        // The server holds the file as a message from the parent to the watch.
        JSONArray stored = serverMessages();
        assertEquals(1, stored.length());
        // The server's file id and URL match what the watch received.
        assertEquals(data.getString("fileId"), stored.getJSONObject(0).getString("fileId"));
        assertEquals(data.getString("messageFileUrl"), stored.getJSONObject(0).getJSONObject("messageFile").getString("url"));
        // The stored file size is the 3000 bytes that record() wrote.
        assertEquals(3000, stored.getJSONObject(0).getJSONObject("messageFile").getInt("size"));
        // It is listed as a sent voice message.
        awaitCloud("the sent mark", () -> statusIcon(rows(list).get(0)) == R.drawable.message_sent);
        // 3000 bytes show as "2KB" in the sent row.
        assertEquals("2KB", text(rows(list).get(0), R.id.sent_audio_file_size));
    }

    @Test
    public void aSentVoiceMessagePlaysInThePlayerWhenTapped() throws Exception {
        connect();
        ActivityController<SmartMessagingActivity> chat = chat();
        SmartMessagingActivity activity = chat.get();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // record() returns the file, which is needed to key the player's media info below.
        File recording = record(activity);
        awaitCloud("the sent mark", () -> list.getAdapter().getItemCount() == 1
                && statusIcon(rows(list).get(0)) == R.drawable.message_sent);
        // The speaker's stand-in knows the recording as 4 seconds of sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, FileProvider.getUriForFile(app,
                app.getString(R.string.ugs_file_provider_name), recording)), new ShadowMediaPlayer.MediaInfo(4000, 0));

        // A tap on the sent voice row opens the player dialog and starts playback.
        rows(list).get(0).findViewById(R.id.sent_view).performClick();
        // While it plays, the player's progress updater reposts itself at once, so the main
        // looper never idles: its tasks are run one by one.
        for (int i = 0; i < 100 && playerView(activity) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        View playerView = playerView(activity);
        // The player title is expected to start with "Parent - ", since the parent sent the
        // message.
        assertTrue(text(playerView, R.id.audio_title).startsWith("Parent - "));
        // The seek bar's maximum equals the 4000 ms duration set above.
        assertEquals(4000, ((SeekBar) playerView.findViewById(R.id.audio_seekbar)).getMax());
        // The pause icon shows the player is playing.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(((ImageView) playerView
                .findViewById(R.id.audio_paly_pause_iv)).getDrawable()).getCreatedFromResId());
        // Leaving the screen stops the player (and its updater).
        chat.pause();
        // After the pause, playerView returns null: the dialog fragment is gone or no longer
        // resumed.
        assertEquals(null, playerView(activity));
    }

    @Test
    public void historySyncPagesThroughEveryMessageOnceAndThenFetchesOnlyNewOnes() throws Exception {
        // Messages start an hour back, so all of them are older than the later "newest" one.
        long start = System.currentTimeMillis() - 3600000;
        // 55 messages one second apart. Even i are sent by the watch and odd i by the parent,
        // which gives 28 from the watch and 27 from the parent.
        for (int i = 0; i < 55; i++) {
            boolean fromWatch = i % 2 == 0;
            Backend.post("/test/messages", new JSONObject().put("text", "m" + i).put("time", start + i * 1000)
                    .put("from", fromWatch ? account.watchId : account.supervisorId)
                    .put("to", fromWatch ? account.supervisorId : account.watchId));
        }
        ActivityController<SmartMessagingActivity> first = chat();
        RecyclerView firstList = first.get().findViewById(R.id.my_recycler_view);
        // The first open must collect all 55 messages; the wait is labelled as covering both
        // pages.
        Backend.await("both pages", () -> firstList.getAdapter().getItemCount() == 55);
        first.pause().stop().destroy();

        // One message added after the first sync, dated now.
        Backend.post("/test/messages", new JSONObject().put("from", account.watchId).put("to", account.supervisorId)
                .put("text", "newest").put("time", System.currentTimeMillis()));
        RecyclerView list = openChat().findViewById(R.id.my_recycler_view);
        // 56 rows means the second open added only the new message and duplicated none of the 55.
        Backend.await("the new message", () -> list.getAdapter().getItemCount() == 56);
        List<View> rows = rows(list);
        // The newest message is the last row.
        assertEquals("newest", text(rows.get(rows.size() - 1), R.id.received_message_textview));
    }

    @Test
    public void aTextIsSentOnlyWithTextAndANetwork() throws Exception {
        SmartMessagingActivity activity = openChat();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // The same button serves as microphone and send, depending on whether the editor holds
        // text.
        TextView editor = activity.findViewById(R.id.message_edit_text);
        View button = activity.findViewById(R.id.audio_image);

        // Without text the button is the microphone: a click sends nothing.
        button.performClick();
        // Offline the text stays in the editor for later.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        editor.setText("Hello");
        button.performClick();
        // Lets the toast posted by the click be shown before it is read.
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals("Hello", editor.getText().toString());
        // Neither click added a row.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aVoiceMessageTheServerRefusedIsUploadedAgainFromItsRow() throws Exception {
        connect();
        watch = new Watch(account.watchId);
        SmartMessagingActivity activity = openChat();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);

        // With an invalid token the voice upload is refused.
        AppPreferences.setCurrentUsrToken(app, "expired");
        record(activity);
        // The refusal shows as the unknown-error toast, which the test polls for.
        Backend.await("the refusal", () -> app.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        View row = rows(list).get(0);
        // The failed row shows the upload icon, from which the user can retry.
        assertEquals(R.drawable.audio_file_upload, actionIcon(row));
        // Nothing from the refused upload reached the server.
        assertEquals(0, serverMessages().length());

        // Restores the valid token before the retry.
        AppPreferences.setCurrentUsrToken(app, token);
        // Tapping the failed row uploads the file again.
        row.findViewById(R.id.sent_view).performClick();
        // The first message the watch gets is this upload's (none was sent for the refused one).
        JSONObject data = watch.next().getJSONObject("data");
        // The watch's message carries the file id of the now-stored upload.
        assertEquals(serverMessages().getJSONObject(0).getString("fileId"), data.getString("fileId"));
    }

    @Test
    public void aClosedChatNoLongerFollowsTheMessageTable() {
        // The chat is opened without the cloud link, since only the observer is checked.
        ActivityController<SmartMessagingActivity> chat = chat();
        ShadowContentResolver resolver = shadowOf(chat.get().getContentResolver());
        // True while any observer on the message table is the chat manager's
        // MessageContentObserver.
        BooleanSupplier followed = () -> resolver.getContentObservers(UgsDBProvider.SMART_MESSAGING_URI).stream()
                .anyMatch(observer -> observer instanceof SmartMessagingManager.MessageContentObserver);
        assertTrue(followed.getAsBoolean());
        // The full teardown must unregister it.
        chat.pause().stop().destroy();
        assertFalse(followed.getAsBoolean());
    }

    private static View playerView(SmartMessagingActivity activity) {
        // The player is the dialog fragment tagged "dialog". It counts only while resumed, so
        // callers can poll for it both appearing and closing.
        DialogFragment player = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return player == null || !player.isResumed() ? null : player.getView();
    }

    static int statusIcon(View row) {
        // Returns the resource id the drawable in sent_status was created from, so tests compare
        // against R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(R.id.sent_status)).getDrawable()).getCreatedFromResId();
    }

    /** Holds the microphone button down for a recording of 3000 bytes, then lets it go. */
    static File record(SmartMessagingActivity activity) throws Exception {
        View mic = activity.findViewById(R.id.audio_image);
        // The press at time 0 starts recording.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The recorder shadow writes no file: the microphone's bytes land where the app records to.
        File recording = new File(new SmartMessagingManager().smartMessagingDir + SmartMessagingManager.voiceMessageDir,
                activity.currentMessage + ".3gp");
        // Written while the button is held, so the file exists when the release sends it.
        Files.write(recording.toPath(), new byte[3000]);
        // The release 500 ms after the press ends the recording.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 10, 10, 0));
        return recording;
    }

    /** The messages from the parent to the watch that the server holds. */
    private JSONArray serverMessages() throws Exception {
        // Searches at most 50 messages, with isPopulateMessageFile set so each result includes its
        // messageFile object. It filters on the parent as sender and the watch as receiver, and
        // returns the "data" array.
        return Backend.post("/ugs/api/messages/search?limit=50&ugs_token=" + token,
                new JSONObject().put("flags", new JSONObject().put("isPopulateMessageFile", true))
                        .put("from", new JSONArray().put(account.supervisorId))
                        .put("to", new JSONArray().put(account.watchId))).getJSONArray("data");
    }

    static int actionIcon(View row) {
        // As statusIcon, but for the sent row's audio action icon: upload or download.
        return shadowOf(((ImageView) row.findViewById(R.id.sent_audio_action_icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Like Backend.await, but lets the clock run as on a device: the comm service's own timers
     * (e.g. its recovery of a send that got no acknowledgement) run on background loopers, which
     * Robolectric's paused clock would otherwise hold still.
     */
    static void awaitCloud(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round advances the main looper's clock by 100 ms, then sleeps 20 ms so
            // background threads can make real progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs anything the final state change posted before the caller makes its checks.
        ShadowLooper.idleMainLooper();
    }

    /** The tracker home, as the login opens it; it starts the comm service. */
    private TrackerViewActivity home() {
        // Built lazily once, so repeated calls return the same home with the same queues.
        if (home == null) {
            home = Robolectric.buildActivity(TrackerViewActivity.class, new Intent(app, TrackerViewActivity.class))
                    .setup().get();
        }
        return home;
    }

    /** Runs the comm service the tracker home started, until its cloud link is up. */
    private void connect() {
        home();
        // Started services are drained until the comm service's init intent is found; other
        // services are skipped.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !"intent_action_comm_service_init".equals(started.getAction())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the comm service started", started);
        // Runs the service with the intent the home actually sent: create, then one start command
        // with flags 0 and startId 1.
        service = Robolectric.buildService(CommunicationService.class, started).create().startCommand(0, 1);
        // Waits until UGSConnectionManager reports connection state 4.
        Backend.await("the cloud link", () -> new UGSConnectionManager().getConnectionState() == 4);
        String ownTopic = AppUtils.prefixed("/user/" + account.supervisorId + "/msg");
        // Waits until the broker log holds a line with " 1 " and the parent's own message topic,
        // so messages published afterwards are not missed.
        Backend.await("the subscriptions", () -> log().contains(" 1 " + ownTopic));
    }

    /** The home's message action, and the chat it starts (after its history sync). */
    private ActivityController<SmartMessagingActivity> chat() {
        TrackerViewActivity view = home();
        // Drains activities started earlier, so the next started activity is the one the message
        // action starts.
        while (shadowOf(view).getNextStartedActivity() != null) {
            // earlier screens
        }
        view.findViewById(R.id.detail_message).performClick();
        Intent intent = shadowOf(view).getNextStartedActivity();
        assertEquals(SmartMessagingActivity.class.getName(), intent.getComponent().getClassName());
        // The chat is built from the intent the home produced, so it gets the home's extras.
        ActivityController<SmartMessagingActivity> chat = Robolectric.buildActivity(SmartMessagingActivity.class, intent).setup();
        // Assumes the chat shows a dialog during its history sync, and waits until it is hidden.
        Backend.await("the history sync", () -> !ShadowDialog.getLatestDialog().isShowing());
        return chat;
    }

    private SmartMessagingActivity openChat() {
        return chat().get();
    }

    /**
     * Wraps the broker log's checked exceptions as AssertionError, so the call works inside
     * BooleanSupplier lambdas.
     */
    private static String log() {
        try {
            return Broker.log();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The watch's side of the broker: what arrives on its message topic. */
    static final class Watch implements AutoCloseable {
        /**
         * Filled on Paho's callback thread and read on the test thread, hence a thread-safe queue.
         */
        private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        private final MqttClient client;

        Watch(String watchId) throws Exception {
            // The broker port comes from the mqtt.port system property. The client id gets a
            // nanoTime suffix so each Watch is distinct on the broker.
            client = new MqttClient("tcp://localhost:" + System.getProperty("mqtt.port"), "watch-" + System.nanoTime(),
                    new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            // A clean session keeps no subscriptions or queued messages from earlier clients.
            options.setCleanSession(true);
            client.connect(options);
            // Subscribes at QoS 1 to the watch's message topic and parses each payload as UTF-8
            // JSON.
            client.subscribe(AppUtils.prefixed("/user/" + watchId + "/msg"), 1, (topic, message) ->
                    received.add(new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8))));
        }

        /** The next message the watch receives. */
        JSONObject next() {
            // Waits with awaitCloud, so the main and background loopers keep running while the
            // message is on its way.
            awaitCloud("a message for the watch", () -> !received.isEmpty());
            // poll returns the oldest message first, so repeated calls follow arrival order.
            return received.poll();
        }

        @Override
        public void close() throws Exception {
            // Disconnects before closing, since Paho's close requires a disconnected client.
            client.disconnect();
            client.close();
        }
    }

    /** The list's rows as laid out on a phone-sized screen, top to bottom. */
    static List<View> rows(RecyclerView list) {
        // Measures and lays out the list at 480 by 4000 pixels. RecyclerView creates child views
        // only during layout, and only rows that fit this height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
