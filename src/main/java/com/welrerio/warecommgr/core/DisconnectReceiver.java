/*
 * Decides, on each Bluetooth adapter, ACL, bond, connectivity or cloud-disconnect broadcast,
 * whether to restart, redirect or stop reconnection to the paired device. onReceive drops
 * broadcasts until setup is complete, then sends watches to handleWearableIntent and phones to
 * handleIntent. Both read network and wearable state from ConnectionManager, and most branches end
 * in reconnectIfNeeded, handleDisconnect or stopReconnectService. An existing ActiveSession is
 * reused for reconnecting; without one, CommunicationService is started with the reconnect action.
 */
package com.welrerio.warecommgr.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.welrerio.warecommgr.ActiveSession;
import com.welrerio.warecommgr.CommunicationService;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.Constants;
import com.welrerio.warecommgr.cloud.mqtt.MqttCloudClient;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.storage.CommPreferences;

/**
 * Reacts to Bluetooth, network and cloud disconnect events and starts or stops reconnecting.
 */
public class DisconnectReceiver extends BroadcastReceiver {
    
    /**
     * Set only from ACL-disconnect and bond-state intents on the phone path, and kept on this
     * instance afterwards; isConnectedDevice returns false while it is null.
     */
    private BluetoothDevice device;
    
    private static final String TAG = "DisconnectReceiver";
    
    ConnectionManager connectionManager;
    
    /**
     * Connection state is sampled once at the top, so every branch below works from the same
     * snapshot taken before any reconnect is triggered.
     */
    private void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();

        WearableLog.debug(TAG, "App: disconnectReceiver intent action: " + action);
    
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        connectionManager = ConnectionManager.getInstance();
        boolean isInternetConnected = ConnectionManager.isNetworkConnected(context);
        boolean isWearableConnected = connectionManager.isConnected();
        boolean bleConnecting = connectionManager.isConnecting();

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);

            // Bluetooth turning on always asks for a reconnect, but turning off only does so when
            // the wearable is not connected. handleDisconnect then stops reconnecting if the
            // network is also down, because Bluetooth no longer counts as available.
            if ((state == BluetoothAdapter.STATE_OFF && !isWearableConnected) ||
                    state == BluetoothAdapter.STATE_ON) {
                handleDisconnect(context, bleConnecting, 2);
                return;
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }

            boolean btEnabled = (btAdapter != null && btAdapter.isEnabled());
            // Only a disconnect of the stored paired device triggers a reconnect, and only while
            // the adapter is still enabled, so ACL drops while Bluetooth is off are ignored here.
            boolean isDeviceConnected = btEnabled && isConnectedDevice(context);
            if (isDeviceConnected) {
                handleDisconnect(context, bleConnecting, 2);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // When the network is up and the wearable is not connected, reconnect with type 4 only
            // if cloud sync is enabled. Otherwise, reconnecting stops for an existing session that
            // has neither network nor Bluetooth.
            boolean isConnectedFromInternet = (isInternetConnected && !isWearableConnected);
            if (isConnectedFromInternet && CommPreferences.isSyncOverCloud(context)) {
                handleDisconnect(context, bleConnecting, 4);
            }else if(ActiveSession.getInstance() != null && !isAnyProtocolAvailable(context)){
                     stopReconnectService(context);
               }
        } else if("welrerio.mqtt.action.CLOUD_DISCONNECTED".equals(action)){
           // With neither network nor Bluetooth available, ConnectionManager's state is updated
           // and reconnecting stops. Otherwise, a disconnected wearable is handed to
           // handleDisconnect with type 4.
           if(!isAnyProtocolAvailable(context)){
              connectionManager.updateConnectionState(4, 2);
              stopReconnectService(context);
           } else if(!isWearableConnected){
              handleDisconnect(context, bleConnecting, 4);
              // Aborting an ordered broadcast keeps lower-priority receivers from also acting on
              // this cloud disconnect.
              if (isOrderedBroadcast()) this.abortBroadcast();
           }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }
            // A bond change for the stored paired device stops reconnecting, whatever the new bond
            // state is.
            if (isConnectedDevice(context)) {
                stopReconnectService(context);
            }
        }
    }

    /**
     * Watch-side handling, which never consults the user-turned-off or cloud-sync preferences and
     * reconnects through reconnectIfNeeded.
     */
    private void handleWearableIntent(Context context, Intent intent) {
        
        String action = intent.getAction();
        WearableLog.debug(TAG, "Wearable: disconnectReceiver intent action: " + action);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        connectionManager = ConnectionManager.getInstance();
        boolean isInternetConnected = ConnectionManager.isNetworkConnected(context);
        boolean isWearableConnected = connectionManager.isConnected();

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            // Bluetooth coming on while the wearable is disconnected only disables transports
            // through ConnectionManager; no reconnect is started here.
            if (state == BluetoothAdapter.STATE_ON) {
                if (!connectionManager.isConnected()) {
                    connectionManager.disableTransports(context, ConnectionManager.isAndroid());
                    return;
                }
                return;
            } else if (state == BluetoothAdapter.STATE_OFF) {
                // Bluetooth going off leads to a reconnect only while the network is still up and
                // the wearable is disconnected.
                if (isInternetConnected && !isWearableConnected) {
                    reconnectIfNeeded(context);
                    return;
                }
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice btDevice = null;
            if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                btDevice = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }
            // The device is read into a local instead of the device field and must match the
            // stored address; an intent without the extra is ignored.
            if (btDevice != null
                    && btDevice.getAddress().equals(CommPreferences
                            .getDeviceAddress(context))) {
                boolean btEnabled = (btAdapter != null && btAdapter
                        .isEnabled());
                if (btEnabled) {
                    connectionManager.disableTransports(context, ConnectionManager.isAndroid());
                    if (isInternetConnected && !isWearableConnected) {
                        reconnectIfNeeded(context);
                    }
                }
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean isConnectedFromInternet = (isInternetConnected && !isWearableConnected);
            if (isConnectedFromInternet) {
                reconnectIfNeeded(context);
            }else if(ActiveSession.getInstance() != null){
               stopReconnectService(context);
            }
        } else if ("welrerio.mqtt.action.CLOUD_DISCONNECTED".equals(action)) {
            // No network, or an already connected wearable, stops reconnecting. Otherwise this
            // receiver reconnects and keeps an ordered broadcast to itself.
            if (!isInternetConnected || isWearableConnected) {
                stopReconnectService(context);
            }else {
               reconnectIfNeeded(context);
               if (isOrderedBroadcast()) this.abortBroadcast();
            }
        }
    }

    /**
     * Compares the device last stored on this instance with the paired address in CommPreferences;
     * a null device or a null address yields false.
     */
    private boolean isConnectedDevice(Context context) {
        String deviceAddr = (device == null) ? null : device.getAddress();
        if (deviceAddr == null) {
            return false;
        }
        return deviceAddr.equals(CommPreferences.getDeviceAddress(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Until setup is complete no broadcast is acted on, so nothing starts or stops
        // reconnecting.
        if (!ConnectionManager.isDeviceReady(context)) {
            WearableLog.debug(TAG, "onReceive: PHONE/WEARABLE setup is not completed");
            return;
        }
        if (ConnectionManager.isWatch()) {
            handleWearableIntent(context, intent);
        } else {
            handleIntent(context, intent);
        }
    }
    
    /**
     * Start and stop both go through startService with the same action and differ only in the
     * actionType extra: 1 here and 5 in stopReconnectService.
     */
    private void startReconnectService(Context context) {
        WearableLog.debug(TAG, " Starting reconnect service...");
        Intent i = new Intent(context, CommunicationService.class);
        i.setAction("borqsware.action.RECONNECT");
        i.putExtra("actionType", 1);
        context.startService(i);
    }

    private void stopReconnectService(Context context) {
        if (context != null) {
            Intent i = new Intent(context, CommunicationService.class);
            i.setAction("borqsware.action.RECONNECT");
            i.putExtra("actionType", 5);
            context.startService(i);
        }
    }

    /**
     * True when the network is connected or the Bluetooth adapter exists and is enabled; the
     * wearable link itself is not checked.
     */
    private boolean isAnyProtocolAvailable(Context context) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean bluetoothAvailable = (btAdapter != null && btAdapter
                .isEnabled());
        return ConnectionManager.isNetworkConnected(context) || bluetoothAvailable;
    }

    /**
     * With no session, the reconnect service starts only if the MQTT client is not already
     * connected. A session in STATE_WAITING is restarted, and a session in any other state is left
     * alone.
     */
    private void reconnectIfNeeded(Context context) {
        if (!isAnyProtocolAvailable(context)) {
            WearableLog.debug(TAG, "All protocols are not available");
            stopReconnectService(context);
            return;
        }
        ActiveSession session = ActiveSession.getInstance();
        if (session == null) {
            if (!MqttCloudClient.getInstance()
                    .isConnected()) {
                startReconnectService(context);
            }
        } else {
            if (session.getState() == ActiveSession.ConnectionState.STATE_WAITING) {
                session.restartConnection();
            }
        }
    }

    /**
     * btConnecting holds the callers' connection type, 2 or 4. With no session, reconnecting
     * starts only if the user has not turned the link off and no BLE connection is in progress.
     * For a session that is not waiting, called with 4: it is restarted if Constants.modeOrder[0]
     * is 4, otherwise it gets connectTo(4).
     */
    private void handleDisconnect(Context context, boolean bleConnecting, int btConnecting) {
        if (!isAnyProtocolAvailable(context)) {
            WearableLog.debug(TAG, "All protocols are not available");
            stopReconnectService(context);
            return;
        }
        boolean isIntentionalDisconnect = CommPreferences
                .isUserTurnedOff(context);

        ActiveSession session = ActiveSession.getInstance();
        if (session == null) {
            if (!isIntentionalDisconnect && !bleConnecting) {
                startReconnectService(context);
            }
         } else if (session.getState() == ActiveSession.ConnectionState.STATE_WAITING
                 || btConnecting == Constants.modeOrder[0].intValue()) {
            session.restartConnection();
        } else {
            session.connectTo(btConnecting);
        }
    }

}
