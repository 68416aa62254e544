/*
 * Bridges the app's UI actions and the cloud messaging connection for the geofence agent. When
 * communication initialises (code 1000), it posts itself a connect message and registers as UI
 * listener for GeofenceActions.ACTIONS. onUIAction then turns each action into a local message on
 * this handler's looper, where handleMessage subscribes, unsubscribes or publishes the bundle's
 * payload through the CommunicationService2 binder. Inbound cloud messages (1004) are routed by
 * URI either to an alert activity or to CallbackRegistry listeners. Connection state lives in
 * static flags shared by all instances.
 */
package com.welrerio.bwcompanion.tracker.agents.geofence;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.welrerio.bwcompanion.tracker.utils.StatusJsonBuilder;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.welrerio.warecommgr.AppUtils;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.ConnectionOptions;
import com.welrerio.warecommgr.agent.AgentHandler;
import com.welrerio.warecommgr.aidl.CommunicationService2;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import com.welrerio.warecommgr.listener.UIActionListener;
import com.welrerio.warecommgr.cloud.mqtt.MemberProvider;
import com.sprint.watchmego.R;
import app.connection.MessageKeys;
import app.core.wearable.device.state.AppPreferences;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceMsgHandler extends AgentHandler implements UIActionListener{
	private static final String TAG = "GeofenceMsgHandler";
	
	private static final String GEOFENCE_AGENT_NAME =  "geofence_agent";
	
	/**
	 * Process-wide connection manager: connect, subscribe and unsubscribe go through it, while
	 * publishing a payload goes through mBinder instead.
	 */
	private ConnectionManager mWManager = ConnectionManager.getInstance();
	/**
	 * Instance of {@link CommunicationService2}
	 */
	private  CommunicationService2 mBinder = null;
	
	 /**
     * local message to subscribe to a topic
     */
    public static final int LOCAL_MSG_SUBSCRIBE_TOPIC = 0x07;
    
    /**
     * Local codes occupy 0x01 to 0x09 and share one switch in handleMessage with the 1000-range
     * connection codes, so the two sets must not overlap.
     */
    public static final int LOCAL_MSG_CONNECT_TO_CLOUD = 0x02;
    
    public static final int LOCAL_MSG_UNSUBSCRIBE_TOPIC = 0x03;
    /**
     * local message to post alert tracker
     */
    public static final int LOCAL_MSG_ALERT_TRACKER = 0x08;
    public static final int LOCAL_MSG_SAFEZONE_CRUD = 0x01;
    public static final int LOCAL_MSG_SET_ARN      =           0x09;
    public static final int LOCAL_MSG_FORGOT_WATCH = 0x04;
    public static final int LOCAL_MSG_SYNC_KIDS_CONTACTS = 0x05;
    public static final int LOCAL_MSG_LOCATION_REQUEST = 0x06;
    
    private Context  mContext;
    /**
     * Static flags shared by every instance: 1001 sets both true, 1002 clears both, and 1011/1012
     * toggle only mConnected.
     */
    private static boolean mStartSendingData = false;
    private static boolean mConnected = false;

    /**
     * Current handler instance, registered as UI action listener
     */
    private static GeofenceMsgHandler mHandler = null;
    
    /**
     * @param looper
     *            message loop
     * @param context
     *            caller context
     * @param iCommService2
     *            {@link CommunicationService2} instance used to publish data
     */
    public GeofenceMsgHandler(Looper looper, Context context, CommunicationService2 iCommService2, boolean initialSync) {
        super(looper);
        mContext = context;
        // Overwrites the static mHandler, so the most recently constructed instance is the one
        // registered and unregistered on codes 1000 and 1010.
        mHandler = this;
        mBinder = iCommService2;
        // Sets the MemberProvider authority from a string resource at construction.
        MemberProvider.setAuthority(context.getString(R.string.ugs_db_provider_name));
        }
    
    
    
	@Override
	public String getDisplayName() {
		return GEOFENCE_AGENT_NAME;
	}

	@Override
	public boolean isInitialSyncRequired() {
		return false;
	}

	@Override
	public String getName() {
		return GEOFENCE_AGENT_NAME;
	}

	@Override
	public String[] getReceiverUris() {
		// Each URI here has a matching branch in the 1004 case of handleMessage, which compares
		// the incoming EXTRAS_URI against these same prefixed strings.
		return new String[] {
				AppUtils.prefixed("/group/#/events/battery_status"),
				AppUtils.prefixed("/group/#/events/battery_alert"),
				AppUtils.prefixed("/group/#/events/safezone"),
				AppUtils.prefixed("/group/#/events/location"),
				AppUtils.prefixed("/group/#/events/sos"),
				AppUtils.prefixed("/group/#/events/wear_alert"),
				AppUtils.prefixed("/group/#/ugs/user_update"),
				AppUtils.prefixed("/group/#/gen/status/swupdate"),
				AppUtils.prefixed("/group/#/gen/settings/ack"),
				AppUtils.prefixed("/user/#/gen/alert_device"),
		};
	}
	
	/**
     * connect cloud to broker.
     */
    private void connectToMsgCloud() {
    	// Does nothing when already connected, so repeated LOCAL_MSG_CONNECT_TO_CLOUD messages
    	// don't start a second connect; initCloud always runs before connect.
    	if(!mWManager.isConnected()) {
	    	mWManager.initCloud(mContext);
	    	ConnectionOptions options = new ConnectionOptions();
	        options.setProtocolType(4);
	        
	    	mWManager.connect(mContext, null, options, null);
    	}
    }
    
    /**
     * Send data to entered topic
     * 
     * @param data bundle holding the topic and the JSON payload
     */
    private void sendDataToTopic(Bundle data) {
        // Both keys are required: a missing mqtt_json_data fails in getBytes with a
        // NullPointerException, which neither catch block handles, while a RemoteException from
        // the binder is only printed.
        try {
            String topic = data.getString("mqtt_topic");
            String mqttData = data.getString("mqtt_json_data");
            mBinder.sendPayload(topic, mqttData.getBytes("UTF-8"));
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
    
    private void sendStatusInfo() {
        // Publishes the StatusJsonBuilder JSON to a topic built from the current group id: a group
        // pair, an events segment, then status as the last segment, using the same bundle keys
        // sendDataToTopic reads.
        String group_id = AppPreferences.getCurrentGroupId(mContext);
        JSONObject jsonobj = StatusJsonBuilder.buildStatusMessage(mContext);
        String mqttData = jsonobj.toString();
        Bundle data = new Bundle();
        AppUtils.TopicBuilder topicBuilder = new AppUtils.TopicBuilder();
        topicBuilder.addPair("group",group_id);
        topicBuilder.addSegment("events");
        topicBuilder.addLast("status");
        String statusTopic = topicBuilder.build();
		
        data.putString("mqtt_topic",statusTopic );
        data.putString("mqtt_json_data",mqttData);
        sendDataToTopic(data);
    }
    
    

	@Override
	public void handleMessage(Message msg) {
		
        Bundle data = null;

        switch (msg.what) {
        case LOCAL_MSG_CONNECT_TO_CLOUD: {
            if (mWManager == null) {
                return;
            }
            connectToMsgCloud();
            break;
        }
        // server connection established
        case 1001: {
            mStartSendingData = true;
            mConnected = true;
            // Publishes the current status once for each connection-established message.
            sendStatusInfo();
            break;
        }
        // server disconnected
        case 1002: {
            mStartSendingData = false;
            mConnected = false;
            break;
        }
        // network went offline
        case 1011:{
        	mConnected = false;
        	break;
        }
        // network came online
        case 1012:{
        	mConnected = true;
        	break;
        }
        case LOCAL_MSG_UNSUBSCRIBE_TOPIC:
            if (mWManager == null){
                return;
            }
            data = (Bundle) msg.obj;
            // getBoolean returns false when the key is absent, so disconnect is false unless the
            // caller sets it.
            boolean disconnect = data.getBoolean("mqtt_disconnect_cloud");
            // Here "topic" holds a String array, whereas the subscribe case reads the same key as
            // a single String.
            String[] topics = data.getStringArray("topic");
            mWManager.sendCloudMessage(topics, mContext,disconnect);
            break;
        case LOCAL_MSG_SUBSCRIBE_TOPIC:
            if (mWManager == null){
                return;
            }
            data = (Bundle) msg.obj;
            String mqtt_topic = data.getString("topic");
            mWManager.sendCloudMessage(mqtt_topic, mContext);
            break;
        // These six actions arrive with mqtt_topic and mqtt_json_data already in the bundle and
        // are published unchanged; nothing is added to the payload.
        case LOCAL_MSG_SYNC_KIDS_CONTACTS:
        case LOCAL_MSG_LOCATION_REQUEST:
        case LOCAL_MSG_FORGOT_WATCH:
        case LOCAL_MSG_SAFEZONE_CRUD:
        case LOCAL_MSG_ALERT_TRACKER:
        case LOCAL_MSG_SET_ARN: {
            data = (Bundle) msg.obj;
            sendDataToTopic(data);

        }
        break;
        
        // message received from the cloud
        case 1004: {
            data = (Bundle) msg.obj;
            // Cloud messages without a bundle are dropped.
            if (data == null)
                return;
            String uri = data.getString("com.welrerio.warecommgr.agent.EXTRAS_URI");
            // Matching is exact string equality against the prefixed patterns from
            // getReceiverUris, so a URI matching none of the branches is ignored.
            if (AppUtils.prefixed("/user/#/gen/alert_device").equals(uri)) {
				try {
					byte[] jsonData = data.getByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA");	
					String payload = new String(jsonData,"UTF-8");
					// A payload missing data, alert_type or from throws JSONException, which is
					// caught and printed, so no activity is started.
					JSONObject jsobj = new JSONObject(payload);
					JSONObject msgobj = jsobj.getJSONObject("data");
					
					int alert_type = msgobj.getInt("alert_type");
					Intent stopalert = new Intent();
					// mContext is typed only as Context, and starting an activity from a
					// non-Activity context requires this flag.
					stopalert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					stopalert.putExtra("stop_alert",alert_type);
					// The alerting watch is the message's sender; EventAlertActivity shows that member.
					stopalert.putExtra(MessageKeys.watchIdKey, msgobj.getString("from"));
					// Limits resolution of the StartAlert/StopAlert actions to this app's own
					// package.
					stopalert.setPackage(mContext.getApplicationContext().getPackageName());
					// alert_type 1 selects StopAlert; any other value, for example 2, selects
					// StartAlert, and the raw value still travels in the stop_alert extra.
					if(alert_type == 1) {
						stopalert.setAction("com.welrerio.bwcompanion.tracker.agents.geofence.StopAlert");
					} else {
						stopalert.setAction("com.welrerio.bwcompanion.tracker.agents.geofence.StartAlert");
					}
					mContext.startActivity(stopalert);
				} catch (ActivityNotFoundException e) {
					TrackerLog.error(TAG,"FIXME : No activity found");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            } else if (AppUtils.prefixed("/group/#/events/battery_status").equals(uri) 
            		|| AppUtils.prefixed("/group/#/events/battery_alert").equals(uri) 
            		|| AppUtils.prefixed("/group/#/events/safezone").equals(uri) 
            		|| AppUtils.prefixed("/group/#/events/location").equals(uri) 
            		|| AppUtils.prefixed("/group/#/events/wear_alert").equals(uri)
            		|| AppUtils.prefixed("/group/#/events/sos").equals(uri)) {
				
				// All six event URIs share the MQTT_EVENT action and pass the original bundle, URI
				// included.
				CallbackRegistry.dispatchUriAction("com.welrerio.wearable.MQTT_EVENT", 1, data);
				
			} else if (AppUtils.prefixed("/group/#/ugs/user_update").equals(uri)) {
				CallbackRegistry.dispatchUriAction("user_action", 1, data);
				
			} else if (AppUtils.prefixed("/group/#/gen/status/swupdate").equals(uri)) {
				CallbackRegistry.dispatchUriAction("com.welrerio.wearable.USER_SW_UPDATE", 1, data);
				
			} else if (AppUtils.prefixed("/group/#/gen/settings/ack").equals(uri)) {
				CallbackRegistry.dispatchUriAction("com.welrerio.wearable.DEVICE_CONFIGURATION", 1, data);
				
			}
            break;
        }
        // communication initialised
        case 1000: {
			// Queuing the connect instead of calling it directly lets the listener registration
			// below finish first on this looper.
			sendEmptyMessage(LOCAL_MSG_CONNECT_TO_CLOUD);
			CallbackRegistry.registerUIListener(mHandler, GeofenceActions.ACTIONS);
			break;
		}
		// communication cleaned up
		case 1010: {
			// Unregisters the static mHandler, which is the last constructed instance and not
			// necessarily this one.
			CallbackRegistry.unregisterUIListener(mHandler);
			break;
		}


        }
		
	}

	@Override
	public void onUIAction(String action, int type, Bundle data) {
		TrackerLog.debug(TAG, "onUIAction Enter: Action: " + action);
		// Null bundles are stopped here because the cases these actions post to read keys from
		// msg.obj without checking it for null.
		if (null == data) {
        	TrackerLog.error(TAG,"onUIAction Bundle data is null");
        	return;
        }
		// Every string in GeofenceActions.ACTIONS has a case; posting through Message.obtain moves
		// the work from the caller's thread onto this handler's looper.
		switch (action) {
		case "action_subscribe_topic":
			Message.obtain(this, LOCAL_MSG_SUBSCRIBE_TOPIC, data).sendToTarget();
			break;
		case "action_kids_contacts_sync":
			Message.obtain(this, LOCAL_MSG_SYNC_KIDS_CONTACTS, data).sendToTarget();
			break;
		case "action_location_request":
			Message.obtain(this, LOCAL_MSG_LOCATION_REQUEST, data).sendToTarget();
			break;
		case "action_unsubscribe_topics":
			Message.obtain(this, LOCAL_MSG_UNSUBSCRIBE_TOPIC, data).sendToTarget();
			break;
		case "action_safezone_crud":
			Message.obtain(this, LOCAL_MSG_SAFEZONE_CRUD, data).sendToTarget();
			break;
		case "com.welrerio.wearable.FORGET_WATCH":
			Message.obtain(this, LOCAL_MSG_FORGOT_WATCH, data).sendToTarget();
			break;
		case "action_connect_cloud":
			Message.obtain(this, LOCAL_MSG_CONNECT_TO_CLOUD, data).sendToTarget();
			break;
		case "action_alert_tracker":
			Message.obtain(this, LOCAL_MSG_ALERT_TRACKER, data).sendToTarget();
			break;
		case "action_set_ARN":
			Message.obtain(this, LOCAL_MSG_SET_ARN, data).sendToTarget();
			break;
		// Actions outside the registered list are ignored.
		default:
			break;
		}
		
	}

}
