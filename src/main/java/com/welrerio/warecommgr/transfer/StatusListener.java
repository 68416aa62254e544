/*
 * Callback reporting a transfer outcome as a status code with its request id, URI and an optional
 * label.
 */
package com.welrerio.warecommgr.transfer;

public interface StatusListener {

	void onTransferResult(int status, int requestId, String uri, String applicationCode);
}
