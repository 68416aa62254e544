/*
 * Copies cloud connection states onto UGSApplication's static cloudConnected flag; state 5 clears
 * it, state 4 sets it, and other states are ignored.
 */
package com.welrerio.bwcompanion.tracker.app;

import app.connection.StatusListener;

class ConnectionStateListener implements StatusListener {
    final UGSApplication app;

    ConnectionStateListener(UGSApplication application) {
        this.app = application;
    }

    @Override
    public void onStatusChanged(int state) {
        switch (state) {
            case 5:
                UGSApplication.cloudConnected = false;
                break;
            case 4:
                UGSApplication.cloudConnected = true;
                // On state 4, topics are subscribed while in the foreground and unsubscribed while
                // in the background.
                if (UGSApplication.foreground)
                    app.subscribeTopics();
                else
                    app.unsubscribeTopics();
                break;
        }
    }
}
