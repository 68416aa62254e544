/*
 * Receives push messages from CallbackRegistry for three URIs and turns them into local database
 * writes, notifications and local broadcasts. register stores the application context and installs
 * one shared AgentMessageListener, which sends each URI to a handler. Every handler decodes a
 * UTF-8 JSON payload from the bundle, reads its data object, and drops the message when its member
 * ID is not stored locally. register must run before messages can arrive, and since the listener
 * is static, at most one is registered at a time across instances.
 */
package app.mqtt;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connection.MessageKeys;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.db.UgsDBProvider;
import com.welrerio.bwcompanion.tracker.smartmessaging.NotificationHelper;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import com.welrerio.warecommgr.listener.UriActionListener;
import com.sprint.watchmego.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttUpdateHandler {

	/**
	 * Shared by all instances. As an inner-class object it keeps the MqttUpdateHandler that
	 * created it, so its handlers use that instance's appContext.
	 */
	private static AgentMessageListener listener;
	private static final String TAG = "MqttUpdateHandler";
	private Context appContext;

	public void register(Context context) {
		// Stores the application context rather than the given one, so an Activity is not held. It
		// is set on every call, even when a listener already exists.
		this.appContext = context.getApplicationContext();
		if (listener == null) {
			listener = new AgentMessageListener();
			CallbackRegistry.registerUriListener(listener, new String[] { "user_action", "com.welrerio.wearable.USER_SW_UPDATE", "com.welrerio.wearable.DEVICE_CONFIGURATION" });
		}
	}

	/**
	 * Clearing the static field lets a later register install a fresh listener; appContext is
	 * kept.
	 */
	public void unregister() {
		if (listener != null) {
			CallbackRegistry.unregisterUriListener(listener);
			listener = null;
		}
	}

	private void storeTrackerResponse(String memberId, TrackerInfo trackerInfo) {
		// A null row from toMemberValues skips both the insert and the broadcast. The supervisor's
		// own record raises updateUserDetails; any other member raises updateTracker with the
		// member ID.
		ContentValues contentValues = UgsDBHelper.toMemberValues(appContext, trackerInfo.getData(), UgsDBHelper.getSupervisorToken(appContext), null);
		if (contentValues != null) {
			appContext.getContentResolver().insert(UgsDBProvider.MEMBERS_URI, contentValues);
			if (UgsDBHelper.getSupervisorId(appContext).equals(memberId)) {
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("updateUserDetails"));
			} else {
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("updateTracker").putExtra(MessageKeys.watchIdKey, memberId));
			}
		}
	}

	private void handleSoftwareUpdate(Bundle bundle) {
		try {
			byte[] array = bundle.getByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA");
			// UTF-8 is always supported on Java, so this catch is only needed because this String
			// constructor declares the checked exception.
			String data = new String(array, "UTF-8");
			JSONObject parentOb = new JSONObject(data);
			// The payload must be an object holding a data-key object. Otherwise JSONException
			// ends the handler with only a stack trace, and no broadcast is sent.
			JSONObject child = parentOb.getJSONObject(MessageKeys.dataKey);
			TrackerLog.debug(TAG,"MQTT - SWUpdate : "+child.toString());

			String memberId = child.getString("_id");
			// Only members already stored locally (watches and trackers) are handled. A missing
			// _id throws JSONException, which is caught below.
			if (!UgsDBHelper.getMemberIds(appContext).contains(memberId)) return;

			String deviceId = child.getString("deviceId");
			if (memberId != null) {
				// buildDeviceState turns the data object into the parcelable DeviceInfo that is
				// later broadcast. A null result ends handling silently.
				DeviceInfo mqttData = WebServiceJson.buildDeviceState(deviceId, child);

				if (mqttData != null) {
					String[] friendlyTexts = appContext.getResources().getStringArray(R.array.update_download_version);
					String friendlyText = null;
					// Maps the status to an index in update_download_version. "running" and
					// "retrieved" share index 0, then "download" 1, "downloaded" 2, "finished" 3
					// and "cancelled" 4. Any other status leaves friendlyText null, so there is no
					// notification or broadcast. The array needs at least five entries.
					switch (mqttData.getStatus()) {
						case "running":
						case "retrieved":
							friendlyText = friendlyTexts[0];
							break;
						case "download":
							friendlyText = friendlyTexts[1];
							break;
						case "downloaded":
							friendlyText = friendlyTexts[2];
							break;
						case "finished":
							friendlyText = friendlyTexts[3];
							break;
						case "cancelled":
							friendlyText = friendlyTexts[4];
							break;
					}
					if (friendlyText != null) {
						NotificationHelper.getInstance(appContext).showNotification(appContext, memberId, friendlyText, 16);
						// Sent only after the notification and only for a recognised status; the
						// DeviceInfo parcel travels under mqtt_json_data.
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("deviceSoftwareUpdate").putExtra("mqtt_json_data", mqttData));
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleConfigUpdate(Bundle bundle) {
		try {
			byte[] array = bundle.getByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA");
			String data = new String(array, "UTF-8");
			JSONObject parentOb = new JSONObject(data);
			JSONObject child = parentOb.getJSONObject(MessageKeys.dataKey);
			TrackerLog.info(TAG, "MQTT - CONFIG UPDATE : " + child);

			ArrayList<String> memberIds = UgsDBHelper.getMemberIds(appContext);
			String memberId = child.getString("_id");
			if (!memberIds.contains(memberId)) return;
			// Unlike the software-update path, the device ID comes from the local database by
			// member ID, not from the message.
			String deviceId = UgsDBHelper.getDeviceIdByMemberId(appContext, memberId);
			// The config is saved before the broadcast, so receivers of deviceConfigurationUpdate
			// can read the new config for that device ID.
			UgsDBHelper.saveDeviceConfig(appContext, WebServiceJson.parseShadow(appContext, deviceId, child));
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("deviceConfigurationUpdate")
															.putExtra("deviceId", deviceId));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleTrackerRefresh(Bundle bundle) {
		try {
			byte[] array = bundle.getByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA");
			String data = new String(array, "UTF-8");
			JSONObject parentOb = new JSONObject(data);
			JSONObject child = parentOb.getJSONObject(MessageKeys.dataKey);
			// This message names the member under "id", while the other two messages use "_id".
			String memberId = child.getString("id");

			ArrayList<String> memberIds = UgsDBHelper.getMemberIds(appContext);
			// Adding the supervisor ID also accepts a refresh for the signed-in supervisor, who is
			// not in the stored member list.
			memberIds.add(UgsDBHelper.getSupervisorId(appContext));
			if (!memberIds.contains(memberId)) return;

			TrackerInfo trackerResponse = WebServiceJson.fetchMember(appContext, UgsDBHelper.getSupervisorToken(appContext), memberId);
			// The member is stored only when the response is non-null, has code 200 and carries
			// data; any other result is dropped.
			if (trackerResponse != null && 200 == trackerResponse.getCode() && trackerResponse.getData() != null) {
				storeTrackerResponse(memberId, trackerResponse);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends software and configuration updates to their handlers only while a watch is paired,
	 * while user_action refreshes always run. URIs missing from the switch are ignored.
	 */
	public class AgentMessageListener implements UriActionListener {
		@Override
		public void onUriAction(String uri, int resultCode, Bundle bundle) {
			switch (uri) {
				case "com.welrerio.wearable.USER_SW_UPDATE":
					if (CommonUtils.isWatchPaired(appContext)) {
						handleSoftwareUpdate(bundle);
					}
					break;

				case "com.welrerio.wearable.DEVICE_CONFIGURATION":
					if (CommonUtils.isWatchPaired(appContext)) {
						handleConfigUpdate(bundle);
					}
					break;

				case "user_action":
					handleTrackerRefresh(bundle);
					break;
			}
		}
	}
}
