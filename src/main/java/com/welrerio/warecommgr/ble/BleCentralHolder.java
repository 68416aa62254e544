/*
 * Routes Protocol calls to one of two BLE roles, chosen on each call by
 * ConnectionManager.isWatch(): on the watch to BleDeviceAdvertiser, otherwise to the shared
 * BleCentral. init must run first, because it assigns the object each role uses. On the phone side
 * connect records the remote device and starts an LE scan; on the watch connect does nothing.
 */
package com.welrerio.warecommgr.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welrerio.warecommgr.ConnectionCallback;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.ConnectionOptions;
import com.welrerio.warecommgr.core.Protocol;
import com.welrerio.warecommgr.log.WearableLog;

public class BleCentralHolder implements Protocol {
    private static BleCentralHolder instance=new BleCentralHolder();
    private BleDeviceAdvertiser wrapper;
    private BleCentral gattClient;
    private BluetoothDevice remoteDevice = null;
    private boolean started=false;
    public static BleCentralHolder getInstance(){
        return instance;
    }
    /**
     * Calls wrapper or gattClient without a null check, so it depends on init having run for the
     * current role.
     */
    private void releaseDevice() {
        if (ConnectionManager.isWatch()) {
            wrapper.disconnect();
        } else {
            gattClient.disconnect();
        }
    }

    public void init(Context context) {

        WearableLog.debug("BleWrapper", "instantiate");
        if (ConnectionManager.isWatch()) {
            wrapper = BleDeviceAdvertiser.getInstance();
            if(wrapper!=null) {
                started = wrapper.initialize(context.getApplicationContext());
            }

        } else {
            gattClient=BleCentral.getInstance();
            gattClient.setContext(context);
        }
    }

    public void cleanup() {
        WearableLog.info("BleWrapper", "cleanup");
        if (ConnectionManager.isWatch()) {
            if (wrapper != null) {
                wrapper.cleanup();
            }
        } else {
            if (null != gattClient) {
                gattClient.close();
            }
        }
    }
    public BluetoothDevice getRemoteDevice(){
        return remoteDevice;
    }
    @Override
    public void connect(Context context, String address, ConnectionOptions options, ConnectionCallback callback) {
        if (!ConnectionManager.isWatch()) {
            WearableLog.debug("BleWrapper", "Starting LE SCAN ! ");
            // The device is looked up from the default adapter; the scan that follows runs with
            // BleCentral's 20-second timeout.
            remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            startLeScan(true, context);
        }
    }


    @Override
    public void sendData(String address, byte[] data) {
        WearableLog.info("BleWrapper", "sendData");
        if(ConnectionManager.isWatch())
            wrapper.write(data);
        else{
            if(null != gattClient)
                gattClient.sendData(data);
        }
    }

    private void startLeScan(boolean enable, Context context) {
        // A null context is only logged here; BleCentral.scanLeDevice then returns without
        // scanning.
        if(context==null){
            WearableLog.error("BleWrapper","mContext is NULL");
        }
        if (gattClient != null) {
            gattClient.scanLeDevice(enable, context);
        }


    }

    @Override
    public void open() {
        // Opening releases the current link by disconnecting it for the active role.
        releaseDevice();
    }
}
