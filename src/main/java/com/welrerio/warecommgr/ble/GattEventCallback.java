/*
 * Receives GATT client events for a BleCentral and hands them back to it: notifications and
 * successful reads both go to handleNotification, write completions advance a chunked send,
 * descriptor write completions advance descriptor setup, and connection changes either start
 * service discovery or tear down the connection and report the new state to ConnectionManager.
 */
package com.welrerio.warecommgr.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.log.WearableLog;

class GattEventCallback extends BluetoothGattCallback  {

	final BleCentral central;
	
	GattEventCallback(BleCentral bleCentral)   {
		super();
		central = bleCentral;
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) 
	{
		central.handleNotification(characteristic);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) 
	{
		WearableLog.debug(BleCentral.TAG, "Received onCharacteristicRead");

		// Failed reads are dropped without logging.
		if (status == BluetoothGatt.GATT_SUCCESS)
			central.handleNotification(characteristic);
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) 
	{
		// When central.sending is false the write is not treated as a queued write, and max
		// retries are reset to 3 instead.
		if(central.sending)
			central.sendNextChunk();
		else
			ConnectionManager.getInstance().setMaxRetries(3);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
	{
		// Called whatever the status, so a failed descriptor write still moves on to the next
		// descriptor.
		central.writeNextDescriptor();
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) 
	{
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			WearableLog.info(BleCentral.TAG, "Connected to GATT server and Starting Service Discovery");
			// Uses central.bluetoothGatt rather than the gatt argument; both refer to the connection
			// being reported.
			WearableLog.info(BleCentral.TAG, "Attempting to start service discovery:" +
					central.bluetoothGatt.discoverServices());

		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			WearableLog.info(BleCentral.TAG, "Disconnected from GATT server.");
			// Closing and nulling central.bluetoothGatt means a later reconnect must open a new
			// GATT client; this step needs the field to still be set when the disconnect arrives.
			central.bluetoothGatt.close();
			central.bluetoothGatt = null;
			ConnectionManager.getInstance().updateConnectionState(1, 2);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) 
	{
		WearableLog.debug(BleCentral.TAG, "Received onServicesDiscovered");
		if (status == BluetoothGatt.GATT_SUCCESS)
			central.displayGattServices(gatt.getServices());
		else
			WearableLog.warn(BleCentral.TAG, "onServicesDiscovered received: " + status);

		// Reports state 1, 1 after every discovery, including one that ended with a non-success
		// status.
		ConnectionManager.getInstance().updateConnectionState(1, 1);
	}

}
