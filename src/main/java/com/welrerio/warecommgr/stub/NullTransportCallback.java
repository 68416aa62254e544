/*
 * Protocol implementation whose open, connect and sendData do nothing; connect never invokes the
 * supplied callback, so a caller waiting on it gets no result.
 */
package com.welrerio.warecommgr.stub;

import android.content.Context;

import com.welrerio.warecommgr.ConnectionCallback;
import com.welrerio.warecommgr.ConnectionOptions;
import com.welrerio.warecommgr.core.Protocol;

public class NullTransportCallback implements Protocol {

    @Override
    public void open() {

    }

    @Override
    public void connect(Context context, String deviceAddress, ConnectionOptions options, ConnectionCallback callback) {

    }

    @Override
    public void sendData(String topic, byte[] data) {

    }
}
