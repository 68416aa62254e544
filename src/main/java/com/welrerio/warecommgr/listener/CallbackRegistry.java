/*
 * Keeps two process-wide tables of listeners, each mapped to the strings it accepts. A UI action
 * or uri action goes only to the listeners whose array contains the dispatched string.
 * Registration, removal and dispatch each lock the table they touch, and dispatch calls the
 * listeners while holding that lock.
 */
package com.welrerio.warecommgr.listener;

import android.os.Bundle;
import android.util.ArrayMap;

import com.welrerio.warecommgr.log.WearableLog;

import java.util.Arrays;

public class CallbackRegistry {

	private static final String TAG = "CallbackRegistry";

	private static volatile ArrayMap<UIActionListener, String[]> uiListeners = new ArrayMap<>();
	private static volatile ArrayMap<UriActionListener, String[]> uriListeners = new ArrayMap<>();

	/**
	 * Ignores null listeners and null or empty arrays. Registering a listener again replaces its
	 * earlier array, since the map holds one entry per listener.
	 */
	public static void registerUIListener(UIActionListener listener, String[] uris) {
		if (listener == null || uris == null || uris.length <= 0) {
			return;
		}
		WearableLog.verbose(TAG, "registering agent for uris : " + Arrays.toString(uris));
		synchronized (uiListeners) {
			uiListeners.put(listener, uris);
		}
	}

	public static void dispatchUriAction(String uri, int state, Bundle data) {
		synchronized (uriListeners) {
			for (int i = 0; i < uriListeners.size(); i++) {
				UriActionListener l = uriListeners.keyAt(i);
				String[] supportedUris = uriListeners.valueAt(i);
				// Matching is exact equals on each element: a listener registered for {"a", "b"}
				// is called for "b" but not for "B" or "ab".
				if (supportedUris != null && Arrays.asList(supportedUris).contains(uri)) {
					l.onUriAction(uri, state, data);
				}
			}
		}
	}

	public static void registerUriListener(UriActionListener listener, String[] uris) {
		if (listener == null || uris == null || uris.length <= 0) {
			return;
		}
		WearableLog.verbose(TAG, "registering agent for uris : " + Arrays.toString(uris));
		synchronized (uriListeners) {
			uriListeners.put(listener, uris);
		}
	}

	public static void unregisterUIListener(UIActionListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (uiListeners) {
			uiListeners.remove(listener);
		}
	}

	public static void unregisterUriListener(UriActionListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (uriListeners) {
			uriListeners.remove(listener);
		}
	}

	public static void dispatchUIAction(String action, int resultCode, Bundle extra) {
		synchronized (uiListeners) {
			// Matching listeners run in map order, one after another, on the caller's thread.
			int N = uiListeners.size();
			for (int i = 0; i < N; i++) {
				UIActionListener l = uiListeners.keyAt(i);
				String[] supportedActions = uiListeners.valueAt(i);
				if (supportedActions != null && Arrays.asList(supportedActions).contains(action)) {
					l.onUIAction(action, resultCode, extra);
				}
			}
		}
	}
}
