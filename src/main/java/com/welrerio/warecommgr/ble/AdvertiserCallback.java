/*
 * Reports the result of a BLE advertising start back to the owning BleDeviceAdvertiser by setting
 * its advertising flag and starting or stopping its connect timer.
 */
package com.welrerio.warecommgr.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import com.welrerio.warecommgr.log.WearableLog;

class AdvertiserCallback extends AdvertiseCallback {
    final BleDeviceAdvertiser service;

    AdvertiserCallback(BleDeviceAdvertiser myService) {
        service = myService;
    }

    @Override
    public void onStartFailure(int error) {
        super.onStartFailure(error);
        service.advertising = false;
        WearableLog.debug("BleDeviceAdvertiser", "Advertising Failed with Error: " + error);
        // Only ADVERTISE_FAILED_ALREADY_STARTED stops the timer, as success does; every other
        // error code starts it, although advertising is set to false in both cases.
        if (error != ADVERTISE_FAILED_ALREADY_STARTED) service.startConnectTimer();
        else service.stopConnectTimer();
    }

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        WearableLog.debug("BleDeviceAdvertiser", "Advertising started");
        super.onStartSuccess(settingsInEffect);
        service.advertising = true;
        service.stopConnectTimer();
    }
}
