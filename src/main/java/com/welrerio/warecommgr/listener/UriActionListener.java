/*
 * Callback for a uri action with its state and extra data.
 */
package com.welrerio.warecommgr.listener;

import android.os.Bundle;

public interface UriActionListener {

	public void onUriAction(String uri, int state, Bundle data);
}
