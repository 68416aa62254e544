/*
 * Matches BLE scan results against the target peer by rebuilding an address from manufacturer
 * data. The bytes become lower-case hex pairs joined by colons in central.scannedAddress. On a
 * match, the scan timeout is cancelled, a connection is opened and any active scan is stopped.
 */
package com.welrerio.warecommgr.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.welrerio.warecommgr.log.WearableLog;

import java.util.List;

class ScanResultCallback extends ScanCallback{
	final BleCentral central;
	
	ScanResultCallback(BleCentral bleCentral) {
		super();
		central = bleCentral;
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		super.onBatchScanResults(results);
	}

	@Override
	public void onScanFailed(int errorCode) {
		super.onScanFailed(errorCode);
		WearableLog.error(BleCentral.TAG, " SCAN FAILED !!");
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		super.onScanResult(callbackType, result);
		// Manufacturer id 0 carries the peer's Bluetooth address.
		byte[] macBytes  = result.getScanRecord().getManufacturerSpecificData(0);
		// Reset on every result, so a result without data or device leaves it empty.
		central.scannedAddress = new String();
		WearableLog.debug(BleCentral.TAG, "onScan Result");
		if(macBytes == null || macBytes.length == 0){
			return;
		}
		BluetoothDevice device = result.getDevice();
		if(device == null){
			return;
		}
		WearableLog.debug(BleCentral.TAG, "Address of the peer is :"+device.getAddress());
		for(int idx=0;idx< macBytes.length;idx++)
		{
			WearableLog.debug(BleCentral.TAG, "byte["+idx+"] = "+macBytes[idx]);
			if(macBytes[idx] == 0)
			{
				central.scannedAddress = central.scannedAddress.concat("00");
				WearableLog.debug(BleCentral.TAG, "public address is:"+central.scannedAddress);
			}
			else {
				// toHexString sign-extends negative bytes: -85 gives "ffffffab", which is trimmed
				// to its last two digits, "ab".
				String tmpString = Integer.toHexString(macBytes[idx]);
				WearableLog.debug(BleCentral.TAG, "string length = "+tmpString.length());
				if(tmpString.length() > 2)
				{
					tmpString = tmpString.substring(tmpString.length()-2);
					WearableLog.debug(BleCentral.TAG, "tmp string = "+tmpString);
				}
				else if(tmpString.length() < 2)
				{
					// keep two hex digits per byte, as in the adapter address
					tmpString = "0" + tmpString;
				}
				central.scannedAddress = central.scannedAddress.concat(tmpString);
			}
			// Every byte gets a trailing colon, and the last one is removed after the loop, so six
			// bytes give "aa:bb:cc:dd:ee:ff".
			central.scannedAddress = central.scannedAddress.concat(":");


		}
		central.scannedAddress = central.scannedAddress.substring(0, central.scannedAddress.length()-1);
		// Hex built here is lower case, so the target device address (set by BleCentralHolder.connect
		// before scanning) is lower-cased before comparing.
		if(central.scannedAddress.equals(BleCentralHolder.getInstance().getRemoteDevice().getAddress().toString().toLowerCase())){
			WearableLog.info(BleCentral.TAG, "BT address matched!!");
			if(central.context == null )
				WearableLog.error(BleCentral.TAG, "mContext is null in DeviceScanActivity");
			// Connects with the address the scan result reports for the device, not the string
			// rebuilt from manufacturer data.
			central.deviceAddress = device.getAddress();
			central.cancelScanTimeout();
			central.connect(central.deviceAddress);
			// scanning may already be false if the timeout ran, so scanLeDevice is asked to stop
			// only an active scan.
			if(central.scanning)
				central.scanLeDevice(false,central.context);
		}
	}
}
