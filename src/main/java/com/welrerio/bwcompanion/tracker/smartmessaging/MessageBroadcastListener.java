/*
 * Routes the two commands registered by SmartMessagingManager.registerBroadcastListener back into
 * that manager, using the context captured at construction; other commands are ignored.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.content.Context;
import android.os.Bundle;

import com.welrerio.warecommgr.listener.UriActionListener;

// Handles smart message broadcasts: incoming messages and sent confirmations.
class MessageBroadcastListener implements UriActionListener {
	final SmartMessagingManager manager;
	final Context context;

	MessageBroadcastListener(SmartMessagingManager manager, Context context) {
		this.manager = manager;
		this.context = context;
	}

	@Override
	public void onUriAction(String command, int priority, Bundle bundle) {
		if (command.equals("com.welrerio.wearable.SMART_MESSAGE")) {
			manager.receiveAudioMessage(bundle, context);
		} else if (command.equals("com.welrerio.wearable.SMART_MESSAGE_SENT")) {
			// The sent message is marked with status 1, keyed by the bundle's userdata value.
			String fileId = bundle.getString("userdata");
			manager.updateStatus(context, 1, fileId);
		}
	}
}
