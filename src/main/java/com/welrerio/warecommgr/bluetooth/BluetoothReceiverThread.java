/*
 * Watch-side server that listens on an RFCOMM service record and takes a single incoming
 * connection. run blocks on accept until a connected socket arrives, closes the server socket so
 * no further peers are accepted, and passes the socket to handleConnection. That method binds the
 * watch to the first device when no address is stored and afterwards accepts only that stored
 * address. Accepted sockets go to BluetoothDataWrapper.startTransfer; any other peer is closed.
 */
package com.welrerio.warecommgr.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.log.WearableLog;

import java.io.IOException;
import java.util.UUID;

public class BluetoothReceiverThread extends Thread {
	private final String TAG = "BluetoothReceiverThread";
	private final BluetoothServerSocket serverSocket;
	private ConnectionManager stateManager;

	public BluetoothReceiverThread(BluetoothAdapter bluetoothAdapter) {
		// The local lets the final field be assigned once; a failed listen leaves it null, and run
		// then returns at once.
		BluetoothServerSocket serverSocket = null;
		try {
			stateManager = ConnectionManager.getInstance();
			serverSocket = bluetoothAdapter
					.listenUsingRfcommWithServiceRecord("WearableLinkService",
							UUID.fromString("19da78d7-3359-3c5b-8390-9b9bc5866a96"));
		} catch (IOException e) {
			WearableLog.error(TAG, e.toString());
		}
		this.serverSocket = serverSocket;
	}

	public void run() {
		if (serverSocket == null) {
			WearableLog
					.error(TAG,
							"Server socket is null - wrong with Bluetooth stack initialization?");
			return;
		}
		BluetoothSocket socket;
		while (true) {

			try {
				WearableLog.verbose(TAG, "Opening new server socket");
				// Blocks until a peer connects; cancel closing the server socket makes this throw,
				// which sets state (2, 2) and ends the loop.
				socket = serverSocket.accept();

			} catch (IOException e) {
				stateManager.updateConnectionState(2, 2);
				break;
			}

			// A null or unconnected socket is skipped and accept runs again.
			if (socket != null && socket.isConnected()) {
				try {
					// After this close the thread handles one connection and exits, so listening
					// again needs a new thread from startReceiving.
					serverSocket.close();
				} catch (IOException e) {
					stateManager.updateConnectionState(2, 2);
					WearableLog.error(TAG, "Exception while closing socket");
				}
				handleConnection(socket);
				break;
			}
		}
	}

	private void handleConnection(BluetoothSocket socket) {
		BluetoothDevice remoteDevice = socket.getRemoteDevice();
		String remoteAddress = remoteDevice != null ? remoteDevice.getAddress()
				: "00:00:00:00:00:00";

		String storedAddress = stateManager.getStoredAddress();
		// No stored peer: the caller is saved and accepted, so it becomes the only device let in
		// on later connections.
		if (storedAddress == null
				|| "00:00:00:00:00:00".equals(storedAddress)) {
			stateManager.saveDevice(remoteDevice);
			stateManager.updateConnectionState(2, 1);
			BluetoothDataWrapper.getInstance().startTransfer(socket);
		} else {
			// Compares the remote address against the stored string exactly, so any difference in
			// letter case counts as a different device.
			if (remoteAddress.equals(storedAddress)) {
				stateManager.updateConnectionState(2, 1);

				BluetoothDataWrapper.getInstance().startTransfer(socket);
			} else {
				// only the stored peer may connect; refuse any other device
				if (socket.isConnected()) {
					try {
						socket.close();
					} catch (IOException e) {
						stateManager.updateConnectionState(2, 2);
						WearableLog
								.error(TAG,
										" Error while closing second conn request");
					}
				}
			}
		}
	}

	/**
	 * Closing the server socket unblocks a pending accept in run.
	 */
	public void cancel() {
		try {
			WearableLog.verbose(TAG, "Trying to close the server socket");
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			WearableLog.error(TAG, e.toString());
		}

	}
}
