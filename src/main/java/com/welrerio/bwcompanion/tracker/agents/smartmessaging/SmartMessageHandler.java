/*
 * Bridges smart messages between the UI-action channel of CallbackRegistry and the communication
 * service binder, and does all of its work on the handler's looper thread. After the registration
 * message arrives, send requests that come through onUIAction are reposted as a local message, and
 * handleMessage encodes the JSON and passes it with its topic to the binder. Incoming data
 * messages go to handleIncomingData. It parses payloads addressed to the user message URI into a
 * flat Bundle and dispatches that Bundle as a SMART_MESSAGE action, while sent confirmations are
 * passed on unchanged. The other message codes only set or clear the connection flags.
 */
package com.welrerio.bwcompanion.tracker.agents.smartmessaging;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.welrerio.warecommgr.AppUtils;
import com.welrerio.warecommgr.aidl.CommunicationService2;
import com.welrerio.warecommgr.agent.AgentHandler;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import com.welrerio.warecommgr.listener.UIActionListener;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code SmartMessageHandler} sends smart messages to the cloud and dispatches the ones received from it.
 */
public class SmartMessageHandler extends AgentHandler implements UIActionListener {

    /**
     * Local message code for an outgoing send; its Bundle must hold the topic under "mqtt_topic"
     * and the JSON text under "mqtt_json_data".
     */
    public static final int LOCAL_MSG_SEND_SMART_MESSAGE = 4;
    private static final String TAG = "SmartMessageHandler";
    private static final String EVENT_AGENT_NAME = "smart_message_agent";
    private static final String EVENT_AGENT_DISPLAY_NAME = "Smart Messages";
    private Context mContext = null;
    private boolean mStartSendingData = false;
    private boolean mConnected = false;
    /**
     * Binder that outgoing payloads go through; the constructor sets it and nothing in this class
     * replaces it.
     */
    private CommunicationService2 mBinder = null;

    /**
     * {@code SmartMessageHandler} constructor.
     *
     * @param looper The Looper this handler runs on.
     */
    public SmartMessageHandler(Looper looper, Context context, CommunicationService2 binder, boolean channel) {
        // Messages posted to this handler, including those reposted by onUIAction, are processed
        // on this looper's thread.
        super(looper);
        mContext = context;
        mBinder = binder;
    }

    @Override
    public String[] getReceiverUris() {
        // handleIncomingData compares against the same prefixed URI, so data that arrives for any
        // other receiver is ignored there.
        return new String[] { AppUtils.prefixed("/user/#/msg") };
    }

    /**
     * {@code SmartMessageHandler} handles all internal messages sent/received.
     *
     * @param message The Message instance representing the message
     */
    @Override
    public void handleMessage(Message message) {
        Bundle data = null;
        switch (message.what) {
            case 1000:
                // From here on onUIAction is called for this action, until the unregister case
                // below ends it.
                CallbackRegistry.registerUIListener(this, new String[] { "com.welrerio.wearable.SMART_MESSAGE" });
                break;

            case 1002:
                mStartSendingData = false;
                mConnected = false;
                break;

            case 1001:
                mStartSendingData = true;
                mConnected = true;
                break;

            case 1003:
                // message.obj is cast to Bundle; a null object is logged and dropped in
                // handleIncomingData.
                handleIncomingData(1003, (Bundle) message.obj);
                break;

            case 1004:
                TrackerLog.debug(TAG,"inside MSG_AGENT_ON_DATA_RECEIVED");
                handleIncomingData(1004, (Bundle) message.obj);
                break;

            case 1012:
                mConnected = true;
                break;

            case 1011:
                mConnected = false;
                break;

            case 1010:
                CallbackRegistry.unregisterUIListener(this);
                break;

            case LOCAL_MSG_SEND_SMART_MESSAGE:
                // onUIAction posts this message only with a non-null Bundle, so data is set on
                // that path.
                data = (Bundle) message.obj;
                try {
                    String topic = data.getString("mqtt_topic");
                    String jsonData = data.getString("mqtt_json_data");
                    // The JSON text is sent as its UTF-8 bytes; for example, "{}" becomes two
                    // bytes.
                    byte[] payload = jsonData.getBytes("UTF-8");
                    mBinder.sendPayload(topic, payload);
                } catch (RemoteException e) {
                    // A failed binder call or encoding is only printed; the message is dropped and
                    // not retried.
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * {@code onUIAction} is called whenever the broadcasts arrives on {@code CallbackRegistry} that
     * are registered in registerUIListeners
     */
    @Override
    public void onUIAction(String action, int result, Bundle params) {
        TrackerLog.debug(TAG, "onUIAction Enter: " + "Action: " + action);

        switch (action) {
            case "com.welrerio.wearable.SMART_MESSAGE":
                if (null != params) {
                    // Posting to this handler, rather than calling the binder here, moves the send
                    // onto the handler's looper thread; a null params Bundle is dropped.
                    Message.obtain(this, LOCAL_MSG_SEND_SMART_MESSAGE, params).sendToTarget();
                }
                break;

            default:
                break;
        }
    }

    private void handleIncomingData(int messageType, Bundle data) {
        if (null == data) {
            TrackerLog.error(TAG, "Received data is null.");
            return;
        }

        switch (messageType) {
            case 1004:
                String receiver = data.getString("com.welrerio.warecommgr.agent.EXTRAS_URI");
                byte[] payload = data.getByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA");

               // Only payloads addressed to the user message URI are parsed; data for other
               // receivers falls through without logging.
               if (AppUtils.prefixed("/user/#/msg").equals(receiver)) {
                    try {
                        String strData = new String(payload, "UTF-8");
                        TrackerLog.error(TAG, "MQTT DATA ARRIVED : " + strData);
                        // The payload must be a JSON object whose "data" object holds every key
                        // read below; a missing key or malformed text throws JSONException, which
                        // is caught, and nothing is dispatched.
                        JSONObject jsonObject = new JSONObject(strData);
                        JSONObject dataNode = jsonObject.getJSONObject("data");

                        Bundle other = new Bundle();
                        other.putString("from", dataNode.getString("from"));
                        other.putString("to", dataNode.getString("to"));
                        other.putString("fileId", dataNode.getString("fileId"));
                        other.putString("messageFileUrl", dataNode.getString("messageFileUrl"));
                        other.putString("timeStamp", dataNode.getString("timeStamp"));
                        // fileType arrives as a JSON string and is stored as an int, e.g. "3"
                        // becomes 3. A non-numeric value throws NumberFormatException, which is
                        // caught below, and nothing is dispatched.
                        other.putInt("fileType", Integer.parseInt(dataNode.getString("fileType")));
                        other.putString("msgId", dataNode.getString("msgId"));

                        // Dispatched with result 1, and only after every field has been copied.
                        CallbackRegistry.dispatchUriAction("com.welrerio.wearable.SMART_MESSAGE", 1, other);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 1003:
                // The received Bundle is dispatched again, as it is, under the sent action.
                CallbackRegistry.dispatchUriAction("com.welrerio.wearable.SMART_MESSAGE_SENT", 1, data);
                break;

            default:
                TrackerLog.debug(TAG, "Invalid messageType");
                break;
        }

    }

    @Override
    public String getDisplayName() {
        return EVENT_AGENT_DISPLAY_NAME;
    }

    @Override
    public String getName() {
        return EVENT_AGENT_NAME;
    }

    @Override
    public boolean isInitialSyncRequired() {
        return false;
    }
}
