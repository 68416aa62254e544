/*
 * Callback interface for connection progress, state, success, failure and disconnection events,
 * each carrying an int code or protocol.
 */
package com.welrerio.warecommgr;

public interface ConnectionCallback {
	void onProgress (int progress);
	void onConnectionState (int state);
	void onError (Throwable cause, int errorCode);
	void onConnected (int protocol);
	void onConnectionFailed (int errorCode);
	void onDisconnected (int errorCode);
	void onConnectFailed (Throwable cause, int errorCode);
}
