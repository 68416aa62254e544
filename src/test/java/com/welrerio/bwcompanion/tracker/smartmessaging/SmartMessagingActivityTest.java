package com.welrerio.bwcompanion.tracker.smartmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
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
import com.welrerio.bwcompanion.tracker.agents.smartmessaging.SmartMessageHandler;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
import com.welrerio.warecommgr.AppUtils;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import com.welrerio.warecommgr.listener.UIActionListener;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SmartMessagingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the app hands to the comm service for the cloud: the SMART_MESSAGE UI actions. */
    private final List<Bundle> published = new ArrayList<>();
    private final UIActionListener commService = (action, result, params) -> published.add(params);

    @Before
    public void listenAsTheCommService() throws Exception {
        CallbackRegistry.registerUIListener(commService, new String[] {"com.welrerio.wearable.SMART_MESSAGE"});
        // Robolectric keeps static state from earlier tests: hand the cloud's messages to this
        // test's app, as the listener registered at a fresh start would.
        SmartMessagingManager manager = new SmartMessagingManager();
        manager.unregisterBroadcastListener();
        manager.registerBroadcastListener(app);
        // ... and FileProvider's roots are this test's storage, not an earlier test's. Public
        // directories lie in the storage root, as on a device (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopListening() {
        CallbackRegistry.unregisterUIListener(commService);
    }

    @Test
    public void openingTheChatShowsTheHistorySyncedFromTheServer() throws Exception {
        WatchAccount account = WatchAccount.create(app);
        long now = System.currentTimeMillis();
        Backend.post("/test/messages", new JSONObject().put("from", account.watchId).put("to", account.supervisorId)
                .put("text", "Pick me up at 3").put("time", now - 60000));
        Backend.post("/test/messages", new JSONObject().put("from", account.supervisorId).put("to", account.watchId)
                .put("text", "On my way").put("time", now - 30000));

        SmartMessagingActivity activity = open(account.watchId);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        Backend.await("synced history", () -> list.getAdapter().getItemCount() == 2);

        List<View> rows = rows(list);
        assertEquals("Pick me up at 3", text(rows.get(0), R.id.received_message_textview));
        assertEquals("On my way", text(rows.get(1), R.id.sent_message_textview));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void sendingATextStoresItPublishesItOnTheWatchTopicAndShowsItSent() throws Exception {
        WatchAccount account = WatchAccount.create(app);
        SmartMessagingActivity activity = open(account.watchId);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);

        ((TextView) activity.findViewById(R.id.message_edit_text)).setText("Dinner is ready");
        activity.findViewById(R.id.audio_image).performClick();
        Backend.await("the stored text", () -> list.getAdapter().getItemCount() == 1);

        assertEquals("", ((TextView) activity.findViewById(R.id.message_edit_text)).getText().toString());
        assertEquals(1, published.size());
        assertEquals(AppUtils.prefixed("/user/" + account.watchId + "/msg"), published.get(0).getString("mqtt_topic"));
        JSONObject payload = new JSONObject(published.get(0).getString("mqtt_json_data"));
        assertEquals("msg_text", payload.getString("type"));
        JSONObject data = payload.getJSONObject("data");
        assertEquals(account.supervisorId, data.getString("from"));
        assertEquals(account.watchId, data.getString("to"));
        assertEquals("Dinner is ready", data.getString("text"));
        View row = rows(list).get(0);
        assertEquals("Dinner is ready", text(row, R.id.sent_message_textview));
        assertEquals(R.drawable.message_not_sent, statusIcon(row));

        // The cloud confirms the delivery: the comm service reports it to the agent with the
        // message's time stamp as user data.
        Bundle sent = new Bundle();
        sent.putString("com.welrerio.warecommgr.agent.EXTRAS_URI", AppUtils.prefixed("/user/#/msg"));
        sent.putInt("com.welrerio.warecommgr.agent.EXTRAS_STATUS", 1);
        sent.putString("userdata", data.getString("timeStamp"));
        Message.obtain(agent(), 1003, sent).sendToTarget();
        Backend.await("the sent mark", () -> statusIcon(rows(list).get(0)) == R.drawable.message_sent);
    }

    @Test
    public void aVoiceMessageArrivingForTheWatchAppearsInTheList() throws Exception {
        WatchAccount account = WatchAccount.create(app);
        SmartMessagingActivity activity = open(account.watchId);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);

        String url = "https://" + Backend.host() + "/files/messages/f" + System.nanoTime();
        JSONObject data = new JSONObject().put("from", account.watchId).put("to", account.supervisorId)
                .put("fileId", "file-1").put("messageFileUrl", url).put("timeStamp", String.valueOf(System.currentTimeMillis()))
                .put("fileType", "13").put("msgId", "msg-1");
        Bundle arrived = new Bundle();
        arrived.putString("com.welrerio.warecommgr.agent.EXTRAS_URI", AppUtils.prefixed("/user/#/msg"));
        arrived.putByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA",
                new JSONObject().put("type", "msg_voice").put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        Message.obtain(agent(), 1004, arrived).sendToTarget();
        Backend.await("the arrived message", () -> list.getAdapter().getItemCount() == 1);

        View row = rows(list).get(0);
        assertEquals(R.drawable.audio_file_download, shadowOf(((ImageView) row.findViewById(R.id.received_audio_action_icon))
                .getDrawable()).getCreatedFromResId());
        // Its file is queued for download with the user's token.
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(url + "?ugs_token=" + WatchAccount.token(app),
                shadowOf(shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1)).getUri().toString());
    }

    @Test
    public void aRecordedVoiceMessageIsUploadedPublishedAndListed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WatchAccount account = WatchAccount.create(app);
        SmartMessagingActivity activity = open(account.watchId);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);

        record(activity);
        Backend.await("the upload", () -> published.size() == 1);

        JSONObject payload = new JSONObject(published.get(0).getString("mqtt_json_data"));
        assertEquals("msg_voice", payload.getString("type"));
        assertEquals(AppUtils.prefixed("/user/" + account.watchId + "/msg"), published.get(0).getString("mqtt_topic"));
        JSONObject data = payload.getJSONObject("data");
        // The server holds the file as a message from the parent to the watch.
        JSONArray stored = serverMessages(account);
        assertEquals(1, stored.length());
        assertEquals(data.getString("fileId"), stored.getJSONObject(0).getString("fileId"));
        assertEquals(data.getString("messageFileUrl"), stored.getJSONObject(0).getJSONObject("messageFile").getString("url"));
        assertEquals(3000, stored.getJSONObject(0).getJSONObject("messageFile").getInt("size"));
        // It is listed as a sent voice message, uploaded and waiting for the watch.
        View row = rows(list).get(0);
        assertEquals("2KB", text(row, R.id.sent_audio_file_size));
        assertEquals(R.drawable.message_not_sent, statusIcon(row));
    }

    @Test
    public void historySyncPagesThroughEveryMessageOnceAndThenFetchesOnlyNewOnes() throws Exception {
        WatchAccount account = WatchAccount.create(app);
        long start = System.currentTimeMillis() - 3600000;
        for (int i = 0; i < 55; i++) {
            boolean fromWatch = i % 2 == 0;
            Backend.post("/test/messages", new JSONObject().put("text", "m" + i).put("time", start + i * 1000)
                    .put("from", fromWatch ? account.watchId : account.supervisorId)
                    .put("to", fromWatch ? account.supervisorId : account.watchId));
        }
        ActivityController<SmartMessagingActivity> first = controller(account.watchId);
        RecyclerView firstList = first.get().findViewById(R.id.my_recycler_view);
        Backend.await("both pages", () -> firstList.getAdapter().getItemCount() == 55);
        first.pause().stop().destroy();

        Backend.post("/test/messages", new JSONObject().put("from", account.watchId).put("to", account.supervisorId)
                .put("text", "newest").put("time", System.currentTimeMillis()));
        RecyclerView list = open(account.watchId).findViewById(R.id.my_recycler_view);
        Backend.await("the new message", () -> list.getAdapter().getItemCount() == 56);
        List<View> rows = rows(list);
        assertEquals("newest", text(rows.get(rows.size() - 1), R.id.received_message_textview));
    }

    @Test
    public void aTextIsSentOnlyWithTextAndANetwork() throws Exception {
        WatchAccount account = WatchAccount.create(app);
        SmartMessagingActivity activity = open(account.watchId);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        TextView editor = activity.findViewById(R.id.message_edit_text);
        View button = activity.findViewById(R.id.audio_image);

        // Without text the button is the microphone: a click sends nothing.
        button.performClick();
        // Offline the text stays in the editor for later.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        editor.setText("Hello");
        button.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals("Hello", editor.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(published.isEmpty());
    }

    @Test
    public void aDeliveredVoiceMessagePlaysInThePlayerWhenTapped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WatchAccount account = WatchAccount.create(app);
        SmartMessagingActivity activity = open(account.watchId);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        File recording = record(activity);
        Backend.await("the upload", () -> published.size() == 1);
        Bundle sent = new Bundle();
        sent.putString("userdata", new JSONObject(published.get(0).getString("mqtt_json_data"))
                .getJSONObject("data").getString("timeStamp"));
        Message.obtain(agent(), 1003, sent).sendToTarget();
        Backend.await("the sent mark", () -> statusIcon(rows(list).get(0)) == R.drawable.message_sent);
        // The speaker's stand-in knows the recording as 4 seconds of sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, FileProvider.getUriForFile(app,
                app.getString(R.string.ugs_file_provider_name), recording)), new ShadowMediaPlayer.MediaInfo(4000, 0));

        rows(list).get(0).findViewById(R.id.sent_view).performClick();
        ShadowLooper.idleMainLooper();

        DialogFragment player = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        View playerView = player.getView();
        assertTrue(text(playerView, R.id.audio_title).startsWith("Parent - "));
        assertEquals(4000, ((SeekBar) playerView.findViewById(R.id.audio_seekbar)).getMax());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(((ImageView) playerView
                .findViewById(R.id.audio_paly_pause_iv)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aVoiceMessageTheServerRefusedIsUploadedAgainFromItsRow() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WatchAccount account = WatchAccount.create(app);
        String token = WatchAccount.token(app);
        SmartMessagingActivity activity = open(account.watchId);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);

        AppPreferences.setCurrentUsrToken(app, "expired");
        record(activity);
        Backend.await("the refusal", () -> app.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        View row = rows(list).get(0);
        assertEquals(R.drawable.audio_file_upload, actionIcon(row));
        assertTrue(published.isEmpty());

        AppPreferences.setCurrentUsrToken(app, token);
        row.findViewById(R.id.sent_view).performClick();
        Backend.await("the second upload", () -> published.size() == 1);
        assertEquals(1, serverMessages(account).length());
    }

    /** The smart-message agent, as the comm service builds it from the agents asset. */
    private SmartMessageHandler agent() {
        return new SmartMessageHandler(Looper.getMainLooper(), app, null, false);
    }

    static int statusIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.sent_status)).getDrawable()).getCreatedFromResId();
    }

    /** Holds the microphone button down for a recording of 3000 bytes, then lets it go. */
    static File record(SmartMessagingActivity activity) throws Exception {
        View mic = activity.findViewById(R.id.audio_image);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The recorder shadow writes no file: the microphone's bytes land where the app records to.
        File recording = new File(new SmartMessagingManager().smartMessagingDir + SmartMessagingManager.voiceMessageDir,
                activity.currentMessage + ".3gp");
        Files.write(recording.toPath(), new byte[3000]);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 10, 10, 0));
        return recording;
    }

    /** The messages from the parent to the watch that the server holds. */
    private JSONArray serverMessages(WatchAccount account) throws Exception {
        return Backend.post("/ugs/api/messages/search?limit=50&ugs_token=" + WatchAccount.token(app),
                new JSONObject().put("flags", new JSONObject().put("isPopulateMessageFile", true))
                        .put("from", new JSONArray().put(account.supervisorId))
                        .put("to", new JSONArray().put(account.watchId))).getJSONArray("data");
    }

    static int actionIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.sent_audio_action_icon)).getDrawable()).getCreatedFromResId();
    }

    private ActivityController<SmartMessagingActivity> controller(String watchId) {
        Intent intent = new Intent(app, SmartMessagingActivity.class)
                .setAction("com.welrerio.wearable.action.LAUNCH_SMART_MESSAGE").putExtra("m_user_id", watchId);
        ActivityController<SmartMessagingActivity> chat = Robolectric.buildActivity(SmartMessagingActivity.class, intent).setup();
        Backend.await("the history sync", () -> !ShadowDialog.getLatestDialog().isShowing());
        return chat;
    }

    private SmartMessagingActivity open(String watchId) {
        return controller(watchId).get();
    }

    /** The list's rows as laid out on a phone-sized screen, top to bottom. */
    static List<View> rows(RecyclerView list) {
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
