/*
 * Callback through which a connection source reports a status change as three integer codes.
 */
package com.welrerio.warecommgr.connection;

public interface ConnectionListener {

	void onConnectionStatusChanged(int helperType, int transportId, int code);
}
