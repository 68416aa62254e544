/*
 * Links a bound service to BleDeviceAdvertiser. On connect it wraps the binder in a Messenger and
 * sets notifying to true, and on disconnect it clears both, so the two fields change together
 * here.
 */
package com.welrerio.warecommgr.ble;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class AdvertiserServiceConnection implements ServiceConnection {
    final BleDeviceAdvertiser service;

    AdvertiserServiceConnection(BleDeviceAdvertiser myService) {
        service = myService;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder iService) {
        service.messenger = new Messenger(iService);
        service.notifying = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        service.messenger = null;
        service.notifying = false;
    }
}
