/*
 * Full-screen alert for a tracked member, shown over the lock screen, in one of two modes chosen
 * by the incoming intent action. A StartAlert action sets alertType 3, reports action 0 for the
 * watch id and offers a stop button. Any other action except StopAlert sets alertType 2, takes a
 * HistoryEvent from the "alert" extra, vibrates and offers a locate button. The button's clicks go
 * to AlertActionClickListener, which reads alertType and alertEvent and calls back into
 * reportAlertAction, and action 1 closes the screen.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.eventhistory.HistoryEvent;
import com.welrerio.bwcompanion.tracker.smartmessaging.NotificationHelper;
import com.welrerio.warecommgr.AppUtils.TopicBuilder;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.sprint.watchmego.R;

import app.connection.MessageJson;
import app.connection.MessageKeys;
import app.core.wearable.device.model.UserInfo;

public class EventAlertActivity extends AppCompatActivity {
    ImageView kidImageView;
    HistoryEvent alertEvent;
    private ImageView alertImageView;
    private TextView kidNameView;
    private TextView actionView;
    Context context;
    private Resources resources;

    int alertType;

    private Vibrator vibrator;

    /**
     * Vibrator pattern: wait 0 ms, vibrate for 2000 ms, pause for 1000 ms, then vibrate for 2000
     * ms. It plays once, because startVibration passes -1 as the repeat index.
     */
    private long[]  vibrationPattern = {0, 2000, 1000, 2000};
    /**
     * Id of the member the alert is about: the watch id extra for type 3 and the event's member id
     * for type 2. It is used for the member lookup and the published topic.
     */
    private String alertId = null;

    private final static String TAG= EventAlertActivity.class.getCanonicalName();

    static String getTag() {
        return TAG;
    }

    /**
     * Picks the icon and button text by alertType, starting from the SOS icon. Type 3 gets the fmp
     * icon and stop text with no button drawable. Type 2 switches to the low-battery icon only for
     * battery_alert events, uses the locate text with a location icon and starts vibration. Any
     * other type finishes the activity.
     */
    private void updateAlertView() {


        int alertImageRid = R.drawable.ic_timeline_alert_sos;
        String alertActionString = null;





        if(alertType == 3) {
            alertImageRid = R.drawable.ic_timeline_alert_fmp;
            alertActionString = resources.getString(R.string.geofence_alert_action_stop);
            actionView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0 );
        } else if(alertType == 2) {

            if("battery_alert".equals(alertEvent.getType())) {
                alertImageRid = R.drawable.ic_timeline_alert_low_battery;
            }
            alertActionString = resources.getString(R.string.geofence_alert_action_locate);
            actionView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_timeline_location_icon, 0,0,  0);

            alertId = alertEvent.getMemberId();
            startVibration();



        } else {
            finish();
        }


        // The member is looked up by alertId. Glide preloads the photo, and EventImageLoadListener
        // is given the member to use when loading completes.
        UserInfo memberItem =  UgsDBHelper.getMember(context, alertId);


        RequestBuilder<Drawable> requestBuilder = Glide.with(context).asDrawable();
        requestBuilder.load(Uri.parse(memberItem.getPhotoUrl()));

        requestBuilder.listener(new EventImageLoadListener(this, memberItem));
        requestBuilder.preload();
        actionView.setText(alertActionString);
        alertImageView.setImageDrawable(resources.getDrawable(alertImageRid, null));

        kidNameView.setText(memberItem.getName());
    }



    /**
     * Any earlier vibration is cancelled before a new one starts, so a repeated alert restarts the
     * pattern rather than overlapping it.
     */
    private void startVibration() {
        if(vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(vibrationPattern, -1);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_alert);

        // These flags let the alert show over the lock screen, dismiss the keyguard, turn the
        // screen on and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        context = this;
        resources = context.getResources();
        kidNameView = (TextView) findViewById(R.id.kid_name);
        kidImageView = (ImageView) findViewById(R.id.kid_image);
        alertImageView = (ImageView) findViewById(R.id.alert_image);

        actionView = (TextView) findViewById(R.id.alert_action);
        actionView.setOnClickListener(new AlertActionClickListener( this));

        handleIntent(getIntent());
    }



    /**
     * Cancels notification 5, the same id that AlertActionClickListener cancels before it opens
     * the map.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        NotificationHelper.getInstance(context).cancelNotification(context, 5, null);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }



    /**
     * An alert delivered to a running instance goes through the same handling as the first one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            // StartAlert sets type 3, reports action 0 for the watch id and shows the stop view.
            // StopAlert closes the screen unless it is showing a type 2 event alert, and any other
            // action is treated as a type 2 event alert carried in the "alert" extra.
            if("com.welrerio.bwcompanion.tracker.agents.geofence.StartAlert".equals(action)) {
                alertType = 3;
                alertId = intent.getStringExtra(MessageKeys.watchIdKey);
               reportAlertAction(0);

                updateAlertView();
            } else if("com.welrerio.bwcompanion.tracker.agents.geofence.StopAlert".equals(action)) {
                if(alertType != 2) {
                    finish();
                }
            } else {
                alertType = 2;
                alertEvent = intent.getParcelableExtra("alert");
                updateAlertView();
            }
        } else {
            finish();
        }
    }



    /**
     * Builds a topic from the user pair for alertId, the gen segment and alert_device, and a
     * message from the supervisor id, alertId and the action type. Both are dispatched as
     * action_alert_tracker through CallbackRegistry. Action 1, sent from the stop button, also
     * finishes the screen, while action 0, sent when the alert starts, leaves it open.
     */
    void reportAlertAction(int actionType) {

        TopicBuilder topicBuilder = new TopicBuilder();
        topicBuilder.addPair("user", alertId);
        topicBuilder.addSegment("gen");
        topicBuilder.addLast("alert_device");
        String topicPath = topicBuilder.build();

        String json = MessageJson.alertDeviceMessage(UgsDBHelper.getSupervisorId(context),alertId, actionType);

        Bundle bundle = new Bundle();
        bundle.putString("mqtt_topic", topicPath);
        bundle.putString("mqtt_json_data", json);
        CallbackRegistry.dispatchUIAction("action_alert_tracker", 1, bundle);

        if(actionType == 1) {
            finish();
        }

    }

}
