/*
 * Obtains the BluetoothManager and opens the GATT server only when missing, reusing them on later
 * runs, then registers attributes and restarts the connect timer. If either step fails, the
 * reconnect timer is stopped and nothing is registered.
 */
package com.welrerio.warecommgr.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.welrerio.warecommgr.log.WearableLog;

class RegisterServicesTask implements Runnable {
	final BleDeviceAdvertiser advertiser;

	RegisterServicesTask(BleDeviceAdvertiser advertiser) {
		this.advertiser = advertiser;
	}

	@Override
	public void run() {
		WearableLog.info("BleDeviceAdvertiser", "Register Services");
		if (advertiser.bluetoothManager == null) {
			advertiser.bluetoothManager = (BluetoothManager) advertiser.context
			        .getSystemService(Context.BLUETOOTH_SERVICE);
			if (advertiser.bluetoothManager == null) {
				WearableLog.error("BleDeviceAdvertiser", "Unable to initialize BluetoothManager.");
				WearableLog.error("BleDeviceAdvertiser", "RegisterSrvcTask - Gatt Server creation failed BTM null?");
				advertiser.stopReconnectTimer();
				return;
			}
		}
		// openGattServer installs gattServerCallback, so this task must run before any of that
		// callback's handlers can fire.
		if (advertiser.gattServer == null) {

			advertiser.gattServer = advertiser.bluetoothManager.openGattServer(advertiser.context,
			        advertiser.gattServerCallback);
		}
		if (advertiser.gattServer != null) {
			WearableLog.info("BleDeviceAdvertiser", " Created the Gatt Server");
			advertiser.registerAttributes();
			// Stopping before starting ensures only one connect timer is pending, even when this
			// task runs repeatedly.
			advertiser.stopConnectTimer();
			advertiser.startConnectTimer();
		} else {
			WearableLog.error("BleDeviceAdvertiser", "RegisterSrvcTask - Gatt Server creation failed");
			advertiser.stopReconnectTimer();
		}
	}
}
