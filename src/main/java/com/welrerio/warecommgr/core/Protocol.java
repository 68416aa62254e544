/*
 * Operations offered by each transport that ProtocolFactory returns: opening, connecting to a
 * device address with options and a callback, and sending bytes on a channel.
 */
package com.welrerio.warecommgr.core;

import android.content.Context;

import com.welrerio.warecommgr.ConnectionOptions;
import com.welrerio.warecommgr.ConnectionCallback;

public interface Protocol {

    void open();
    void connect(Context context, String deviceAddress, ConnectionOptions options, ConnectionCallback callback);
    void sendData(String channel, byte[] data);
}
