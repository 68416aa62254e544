package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.connection.MessageJson;
import app.connection.TrackerInfo;
import app.core.wearable.device.model.UserInfo;
import app.core.wearable.device.state.AppPreferences;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.db.UgsDBProvider;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.PermissionUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.welrerio.warecommgr.AppUtils;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import com.sprint.watchmego.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen with one watch ("m_user_id"): text messages and push-to-talk voice messages, sent
 * over MQTT and stored in the smart_messaging table. Opened from the tracker view's message action
 * and from the voice-message notification.
 */
public class SmartMessagingActivity extends AppCompatActivity implements MessageAdapter.ItemActionListener,
        FileUploadHelper.UploadCallback, SmartMessagingManager.MessageChangeListener {

    static final String TAG = "SmartMessagingActivity";
    /**
     * Minutes and seconds of the recording countdown; CountdownTicker formats it in UTC.
     */
    static SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    static String[] callPermissions = {Manifest.permission.CALL_PHONE};
    private static String[] recordPermissions = {Manifest.permission.RECORD_AUDIO};

    Context context;
    /**
     * True while the editor holds text: the audio button then sends text instead of recording.
     */
    boolean active;
    boolean touchCancelled;
    /**
     * Request id (the row's time) of the message being sent or recorded.
     */
    String currentMessage;
    int countdownSeconds;
    EditText messageEditText;
    ImageView audioImage;
    TextView recordingTimeText;
    Handler handler;
    UserInfo kidsProfile;
    MessageAdapter messageAdapter;
    SmartMessagingManager messagingManager;
    private TextView emptyView;
    private AudioRecorderHelper audioRecorder;
    private Timer recordingTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_messaging);
        context = this;
        String userId = getIntent().getStringExtra("m_user_id");
        kidsProfile = UgsDBHelper.getMember(context, userId);

        messageEditText = findViewById(R.id.message_edit_text);
        audioImage = findViewById(R.id.audio_image);
        recordingTimeText = findViewById(R.id.recording_time_text);
        emptyView = findViewById(R.id.empty_view);

        messagingManager = new SmartMessagingManager();
        handler = new ActivityCursorHandler(this);

        RecyclerView recyclerView = findViewById(R.id.my_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        messageAdapter = new MessageAdapter(this, null, kidsProfile, this);
        messageAdapter.setLoadStateListener(new LoadStateCallback(this));
        recyclerView.setAdapter(messageAdapter);
        // At the top of the latest page the older messages are loaded (load type 1).
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (dy < 0 && !view.canScrollVertically(-1) && MessageAdapter.lastLoadedPosition == 0) {
                    handler.sendEmptyMessage(1);
                }
            }
        });

        messageEditText.addTextChangedListener(new MessageTextWatcher(this));
        audioImage.setOnClickListener(new SendClickListener(this));
        audioImage.setOnTouchListener(new RecordTouchListener(this));
        findViewById(R.id.call_kids).setOnClickListener(new PermissionClickListener(this));

        messagingManager.registerListener(context, this);
        handler.sendEmptyMessage(0);

        if (CommonUtils.isNetworkConnected(context)) {
            new MessageSyncTask(this, new SyncProgressCallback(this), userId,
                    AppPreferences.getLastMsgSyncTime(context, userId), System.currentTimeMillis()).execute();
        }
    }

    @Override
    protected void onDestroy() {
        messagingManager.unregisterListener(context);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The voice-message notification of this watch is read now.
        NotificationHelper.getInstance(context).cancelNotification(context, 2, kidsProfile.getId());
    }

    /**
     * Asks for the permissions not yet granted, with the view id as request code. True when all
     * are already granted.
     */
    boolean onItemAction(String[] permissions, int viewId) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        requestPermissions(missing.toArray(new String[0]), viewId);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The call goes ahead only when the call button asked and everything was granted.
        if (requestCode == R.id.call_kids && PermissionUtils.allPermissionsGranted(permissions, grantResults)) {
            callKids();
        }
    }

    void callKids() {
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + kidsProfile.getPhone())));
    }

    /**
     * Stores the typed text as a new outgoing row (status 0) and returns its request id, the row's
     * time.
     */
    String getPendingMessages() {
        String reqId = String.valueOf(System.currentTimeMillis());
        ArrayList<String> data = new ArrayList<>();
        data.add(reqId); // message_id
        data.add(""); // file_id
        data.add("14"); // file_type: text
        data.add(UgsDBHelper.getSupervisorId(context)); // from_user_id
        data.add(kidsProfile.getId()); // to_user_id
        data.add(reqId); // time
        data.add(messageEditText.getText().toString()); // message_text
        data.add(""); // file_path
        data.add("0"); // status
        data.add(""); // file_duration
        data.add("0"); // file_size
        messagingManager.insertMessage(context, data);
        return reqId;
    }

    /**
     * Publishes the stored row with time reqId to the watch's message topic. The payload's
     * data.timeStamp comes back as the sent acknowledgement, which sets the row to status 1.
     */
    void publishMessage(String type, String reqId) {
        Cursor cursor = getContentResolver().query(UgsDBProvider.SMART_MESSAGING_URI, null, "time=?",
                new String[] { reqId }, null);
        if (cursor == null) {
            return;
        }
        SmartMessage message = cursor.moveToFirst() ? SmartMessage.fromCursor(cursor) : null;
        cursor.close();
        if (message == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("from", message.fromUserId);
            data.put("to", message.toUserId);
            data.put("timeStamp", reqId);
            data.put("fileType", String.valueOf(message.fileType));
            if (message.fileType == 13) {
                data.put("fileId", message.fileId);
                data.put("messageFileUrl", message.messageText);
            } else {
                data.put("text", message.messageText);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.TopicBuilder topicBuilder = new AppUtils.TopicBuilder();
        topicBuilder.addPair("user", message.toUserId);
        topicBuilder.addSegment("msg");
        Bundle bundle = new Bundle();
        bundle.putString("mqtt_topic", topicBuilder.build());
        bundle.putString("mqtt_json_data", MessageJson.typedMessage(type, data));
        CallbackRegistry.dispatchUIAction("com.welrerio.wearable.SMART_MESSAGE", 1, bundle);
    }

    void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Off-hook and ringing both count as an active call.
     */
    boolean isCallActive() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int state = telephonyManager.getCallState();
        return state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING;
    }

    /**
     * Push to talk: recording starts on touch down and the file is sent on release. The countdown
     * ends the recording at max_recording_time.
     */
    boolean handleAudioTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !onItemAction(recordPermissions, v.getId())) {
                    return false;
                }
                touchCancelled = false;
                startRecording();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After the countdown ended the recording, the release has nothing left to do.
                if (!touchCancelled) {
                    touchCancelled = true;
                    cancelRecordingTimer();
                    releaseRecording();
                }
                return true;
            default:
                return true;
        }
    }

    private void startRecording() {
        currentMessage = String.valueOf(System.currentTimeMillis());
        File dir = new File(messagingManager.smartMessagingDir + SmartMessagingManager.voiceMessageDir);
        dir.mkdirs();
        audioRecorder = AudioRecorderHelper.getInstance(getApplicationContext());
        audioRecorder.startRecording(new File(dir, currentMessage + ".3gp"));
        countdownSeconds = getResources().getInteger(R.integer.max_recording_time) / 1000;
        recordingTimer = new Timer();
        recordingTimer.schedule(new RecordingTimerTask(), 0, 1000);
    }

    void cancelRecordingTimer() {
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer = null;
        }
        recordingTimeText.setVisibility(View.GONE);
    }

    /**
     * Stops and releases the recorder, then stores the recorded file as an outgoing voice row and
     * uploads it.
     */
    void releaseRecording() {
        if (audioRecorder == null) {
            return;
        }
        File audioFile = audioRecorder.stopRecording();
        audioRecorder.releaseRecorder();
        if (audioFile == null || !audioFile.exists() || audioFile.length() == 0) {
            return;
        }
        String reqId = currentMessage;
        SmartMessage2 message = new SmartMessage2();
        message.setMessageId(reqId); // message_id
        message.setFileId(""); // file_id
        message.setFileType(13); // file_type: audio
        message.setFromUserId(UgsDBHelper.getSupervisorId(context)); // from_user_id
        message.setToUserId(kidsProfile.getId()); // to_user_id
        message.setTime(Long.parseLong(reqId)); // time
        message.setMessageText(""); // message_text
        message.setFilePath(audioFile.getPath()); // file_path
        message.setStatus(0); // status
        message.setFileDuration(CommonUtils.getVideoDuration(audioFile.getPath(), context)); // file_duration
        message.setFileSize(CommonUtils.getFileSizeKb(audioFile.getPath())); // file_size
        messagingManager.insertMessageRecord(context, message);
        if (CommonUtils.isNetworkConnected(context)) {
            uploadAudio(audioFile, reqId);
        } else {
            showMessage(getString(R.string.no_internet));
        }
    }

    private void uploadAudio(File audioFile, String reqId) {
        ArrayList<String> recipients = new ArrayList<>();
        recipients.add(kidsProfile.getId());
        // The file is stored among the watch's messages on the server.
        new FileUploadHelper(context, this, 13, audioFile, kidsProfile.getId(), recipients)
                .upload(reqId);
    }

    /**
     * The empty view shows while there is nothing to list.
     */
    void toggleEmptyView(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Row taps from the adapter: action 1 uploads a sent audio file again, action 2 downloads a
     * received one.
     */
    @Override
    public void onItemAction(int pos, int action) {
        if (!CommonUtils.isNetworkConnected(context)) {
            showMessage(getString(R.string.no_internet));
            return;
        }
        SmartMessage item = messageAdapter.getItem(pos);
        if (item == null) {
            return;
        }
        switch (action) {
            case 1:
                uploadAudio(new File(item.filePath), item.time);
                break;
            case 2:
                // message_text holds the file URL of an audio row.
                String downloadUrl = new Uri.Builder().encodedPath(item.messageText)
                        .appendQueryParameter("ugs_token", AppPreferences.getCurrentUsrToken(context)).build()
                        .toString();
                String[] name = item.messageText.split("/");
                AudioDownloadHelper.enqueue(context, downloadUrl, "SmartMessaging/Audio", name[name.length - 1],
                        item.fileType, item.fileId);
                break;
        }
    }

    /**
     * A successful upload stores the server's file id and URL in the row (status 4, uploaded and
     * not yet delivered) and publishes it to the watch.
     */
    @Override
    public void onUploadResult(int msgType, TrackerInfo info, File file, String serverUrl, String reqId,
                               ArrayList<String> list) {
        if (info.getCode() == 200) {
            messagingManager.updateFileAndText(context, 4, info.getFileId(), info.getUrl(), reqId);
            publishMessage("msg_voice", reqId);
        } else {
            TrackerLog.error(TAG, "Upload failed : " + info.getCode());
            SmartMessagingManager.resetPendingStatuses(context);
            showMessage(getString(R.string.unknown_error));
        }
    }

    /**
     * Any change in the table reloads the whole conversation and jumps to its last row (load type
     * 2).
     */
    @Override
    public void onMessageChanged(boolean selfChange, Uri uri) {
        messagingManager.loadLastRowId(context, kidsProfile.getId());
        Message msg = handler.obtainMessage(2);
        Bundle args = new Bundle();
        args.putInt("row_id", messagingManager.getLastRowId());
        msg.setData(args);
        handler.sendMessage(msg);
    }

    /**
     * Ticks once a second while recording; CountdownTicker shows the remaining time on the UI
     * thread.
     */
    class RecordingTimerTask extends TimerTask {
        final SmartMessagingActivity activity;

        RecordingTimerTask() {
            this.activity = SmartMessagingActivity.this;
        }

        @Override
        public void run() {
            activity.runOnUiThread(new CountdownTicker(this));
        }
    }
}
