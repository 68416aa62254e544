/*
 * Wraps one Paho MqttAsyncClient in a process-wide singleton that connects to the broker and
 * subscribes to the address given by ConnectionManager. It forwards incoming payloads and delivery
 * notices to ConnectionManager and reports state through ConnectionCallback. connect(Context,
 * ConnectionCallback) only builds the client; connect(Context) then starts the session. The
 * success callback for the connect token subscribes, registers AlarmReceiver and schedules a
 * repeating alarm whose broadcasts call ping. Token fields let onSuccess and onFailure tell which
 * asynchronous request finished, and lost connections, failed connects and completed disconnects
 * all pass through terminate.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerio.warecommgr.ConnectionCallback;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.Constants;
import com.welrerio.warecommgr.log.MqttBrokerConfig;
import com.welrerio.warecommgr.log.WearableLog;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT client class which is responsible for MQTT client creation and subscriptions, using the Eclipse Paho client.
 */
public class MqttCloudClient implements MqttCallback, IMqttActionListener, IotClient {
    private static final String TAG = MqttCloudClient.class.getName();

    private ConnectionManager connectionManager = ConnectionManager.getInstance();

    /**
     * Null until the first connect(Context, ConnectionCallback) succeeds and never reset in this
     * class, so later calls of that method return early.
     */
    private MqttAsyncClient client;

    // For abstracting callback
    private ConnectionCallback connectionListener = null;

    /**
     * Used to register the receiver, set alarms and send local broadcasts, so those steps need it
     * set by an earlier connect.
     */
    private Context context;
    // Specify the connection tokens

    IMqttToken connectToken = null;

    /**
     * Compared by identity in onSuccess and onFailure to tell which request a callback belongs to.
     */
    IMqttToken subscribeToken = null;

    IMqttToken publishToken = null;

    IMqttToken disconnectToken = null;

    IMqttToken pingToken = null;

    // For connect options
    MqttConnectOptions connectOptions = null;

    /**
     * Non-null exactly while registered, which prevents both a second registration and a second
     * unregister.
     */
    private AlarmReceiver alarmReceiver = null;

    private static MqttCloudClient INSTANCE = new MqttCloudClient();

    /**
     * Singleton instance of the Eclipse Paho Client
     */
    public static MqttCloudClient getInstance() {
        return INSTANCE;
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private void terminate() {

        // Alarm and receiver are stopped first so no further ping fires. State and listener then
        // get disconnect code 8, and finally a best-effort unsubscribe runs whose failure is only
        // logged.
        WearableLog.debug(TAG, "inside terminate");
        cancelAlarm(context);

        unregisterPingReceiver();

        connectionManager.handleConnectionEvent(4, 2, 8);
        if (connectionListener != null)
            connectionListener.onDisconnected(8);
        try {
            client.unsubscribe(connectionManager.getSubscribeAddress());

        } catch (MqttException e) {
            WearableLog.warn(TAG, "exception while unsuscribing : " + e.getMessage());
        }
        WearableLog.debug(TAG, "connection terminated");

    }

    /**
     * Cancels periodic ping messages for MQTT
     * 
     * @param context
     */
    private void cancelAlarm(Context context) {
        // Rebuilds a PendingIntent with the same action and request code 1000 as scheduleAlarm so
        // AlarmManager matches and cancels that same alarm.
        WearableLog.debug(TAG, "inside cancelAlarm() " + context);

        Intent intent = new Intent();
        intent.setAction(String.valueOf(1000));
        PendingIntent sender = PendingIntent.getBroadcast(context, 1000, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

        WearableLog.debug(TAG, "Alarm Canceled");
    }

    public boolean isConnected() {
        return (client != null && client.isConnected());
    }

    public void setContext(Context _context) {
        context = _context;
    }

    @Override
    public void connectionLost(Throwable cause) {
        WearableLog.debug(TAG, "connectionLost :" + cause);

        // Cleared before terminate so that a late callback carrying the old connect token no
        // longer matches in onSuccess or onFailure.
        connectToken = null;
        terminate();

        // Sent through LocalBroadcastManager, so only receivers registered with it inside this app
        // see the disconnect.
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent("welrerio.mqtt.action.CLOUD_DISCONNECTED"));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        WearableLog.debug(TAG, "Delivery completed to the server for token:" + token);
        // Each delivery acknowledged by the broker is reported to the service with code 1 and no
        // data.
        connectionManager.sendToService(1, null);
    }

    @Override
    public void disconnect() {
        if (client != null) {
            try {
                WearableLog.debug(TAG, "Disconnecting the cloud connection");

                client.unsubscribe(connectionManager.getSubscribeAddress());
                // Unsubscribe and disconnect are asynchronous; listeners hear code 8 now, and
                // onSuccess for disconnectToken later runs terminate.
                disconnectToken = client.disconnect(connectOptions, this);

                connectionManager.handleConnectionEvent(4, 2, 8);
                if (connectionListener != null)
                    connectionListener.onDisconnected(8);

                // Cleared so the next connect(Context) builds fresh options.
                connectOptions = null;
            } catch (MqttException e) {
                WearableLog.warn(TAG, "Exception disconnecting Mqtt : " + e);
                // After an exception, disconnection is reported only if the link is really down; a
                // live link leaves the state unchanged.
                if (!isConnected()) {
                    connectionManager.handleConnectionEvent(4, 2, 8);
                    if (connectionListener != null)
                        connectionListener.onDisconnected(8);
                }

            }
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        WearableLog.debug(TAG, "message arrived on topic:" + topic);
        byte[] payload = message.getPayload();
        // Payloads go to ConnectionManager unchanged, with the flag set to false.
        connectionManager.sendRaw(payload,false);

    }

    @Override
    public void onFailure(IMqttToken token, Throwable arg1) {
        WearableLog.debug(TAG, "onFailure of token:" + token + " exception : " + arg1);

        MqttException ex = (MqttException) arg1;
        // ConnectionManager is updated for every failed token before the code branches on which
        // request failed.
        connectionManager.handleConnectionEvent(4, 2, mapReasonCode(ex.getReasonCode()));

        if (token == connectToken) {
            if (connectionListener != null)
                connectionListener.onConnectFailed(arg1, mapReasonCode(ex.getReasonCode()));
            terminate(); // Stops the alarm etc.

        } else if (token == subscribeToken) {

            try {
                // A failed subscribe is followed by unsubscribing the same address while the
                // connection itself stays up.
                client.unsubscribe(connectionManager.getSubscribeAddress());
            } catch (MqttException e) {
                WearableLog.debug(TAG, "Exception to unsubscribe : " + e);
            }
            WearableLog.debug(TAG, "subscription failed");

        }
    }

    @Override
    public void onSuccess(IMqttToken token) {
        WearableLog.debug(TAG, "onSuccess of token:" + token);
        if (token == connectToken) {

            WearableLog.debug(TAG, "Connected");
            // Listeners are told of the connection before subscribing, so they hear of it even if
            // the subscribe call throws.
            connectionManager.updateConnectionState(4, 1);
            if (connectionListener != null)
                connectionListener.onConnected(4);
            try {
                String topic = connectionManager.getSubscribeAddress();
                // QoS 0 subscription, with context passed as the token's user data; its result
                // comes back through this listener.
                subscribeToken = client.subscribe(topic, 0, context, this);
                WearableLog.debug(TAG, "mSubsToken:" + subscribeToken + " Subscribing topic is:" + topic);
            } catch (MqttException e) {
                WearableLog.warn(TAG, "Exception while subscribing : " + e);
            }

            // The ping receiver and the alarm start even when the subscribe request threw.
            registerPingReceiver();
            scheduleAlarm(context);

        } else if (token == subscribeToken) {
            WearableLog.debug(TAG, "subscription succeeded");

        } else if (token == disconnectToken) {
            WearableLog.debug(TAG, "DisConnected");

            terminate();
        }

    }

    private void registerPingReceiver() {
        // The filter action "1000" matches the action set on the alarm intent, so alarm broadcasts
        // reach AlarmReceiver.
        if (alarmReceiver == null) {
            alarmReceiver = new AlarmReceiver();
            IntentFilter filter = new IntentFilter(String.valueOf(1000));
            context.registerReceiver(alarmReceiver, filter);
        }
    }

    @Override
    public void connect(Context _context, ConnectionCallback cb) {
        WearableLog.debug(TAG, "Instantiate");
        // When a client already exists it returns before storing cb, so a callback given on a
        // later call is ignored.
        if (client != null) {
            WearableLog.debug(TAG, "SyncClient already instantiated");
            return;
        }
        connectionListener = cb;

        try {

            // The device serial number becomes the MQTT client id, and the broker URL comes from
            // MqttBrokerConfig.
            String clientId = Build.SERIAL;
            String clientParam = MqttBrokerConfig.getBrokerUrl(_context);

            client = new MqttAsyncClient(clientParam, clientId, null);
            client.setCallback(this);
            // Reached only when construction succeeds; if it throws, client and context both stay
            // unset.
            setContext(_context);
        } catch (MqttException e) {
            WearableLog.error(TAG, "Exception while instantiate : " + e);
        }
    }

    public void ping(Context context) {
        // When connected, publishes Constants.maxByte to the ping address; when not, it stops the
        // alarm and receiver so the pings end.
        if (isConnected()) {
            MqttMessage msg = new MqttMessage();
            msg.setPayload(Constants.maxByte);
            try {
                String topic = connectionManager.getPingAddress();
                pingToken = client.publish(topic, msg);
                WearableLog.debug(TAG, "Ping token:" + pingToken + "Ping topic is:" + topic);

            } catch (MqttException e) {
                WearableLog.warn(TAG, "Exception occurred to ping : " + e);
            }

        } else {// Tear down the ping pong.
            WearableLog.debug(TAG, "MQTT not connected to ping ");
            cancelAlarm(context);
            unregisterPingReceiver();
        }
    }

    private void unregisterPingReceiver() {
        if (alarmReceiver != null) {
            context.unregisterReceiver(alarmReceiver);
            alarmReceiver = null;
        }
    }

    @Override
    public void connect(Context _context) {
        try {
            // Already-connected calls return at once; otherwise the client is built if needed,
            // using the listener stored earlier.
            if (isConnected()) {
                WearableLog.debug(TAG, "already connected using token :" + connectToken);
                return;
            }

            if (context == null) {
                context = _context;
            }
            if (client == null) {
                connect(context, connectionListener);

            }

            // A clean session keeps no subscriptions between sessions, which is why onSuccess
            // subscribes again after every connect; keep-alive is 240 seconds.
            connectOptions = new MqttConnectOptions();
            connectOptions.setCleanSession(true);
            connectOptions.setKeepAliveInterval(240);

            connectToken = client.connect(connectOptions, this);
            WearableLog.debug(TAG, "connect token is:" + connectToken);

        } catch (MqttException e) {
            WearableLog.error(TAG, "exception while connecting : " + e);
            // Synchronous connect errors are mapped to 7 or 9, the same way as asynchronous
            // failures in onFailure.
            connectionManager.handleConnectionEvent(4, 2, mapReasonCode(e.getReasonCode()));
            if (connectionListener != null)
                connectionListener.onConnectFailed(e.getCause(), mapReasonCode(e.getReasonCode()));
        }
    }

    public void scheduleAlarm(Context context) {
        Intent intent = new Intent();
        intent.setAction(String.valueOf(1000));
        PendingIntent sender = PendingIntent.getBroadcast(context, 1000, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires 216000 ms (216 s) from now and then every 216000 ms, inside the
        // 240 s keep-alive. RTC_WAKEUP wakes the device to deliver it.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 216000L,
                216000L, sender);
        WearableLog.debug(TAG, "Alarm Set");
    }

    @Override
    public void publish(String topic, byte[] payload) {
        // Publishes at QoS 1 only while connected; otherwise the payload is dropped with a log
        // line.
        if (isConnected()) {
            MqttMessage msg = new MqttMessage();
            msg.setPayload(payload);
            msg.setQos(1);
            try {
                publishToken = client.publish(topic, msg);
                WearableLog.debug(TAG, "Pulbishing token:" + publishToken + "Publishing topic is:" + topic);
            } catch (MqttException e) {
                WearableLog.warn(TAG, "Exception while sending data : " + e);
            }

        } else {
            WearableLog.debug(TAG, "Cannot send Data - Cloud is not connected");
        }
    }

    @Override
    public void subscribe(String topic) {
        WearableLog.info(TAG, "inside subscribeTopic");

        try {
            if (client != null) {

                // The topic is trimmed, and a null topic raises a NullPointerException that is
                // caught below; the final log line runs whatever the outcome.
                client.subscribe(topic.trim(), 1);
            }
        } catch (MqttException e) {
            WearableLog.error(TAG, "exception while subscribing : " + e.getMessage());
        } catch (NullPointerException e) {
            WearableLog.error(TAG, "topic not found to subscribe: " + topic);
        }

        WearableLog.info(TAG, "subscribed topic: " + topic);
    }

    @Override
    public void unsubscribe(String[] topics, UnsubscribeListener listener) {

        try {
            if (client != null) {
                // The caller's listener is wrapped in MqttActionAckListener together with this
                // client, and context is passed as the token's user data.
                client.unsubscribe(topics, context, new MqttActionAckListener(this, listener));

            }
        } catch (MqttException e) {
            WearableLog.error(TAG, "Exception while unsubscribing : " + e.getMessage());

        } catch (NullPointerException e) {
            WearableLog.error(TAG, "Topics not found to unsubscribe ");
        }
    }

    private int mapReasonCode(int reasonCode) {
        // Invalid client id, subscribe failure, server connect error, failed authentication and
        // not authorized map to 7; every other reason code maps to 9.
        switch (reasonCode) {
        case MqttException.REASON_CODE_INVALID_CLIENT_ID:
        case MqttException.REASON_CODE_SUBSCRIBE_FAILED:
        case MqttException.REASON_CODE_SERVER_CONNECT_ERROR:
        case MqttException.REASON_CODE_FAILED_AUTHENTICATION:
        case MqttException.REASON_CODE_NOT_AUTHORIZED:
            return 7;
        }

        return 9;
    }

}
