/*
 * Opens an outgoing RFCOMM connection to one remote device on its own thread and, once connected,
 * hands the socket to the shared BluetoothDataWrapper so data transfer starts. The constructor
 * creates the socket for a fixed service UUID, run blocks in connect, and cancel closes the socket
 * from another thread. Failure in either stage reports state (2, 2) to ConnectionManager and code
 * 9 to the callback, calling onError before onConnectionFailed.
 */
package com.welrerio.warecommgr.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.welrerio.warecommgr.ConnectionCallback;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.log.WearableLog;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnectThread extends Thread {
	private final String TAG = "BluetoothCreateSocketThread";
	private final BluetoothSocket socket;
	ConnectionManager stateManager = ConnectionManager.getInstance();

	private ConnectionCallback listener;

	public BluetoothConnectThread(BluetoothDevice bluetoothDevice,
			ConnectionCallback callback) {

		// The temporary lets the final socket field be assigned exactly once; when creation throws
		// it stays null, so run and cancel then do nothing.
		BluetoothSocket tmp = null;

		this.listener = callback;
		try {
			tmp = bluetoothDevice
					.createRfcommSocketToServiceRecord(UUID
							.fromString("19da78d7-3359-3c5b-8390-9b9bc5866a96"));

		} catch (IOException e) {
			WearableLog.error(TAG, e.toString());
			stateManager.updateConnectionState(2, 2);
			if (this.listener != null) {
				this.listener.onError(e, 9);
				this.listener.onConnectionFailed(9);
			}
		}
		socket = tmp;
	}

	public void cancel() {
		if (socket == null)
			return;
		try {
			socket.close();

		} catch (IOException e) {
			stateManager.updateConnectionState(2, 2);
			if (listener != null)
				listener.onConnectionFailed(9);
			WearableLog.error(TAG, "Exception while Connection "
					+ e.toString());
		}
	}

	public void run() {

		try {
			if (null != socket) {
				// Blocks this thread until the link is up or an IOException is thrown; closing the
				// socket through cancel aborts a pending connect with that exception.
				socket.connect();
				if (socket.isConnected()) {
					WearableLog.verbose(TAG, "Connection established");
					// The transfer thread is started before the state becomes (2, 1) and before
					// onConnected, so it exists by the time anyone is told of the connection.
					BluetoothDataWrapper.getInstance().startTransfer(socket);
					stateManager.updateConnectionState(2, 1);
					if (null != listener)
						listener.onConnected(2);
				}
			}
		} catch (IOException connectException) {

			WearableLog.error(TAG, "connect failed Socket exception: "
					+ connectException.toString());

			stateManager.updateConnectionState(2, 2);
			if (null != listener) {
				listener.onError(connectException, 9);
				listener.onConnectionFailed(9);
			}
			// Reached only after connect threw inside the null check, so socket is non-null here.
			try {
				socket.close();
			} catch (IOException closeException) {
				WearableLog.error(TAG, "Socket close exception: "
						+ closeException.toString());
			}

		}
	}
}
