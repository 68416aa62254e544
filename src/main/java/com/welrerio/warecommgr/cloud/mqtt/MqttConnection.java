/*
 * Process-wide singleton that holds one AWS IoT MQTT session for the device. connect(Context,
 * ConnectionCallback) must run first: it builds the handlers, stores the application context,
 * reporter and callback, sets the keep-alive, picks the keystore directory, and loads or downloads
 * the client certificate. connect(Context) then reads the endpoint and client id saved by that
 * download and opens the session. Status, delivery and message events go to the listener classes,
 * which write back into the package-visible fields. On watch builds, each event re-arms a ping
 * alarm so that a publish reaches the broker shortly before each keep-alive window ends.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.iot.AWSIotCertificateException;
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;

import com.welrerio.warecommgr.ConnectionCallback;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.ServerConfig;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.storage.CommPreferences;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttConnection implements IotClient {
    private static final String TAG = "AWSIotMqttClient";
    /**
     * Static and shared keep-alive interval passed to the MQTT client; updateKeepAlive rewrites it
     * together with keepAliveMillis.
     */
    public static int keepAliveSeconds = 240;
    /**
     * Delay for the ping alarm: with the default 240 s this is (240 - 10) * 1000 = 230000 ms.
     */
    static long keepAliveMillis = (keepAliveSeconds - 10) * 1000; // 10 seconds less than the keep-alive interval
    /**
     * Becomes true when isSpecialCarrier finds a TelephonyManager or after connect(Context)
     * recomputes the keep-alive; while it is true, connect(Context) skips that recompute.
     */
    private static boolean hasSimCard = false;
    private static final AWSIotMqttQos qos = AWSIotMqttQos.QOS1;
    private static MqttConnection instance = new MqttConnection();
    private String connectorPath = "/api/iot/connector?ugs_token=";

    Context context;

    Handler mainHandler;
    private Handler pingHandler;
    AlarmManager.OnAlarmListener pingAlarmListener;

    private AWSIotMqttManager awsClient = null;
    /**
     * Written by ConnectionStatusListener and read by subscribe, unsubscribe and restartPingAlarm;
     * volatile makes each write visible to other threads at once.
     */
    volatile boolean connected = false;
    ConnectionCallback connectionCallback = null;
    ConnectionManager statusReporter = null;
    private String keystorePath = null;
    private boolean isWatch = false;
    /**
     * The three listeners are created along with the instance and reused by every session, so each
     * of them reports back into this singleton.
     */
    private AWSIotMqttMessageDeliveryCallback deliveryListener = new DeliveryStatusListener(this);
    private AWSIotMqttNewMessageCallback messageListener = new IncomingMessageListener(this);
    private AWSIotMqttClientStatusCallback connectionStatusListener = new ConnectionStatusListener(this);
    AlarmManager alarmManager;

    private MqttConnection() {
    }

    public static MqttConnection getInstance() {
        return instance;
    }

    /**
     * Returns the stored certificate keystore when the file holds the expected alias, otherwise
     * downloads a new one. Any failure leaves keyStore null, and the finally block then reports it
     * once with err_code. The code is 10 for certificate or SDK client errors, and 7 when the
     * exception's cause message is "7", which is the invalid-token case from downloadKeyStore.
     * Otherwise it is 9, which also covers a null download result.
     */
    private KeyStore loadKeyStore(Context context) {
        KeyStore keyStore = null;
        int err_code = 9;

        try {
            if (AWSIotKeystoreHelper.isKeystorePresent(keystorePath, "keystore_name") &&
                    AWSIotKeystoreHelper.keystoreContainsAlias("keystore_cert_id", keystorePath, "keystore_name", "keystore_password")) {
                keyStore = AWSIotKeystoreHelper.getIotKeystore("keystore_cert_id", keystorePath, "keystore_name", "keystore_password");
            } else {
                keyStore = downloadKeyStore(context);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (AWSIotCertificateException e) {
            e.printStackTrace();
            // A certificate the SDK rejects is removed from disk, so the next call finds no
            // keystore and downloads again.
            deleteKeyStoreFile();
            err_code = 10;
        } catch (AmazonClientException e) {
            e.printStackTrace();
            deleteKeyStoreFile();
            err_code = 10;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            deleteKeyStoreFile();
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getCause() !=  null) {
                if (String.valueOf(7).equals(e.getCause().getLocalizedMessage()))
                    err_code = 7;
            }

        } finally {
            if (keyStore == null) {
                statusReporter.handleConnectionEvent(4, 2, err_code);
                if (connectionCallback != null) {
                    connectionCallback.onError(new Throwable("keystore not found or invalid"), err_code);
                }
            }
        }

        return keyStore;
    }

    /**
     * Keeps the keystore in the app cache directory; without one it throws, and connect(Context,
     * ConnectionCallback) does not catch that exception.
     */
    private String getKeystoreDir(Context mContext) {
        String keystorePath;
        if (mContext.getCacheDir() != null) {
            keystorePath = mContext.getCacheDir().getPath();
        } else {
            // no cache directory to keep the keystore in
            WearableLog.debug(TAG, "**************************** FIX ME IMMEDIATELY  **************************");
            WearableLog.debug(TAG, "*                                                                         *");
            WearableLog.debug(TAG, "*     not able to find cache directory to store iot keysote              *");
            WearableLog.debug(TAG, "*                                                                         *");
            WearableLog.debug(TAG, "***************************************************************************");
            throw new NullPointerException("Key store path is NULL");
        }
        return keystorePath;
    }


    /**
     * Chooses keepAliveSeconds. Non-watch builds always use 240. A watch with a negative stored
     * value on a carrier matched by isSpecialCarrier gets 1200, and a watch with a positive stored
     * value uses that value. Any other watch case keeps the current value. For example, a stored
     * 600 gives keepAliveMillis = (600 - 10) * 1000 = 590000.
     */
    private void updateKeepAlive(Context context) {

        if (!isWatch) {
            //not a watch
            keepAliveSeconds = 240;
        } else if (CommPreferences.getMqttKeepAlive(context) < 0 && isSpecialCarrier(context)) {
            keepAliveSeconds = 1200; //20 minutes
        } else if (CommPreferences.getMqttKeepAlive(context) > 0) {
            // stored keep-alive
            keepAliveSeconds = CommPreferences.getMqttKeepAlive(context);
        }

        keepAliveMillis = (keepAliveSeconds - 10) * 1000;
    }

    /**
     * Reads the SIM operator code by reflection on TelephonyManager.getSimOperatorNumeric and
     * compares it with two fixed codes; any reflection or lookup failure returns false.
     */
    private boolean isSpecialCarrier(Context context) {
        try {
            boolean status = false;

            TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String simOperatorName = null;
            if (tm != null) {
                Method getSimOperatorNumericMethod = TelephonyManager.class.getDeclaredMethod("getSimOperatorNumeric");
                getSimOperatorNumericMethod.setAccessible(true);
                String numericOperator = (String) getSimOperatorNumericMethod.invoke(tm);
                WearableLog.debug(TAG, "sim operator name : " + numericOperator);
                simOperatorName = numericOperator;
                hasSimCard = true;
            } else {
                hasSimCard = false;
                WearableLog.debug(TAG, "**ERROR!!  TELEPHONY-MANAGER is  **NULL**");
            }

            if (simOperatorName != null) {
                status = (simOperatorName.equals("310120") ||
                        simOperatorName.equals("312530"));
            }

            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Posts {"device":{"type":"watch" or "mobile","id":lower-cased serial}} to the connector URL
     * with the member token. A body code of 200 with iotConnection saves the endpoint and client
     * id to preferences and replaces the stored certificate. A code of 401 or 498 throws with
     * cause "7", and any other code throws a plain exception. A null HTTP result returns null. The
     * code checked is the JSON field, not the HTTP status.
     */
    @SuppressLint("MissingPermission")
    private KeyStore downloadKeyStore(Context context) throws Exception {
        WearableLog.debug(TAG, "download key store");
        String memberId = MemberProvider.getMemberId(context);
        String access_token = MemberProvider.getMemberToken(context, memberId);

        String type = isWatch ? "watch" : "mobile";

        JSONObject device = new JSONObject();
        device.put("type", type);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Build.getSerial throws SecurityException without the phone-state permission;
            // loadKeyStore's generic catch then reports code 9.
            device.put("id", Build.getSerial().toLowerCase()); // API level 26 onwards
        } else {
            device.put("id", Build.SERIAL.toLowerCase());
        }

        String deviceInfo = new JSONObject()
                .put("device", device)
                .toString();
        String downloadUrl = ServerConfig.getUgsUrl(context) + connectorPath + access_token;
        String response = postJson(downloadUrl, deviceInfo);
        if (response != null) {
            JSONObject responseObj = new JSONObject(response);
            int responseCode = responseObj.getInt("code");
            if (responseCode == 200 && responseObj.has("iotConnection")) {
                JSONObject iotConnection = responseObj.getJSONObject("iotConnection");
                JSONObject certificate = iotConnection.getJSONObject("certificate");
                String clientCertificate = certificate.getString("clientCertificate");
                String privateKey = certificate.getString("privateKey");
                String endPoint = iotConnection.getString("endpoint");
                String clientId = iotConnection.getString("clientId");
                CommPreferences.setIotEndPoint(this.context, endPoint);
                CommPreferences.setIotClientId(this.context, clientId);

                WearableLog.debug(TAG, "Keystore Certificate downloaded");

                // Removing the old alias first lets the save below write the new certificate under
                // the same alias.
                if (AWSIotKeystoreHelper.isKeystorePresent(keystorePath, "keystore_name")) {
                    //delete existing cert
                    AWSIotKeystoreHelper.deleteKeystoreAlias("keystore_cert_id", keystorePath, "keystore_name", "keystore_password");
                }

                AWSIotKeystoreHelper.saveCertificateAndPrivateKey("keystore_cert_id", clientCertificate, privateKey, keystorePath, "keystore_name", "keystore_password");
                return AWSIotKeystoreHelper.getIotKeystore("keystore_cert_id", keystorePath, "keystore_name", "keystore_password");
            }
            else if (responseCode == 401 || responseCode == 498) {
                WearableLog.debug(TAG, "invalid aunthetication");
                // loadKeyStore matches the cause message "7" and reports error code 7.
                Exception e = new Exception("Keystore certificate download failed, due to invalid token", new Throwable(String.valueOf(7)));
                throw e;
            }
            WearableLog.debug(TAG, "Keystore certificate download failed");
            Exception e = new Exception("Keystore certificate download failed");
            throw e;
        }
        return null;
    }

    @Override
    public void connect(Context context, ConnectionCallback callback) {
        WearableLog.debug(TAG, "AWS Iot MQTT Instantiate");
        mainHandler = new Handler();
        pingHandler = new Handler();
        this.context = context.getApplicationContext();
        this.connectionCallback = callback;
        statusReporter = ConnectionManager.getInstance();
        isWatch = ConnectionManager.isWatch();
        WearableLog.debug(TAG, "is watch build = " + isWatch);
        updateKeepAlive(context);
        keystorePath = getKeystoreDir(this.context);
        loadKeyStore(context);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The ping alarm listener needs API 24; on older versions it stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pingAlarmListener = new PingAlarmListener(this);
        }
    }

    /**
     * Re-arms the keep-alive ping on watch builds only. Pending resets are cleared first, so a
     * burst of events leaves at most one PingAlarmResetTask queued. None is queued while
     * disconnected, so the alarm already set is not pushed back. It needs the pingHandler created
     * by connect(Context, ConnectionCallback).
     */
    @SuppressLint("NewApi")
    final void restartPingAlarm() {
        if (! isWatch) {
            return;
        }

        Handler h = this.pingHandler;
        h.removeCallbacksAndMessages(null);

        if (connected) {
            h.post(new PingAlarmResetTask(this));
        }
    }

    /**
     * Opens the session, with synchronized serializing concurrent connect calls. It stops early
     * when no keystore can be loaded, a case loadKeyStore has already reported. It also stops,
     * reporting code 9, when the endpoint or client id saved by downloadKeyStore is missing. Each
     * call builds a new AWSIotMqttManager and replaces awsClient.
     */
    @Override
    public synchronized void connect(Context context) {
        WearableLog.debug(TAG, "AWS Iot MQTT - Connect");
        // Recomputes the keep-alive at most once while hasSimCard stays true.
        if (!hasSimCard) {
            updateKeepAlive(context);
            hasSimCard = true;
        }

        KeyStore keyStore = loadKeyStore(context);
        if (keyStore == null)
            return;

        String endPoint = CommPreferences.getIotEndPoint(context);
        String clientId = CommPreferences.getIotClientId(context);
        if (endPoint == null || clientId == null) {
            statusReporter.handleConnectionEvent(4, 2, 9);
            if (connectionCallback != null) {
                connectionCallback.onError(new Throwable("keystore not found or invalid"), 9);
            }
            return;
        }

        awsClient = new AWSIotMqttManager(clientId, endPoint);
        if (isWatch) {
            awsClient.setMaxAutoReconnectAttempts(2);
        }

        WearableLog.debug(TAG, "KEEP ALIVE = " + keepAliveSeconds);
        awsClient.setKeepAlive(keepAliveSeconds);
        // With auto-reconnect and the offline publish queue turned off, a dropped session stays
        // down until connect is called again, and nothing published while disconnected is queued.
        awsClient.setAutoReconnect(false);
        awsClient.setOfflinePublishQueueEnabled(false);
        awsClient.connect(keyStore, connectionStatusListener);
    }

    /**
     * Subscribes at QoS 1 with the shared message listener only while connected. Otherwise, and on
     * any exception, the topic is skipped and the caller gets no result.
     */
    @Override
    public void subscribe(String topic) {
        try {
            WearableLog.debug(TAG, "Subscribing topic : " + topic);
            if (connected) {
                awsClient.subscribeToTopic(topic, qos, messageListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the keystore file rather than just the alias, so loadKeyStore's presence check fails
     * and the next load downloads again; failures are only logged.
     */
    private void deleteKeyStoreFile() {
        try {
            if (keystorePath != null) {
                File keystoreFile = new File(keystorePath + "/keystore_name");
                if (keystoreFile.exists()) {
                    boolean isFileDeleted = keystoreFile.delete();
                    WearableLog.debug(TAG, "Keystore Path : " + keystoreFile.getAbsolutePath() + " Keystore deleted status : " + isFileDeleted);
                } else {
                    WearableLog.debug(TAG, "Keystore Path : " + keystoreFile.getAbsolutePath() + " deleting keystore failed");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags each publish with the userData that DeliveryStatusListener reports on success. A JSON
     * payload with a data object gives {"timeStamp":..., "packet_type":9}, using data.timeStamp or
     * else the current time. For example, {"data":{"timeStamp":"123"}} yields
     * {"timeStamp":"123","packet_type":9}. The send sits in finally, so it happens however parsing
     * ends; without awsClient nothing is sent or reported.
     */
    @Override
    public void publish(String topic, byte[] payload) {
        WearableLog.debug(TAG, "AWS Iot MQTT - send data to topic : " + topic);
        // falls back to the topic when the payload carries no data timestamp
        String userData = topic;
        try {
            String timeStamp = new JSONObject(new String(payload, "UTF-8")).getJSONObject("data")
                    .optString("timeStamp", String.valueOf(System.currentTimeMillis()));
            userData = new JSONObject().put("timeStamp", timeStamp).put("packet_type", 9).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                if (awsClient != null) {
                    awsClient.publishData(payload, topic, qos, deliveryListener, userData);
                }

            } catch (AmazonClientException e1) {
                // The message is dropped here, with no delivery callback.
                WearableLog.debug(TAG, "AmazonClientException : disconnected or not yet connected !");
            }
        }

    }

    /**
     * Unsubscribes the topics in order and reports code 33 to the listener once the loop finishes.
     * When not connected the listener is never called. If a topic throws, the topics after it are
     * skipped and no result is reported.
     */
    @Override
    public void unsubscribe(String[] topics, UnsubscribeListener listener) {
        try {
            if (connected) {
                for (String t : topics) {
                    WearableLog.debug(TAG, "Un-Subscribing topic : " + t);
                    awsClient.unsubscribeTopic(t);
                }

                listener.onSuccess(33);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a synchronous JSON POST through a new OkHttpClient with a 30 s connect timeout and 2
     * min read and write timeouts, so it can block the caller that long. It returns the body text
     * whatever the HTTP status, or null on an I/O failure, which downloadKeyStore turns into a
     * null keystore.
     */
    private String postJson(String url, String json) {
        // the url carries the access token, so only the part before the query is logged
        String loggedUrl = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        WearableLog.debug(TAG, "REQ-URL : " + loggedUrl + "\nREQ-JSON : " + json);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String bodyStr = null;
        try {
            RequestBody body = RequestBody.create(JSON, json);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30L, TimeUnit.SECONDS);
            builder.readTimeout(2L, TimeUnit.MINUTES);
            builder.writeTimeout(2L, TimeUnit.MINUTES);
            OkHttpClient client = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(body);

            Request request = requestBuilder.build();
            Response response = client.newCall(request).execute();
            bodyStr = response.body().string();
            // the response body holds the private key, so it stays out of the log
            WearableLog.debug(TAG, "  REQ-URL     : " + loggedUrl
                    + ", REQ-JSON    : " + json
                    + ", RES-CODE    : " + response.code()
                    + ", RES-MESSAGE : " + response.message());
        } catch (IOException io) {
            io.printStackTrace();
        }
        return bodyStr;
    }

    /**
     * Without a prior connect(Context) that created awsClient there is no client to close. Reports
     * code 8, the same as a Disconnected status.
     */
    @Override
    public void disconnect() {

        WearableLog.debug(TAG, "Disconnecting the cloud connection");
        if (awsClient != null) {
            awsClient.disconnect();
        }
        statusReporter.handleConnectionEvent(4, 2, 8);

        // On a watch the certificate alias is deleted, so the next loadKeyStore finds no alias and
        // downloads a fresh certificate.
        if (isWatch && AWSIotKeystoreHelper.isKeystorePresent(keystorePath, "keystore_name")) {
            try {
                AWSIotKeystoreHelper.deleteKeystoreAlias("keystore_cert_id", keystorePath, "keystore_name", "keystore_password");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (connectionCallback != null) {
            connectionCallback.onDisconnected(8);
        }
    }
}
