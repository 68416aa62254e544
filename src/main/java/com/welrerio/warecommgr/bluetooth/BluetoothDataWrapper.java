/*
 * Singleton Protocol implementation that owns the Bluetooth worker threads for both roles. On a
 * watch, startReceiving makes the adapter connectable and starts a server thread; on the other
 * side, connect starts a client thread toward a bonded address. Both paths end in startTransfer,
 * which creates the transfer thread that sendData writes through. stopAll, and open through it,
 * cancel whichever threads have been created.
 */
package com.welrerio.warecommgr.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.welrerio.warecommgr.ConnectionCallback;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.ConnectionOptions;
import com.welrerio.warecommgr.core.Protocol;
import com.welrerio.warecommgr.log.WearableLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothDataWrapper implements Protocol {
	private final String TAG = "BluetoothDataWrapper";
	/**
	 * Created eagerly; the connect and receiver threads call getInstance().startTransfer, so
	 * sendData on this same instance sees the transfer thread they create.
	 */
	private static BluetoothDataWrapper instance = new BluetoothDataWrapper();
	private BluetoothReceiverThread receiveThread;
	private BluetoothTransferThread transferThread;
	private BluetoothConnectThread connectThread;

	private ConnectionManager stateManager;

	public BluetoothDataWrapper() {
		stateManager = ConnectionManager.getInstance();
	}

	public static BluetoothDataWrapper getInstance() {
		return instance;
	}

	public void startReceiving(BluetoothAdapter bluetoothAdapter) {
		WearableLog.info(TAG, "instantiate");
		// Only the watch listens; the other side initiates through connect, which in turn does
		// nothing on a watch.
		if (ConnectionManager.isWatch()) {
			// switch the adapter to connectable scan mode
			setDiscoverable(BluetoothAdapter.SCAN_MODE_CONNECTABLE,
					bluetoothAdapter);
			receiveThread = new BluetoothReceiverThread(bluetoothAdapter);
			receiveThread.start();
		}
	}

	public void stopAll() {
		if (receiveThread != null) {
			receiveThread.cancel();
		}
		if (connectThread != null) {
			connectThread.cancel();
		}
		if (transferThread != null) {
			transferThread.closeStreams();
		}
	}

	/**
	 * Turns the adapter on if needed, then looks up setScanMode by name and invokes it; any lookup
	 * or invocation failure yields false instead of an exception, and startReceiving ignores the
	 * result.
	 */
	private boolean setDiscoverable(int scanmode, BluetoothAdapter bluetoothAdapter) {
		if (!bluetoothAdapter.isEnabled()) {

			WearableLog.debug(TAG, "BT adapter is off, turning on");
			// enable only requests the switch-on and returns at once, so the scan-mode call below
			// may run while the adapter is still starting.
			bluetoothAdapter.enable();
		}
		Method setScanModeMethod;
		try {

			setScanModeMethod = bluetoothAdapter.getClass().getMethod(
					"setScanMode", new Class[] { int.class });
		} catch (SecurityException e) {

			return false;
		} catch (NoSuchMethodException e) {

			return false;
		}

		try {

			// The int is boxed into the Object array and unboxed by invoke for the int parameter.
			setScanModeMethod.invoke(bluetoothAdapter, new Object[] { scanmode });
		} catch (IllegalArgumentException e) {

			return false;
		} catch (IllegalAccessException e) {

			return false;
		} catch (InvocationTargetException e) {

			return false;
		}

		return true;
	}

	@Override
	public void sendData(String message, byte[] byteData) {
		WearableLog.info(TAG, "sendData");
		// transferThread stays null until the first startTransfer; bytes sent before that are
		// logged and dropped, and message is never used.
		if (transferThread != null) {
			transferThread.write(byteData);
		} else {
			WearableLog.error(TAG, "mBluetoothTransferThread is NULL");
		}
	}

	@Override
	public void open() {
		// Only tears down existing threads; nothing is started here.
		stopAll();
	}

	@Override
	public void connect(Context context, String deviceAddress,
			ConnectionOptions options, ConnectionCallback callback) {

		if (!ConnectionManager.isWatch()) {
			BluetoothDevice bluetoothDevice = BluetoothAdapter
					.getDefaultAdapter().getRemoteDevice(deviceAddress);
			// Only BOND_NONE is refused, so devices that are bonding or bonded both get a connect
			// thread.
			if (null != bluetoothDevice
					&& bluetoothDevice.getBondState() != BluetoothDevice.BOND_NONE) {
				connectThread = new BluetoothConnectThread(bluetoothDevice,
						callback);
				connectThread.start();
			} else {
				WearableLog.info(TAG, " Devices are not bonded  "
						+ bluetoothDevice.getBondState());
			}
		}
	}

	public void startTransfer(BluetoothSocket bluetoothSocket) {
		// Discovery is cancelled first because an ongoing scan slows an active Bluetooth
		// connection.
		if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		// Each call replaces the stored reference, so stopAll reaches only the most recent
		// transfer thread.
		transferThread = new BluetoothTransferThread(bluetoothSocket);
		transferThread.start();
	}

}
