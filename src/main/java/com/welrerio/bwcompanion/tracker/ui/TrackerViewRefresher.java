/*
 * Registers a push endpoint through WebServiceJson and subscribes the activity to its topic only
 * when that registration reports success.
 */
package com.welrerio.bwcompanion.tracker.ui;

import app.connection.WebServiceJson;

class TrackerViewRefresher implements Runnable {

    final TrackerViewActivity activity;

    TrackerViewRefresher(TrackerViewActivity activity) {

        this.activity = activity;
    }

    @Override
    public void run() {

        if(WebServiceJson.registerSnsEndpoint(activity)) {
            activity.subscribeToTopic();
        }
    }

}
