/*
 * A broadcast receiver reacts mainly to boot completion by restarting the communication service or
 * re-establishing the device connection. It first gates on the setup being ready for watch type 1,
 * then branches on whether it runs on the watch or the phone. On the watch, reconnection needs
 * network after boot and then either starts CommunicationService with a reconnect action or
 * restarts a waiting ActiveSession. On the phone, the service is started directly below Oreo or
 * triggered through a local broadcast on Oreo and later. Whenever neither Bluetooth nor network is
 * available, a reconnect action with a different actionType is sent to the service.
 */
package com.welrerio.warecommgr;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerio.warecommgr.cloud.mqtt.MqttCloudClient;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.storage.CommPreferences;

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = BootReceiver.class.getCanonicalName();
	/**
	 * Assigned from the ConnectionManager singleton in each handler, and only the phone path
	 * queries it.
	 */
	ConnectionManager connectionManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isReady = ConnectionManager.isDeviceReady(context);
		int watchType = CommPreferences.getWatchType(context);
		// When setup is incomplete, only watch type 1 returns early. Other types still proceed to
		// the branch below.
		if (!isReady &&
				watchType == 1) {
			WearableLog.debug(TAG, "onReceive: PHONE/WEARABLE setup is not completed");
			return;
		}
		if(ConnectionManager.isWatch()) {
			// On the watch, any watch type other than 1 leaves the broadcast unhandled.
			if(watchType == 1) {
				handleWearableIntent(context, intent);
			}
		} else {
			handleBootIntent(context, intent);
		}
	}

	private void handleWearableIntent(Context context, Intent intent) {
		String action = intent.getAction();
		WearableLog.debug(TAG, "Wearable: disconnectReceiver intent action: " + action);
		connectionManager = ConnectionManager.getInstance();
		boolean isNetworkConnected = ConnectionManager.isNetworkConnected(context);
		// Only boot completion with an active network triggers a reconnect attempt, and any other
		// action is only logged.
		if(Intent.ACTION_BOOT_COMPLETED.equals(action) && isNetworkConnected) {
			attemptReconnect(context);
		}
	}

	private void handleBootIntent(Context context, Intent intent) {
		String action = intent.getAction();
		WearableLog.debug(TAG, "App: disconnectReceiver intent action: " + action);
		connectionManager = ConnectionManager.getInstance();
		// Connection state is read before the service is started, so the reconnect decision below
		// uses the state as it was at boot.
		boolean isConnected = connectionManager.isConnected();
		boolean isConnecting = connectionManager.isConnecting();
			
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				WearableLog.debug(TAG, "App: BOOT_COMPLETED. Starting CommunicationService..");
				//Below Oreo the CommunicationService can be started directly on reboot
				Intent commIntent = new Intent();
				commIntent.setAction("intent_action_comm_service_init");
				// The service is addressed by explicit class name with the init action, which is
				// allowed only below Oreo while the app is in the background.
				commIntent.setClassName(context.getPackageName(), "com.welrerio.warecommgr.CommunicationService");
				context.startService(commIntent);
				if(!isConnected) {
					int watchType = CommPreferences.getWatchType(context);
					if(watchType == 1) {
						// Reason 0 is passed, which decides below whether a waiting or existing
						// session is restarted or redirected through connectTo.
						handleReconnect(context, isConnecting, 0);
					}
				}
			} else {
				//Start service via broadcast for OREO, since Background service
				//start is not possible on reboot
				Intent bootIntent = new Intent("intent_action_comm_service_init");
				// A LocalBroadcastManager broadcast reaches only receivers registered in this
				// process through the same manager, so one must already be listening for this
				// action.
				LocalBroadcastManager.getInstance(context).sendBroadcast(bootIntent);
			}
		}
	}


	private void sendReconnectAction(Context context) {
		if(context != null) {
			Intent commIntent = new Intent(context, CommunicationService.class);
			commIntent.setAction("borqsware.action.RECONNECT");
			// actionType 5 is sent when no transport is available, unlike the actionType 1 used
			// when starting an actual reconnect.
			commIntent.putExtra("actionType", 5);
			context.startService(commIntent);
		}
	}


	private void attemptReconnect(Context context) {
		boolean isAnyProtocolAvail = isAnyProtocolAvailable(context);
		if (!isAnyProtocolAvail) {
			WearableLog.debug(TAG, "All protocols are not available");
			sendReconnectAction(context);
			return;
		}
		ActiveSession session = ActiveSession.getInstance();
		// With no session, the service is started only if the MQTT client is not connected. With a
		// session, only the STATE_WAITING state leads to a restart, and other states are left
		// alone.
		if (session == null) {
			MqttCloudClient mqttCloudClient = MqttCloudClient.getInstance();
			boolean isMqttConnected = mqttCloudClient.isConnected();
			if(!isMqttConnected) {
				WearableLog.debug(TAG, " Starting reconnect service...");
				Intent commIntent = new Intent(context, CommunicationService.class);
				commIntent.setAction("borqsware.action.RECONNECT");
				commIntent.putExtra("actionType", 1);
				context.startService(commIntent);
			}
		} else {
			ActiveSession.ConnectionState connectionState = session.getState();
			if(connectionState == ActiveSession.ConnectionState.STATE_WAITING) {
				session.restartConnection();
			}
		}
	}

	private boolean isAnyProtocolAvailable(Context context) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth, which counts as unavailable.
		boolean isBluetoothAvail = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
		boolean isNetworkAvailable = ConnectionManager.isNetworkConnected(context);
		return isNetworkAvailable || isBluetoothAvail;
	}

	/**
	 * Unlike attemptReconnect, this path honours the user's turned-off preference and the
	 * connecting flag instead of the MQTT state. An existing session is restarted when it is
	 * waiting or when the reason equals the first modeOrder entry, and is otherwise switched
	 * through connectTo with the reason.
	 */
	private void handleReconnect(Context context, boolean isConnecting, int reason) {
		boolean isAnyProtocolAvail = isAnyProtocolAvailable(context);
		if(!isAnyProtocolAvail) {
			WearableLog.debug(TAG, "All protocols are not available");
			sendReconnectAction(context);
			return;
		}
		boolean userTurnedOff = CommPreferences.isUserTurnedOff(context);
		ActiveSession session = ActiveSession.getInstance();
		if (session == null) {
			if(!userTurnedOff && !isConnecting) {
				WearableLog.debug(TAG, " Starting reconnect service...");
				Intent commIntent = new Intent(context, CommunicationService.class);
				commIntent.setAction("borqsware.action.RECONNECT");
				commIntent.putExtra("actionType", 1);
				context.startService(commIntent);
			}
		} else {
			ActiveSession.ConnectionState connectionState = session.getState();
			if(connectionState == ActiveSession.ConnectionState.STATE_WAITING
					|| reason == Constants.modeOrder[0].intValue()) {
				session.restartConnection();
			} else {
				session.connectTo(reason);
			}
		}
	}
}
