/*
 * Ends a scan that found no match: if still scanning, it stops the scanner, reports state 1, 2 and
 * asks CommunicationService to reconnect.
 */
package com.welrerio.warecommgr.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.welrerio.warecommgr.CommunicationService;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.log.WearableLog;

class ScanTimeoutTask implements Runnable {

	final BleCentral central;
	
	ScanTimeoutTask(BleCentral bleCentral) {
		central = bleCentral;
	}

	@Override
	public void run()
	{
		WearableLog.debug(BleCentral.TAG, "Scanning stopped");
		if (central.scanning) {
			central.scanning = false;
			// stopScan is skipped when Bluetooth is off, but the state report and the reconnect
			// request still happen.
			if(BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON)
				central.scanner.stopScan(central.scanCallback);
			ConnectionManager.getInstance().updateConnectionState(1, 2);
			central.context.startService(new Intent(central.context, CommunicationService.class).setAction("borqsware.action.RECONNECT").putExtra("actionType", 1));
		}
	}
}
