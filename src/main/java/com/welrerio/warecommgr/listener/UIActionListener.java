/*
 * Callback for a UI action string with its state and extra data.
 */
package com.welrerio.warecommgr.listener;

import android.os.Bundle;

public interface UIActionListener {
	public void onUIAction(String action, int state, Bundle data);
}
