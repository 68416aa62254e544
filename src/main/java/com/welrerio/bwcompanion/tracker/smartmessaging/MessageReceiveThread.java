/*
 * Runs SmartMessagingManager.sendMessage off the caller's thread to show a notification for the
 * bundle's from value; saveIncomingMessage starts it after inserting an incoming message.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.content.Context;
import android.os.Bundle;

class MessageReceiveThread extends Thread {
	final Bundle bundle;
	final Context context;
	final SmartMessagingManager manager;

	MessageReceiveThread(SmartMessagingManager manager, Context context, Bundle bundle) {
		this.manager = manager;
		this.context = context;
		this.bundle = bundle;
	}

	public void run() {
		manager.sendMessage(context, bundle.getString("from"));
	}
}
