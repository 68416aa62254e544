/*
 * Callback that receives each payload delivered for a URI, as raw bytes.
 */
package com.welrerio.warecommgr.transfer;

public interface DataListener {

	public void onDataReceived(String uri, byte[] data);

}
