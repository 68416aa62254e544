/*
 * Acts on an intent's "wearableId" extra on the activity's behalf: the value "group" switches to
 * the group view, and any other value selects the matching registry member.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Intent;

class TrackerViewIntentHandler implements Runnable {

    final TrackerViewActivity activity;

    final Intent intent;

    TrackerViewIntentHandler(TrackerViewActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;

    }

    @Override
    public void run() {

        String wearableId = intent.getExtras().getString("wearableId");

        // Comparing against the literal first means a missing extra value falls to the else branch
        // instead of throwing here.
        if ("group".equals(wearableId)) {
            activity.selectGroupView();
        } else {
            activity.selectWearable(activity.wearableRegistry.membersByKey.get(this.intent.getExtras().getString("wearableId")));
        }
    }
}
