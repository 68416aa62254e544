/*
 * Maps a numeric connection type to the Protocol that carries it. Types 1, 2 and 4 return shared
 * getInstance objects, type 3 returns a new object on each call, and any other value falls back to
 * the same instance as type 2.
 */
package com.welrerio.warecommgr.core;

import com.welrerio.warecommgr.ble.BleCentralHolder;
import com.welrerio.warecommgr.bluetooth.BluetoothDataWrapper;
import com.welrerio.warecommgr.cloud.mqtt.CloudClientWrapper;
import com.welrerio.warecommgr.stub.NullTransportCallback;

public class ProtocolFactory {
    
    public Protocol getProtocol(int connectionType) {
        switch(connectionType) {
            case 1:
                return BleCentralHolder.getInstance();
            case 2:
                return BluetoothDataWrapper.getInstance();
            case 3:
                return new NullTransportCallback();
            case 4:
                return CloudClientWrapper.getInstance();
            default:
                return BluetoothDataWrapper.getInstance();
        }
    }

}
