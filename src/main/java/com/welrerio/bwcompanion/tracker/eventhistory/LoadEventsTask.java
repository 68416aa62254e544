/*
 * Fetches events for one target and user through the manager, filters them, and posts a non-empty
 * result back through the manager's mainHandler as a DeliverEventsTask.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.content.Context;

import java.util.List;

class LoadEventsTask implements Runnable {

    final Context context;
    final long time;
    final EventHistoryManager.EventLoadTask owner;

    LoadEventsTask(EventHistoryManager.EventLoadTask t, Context c, long tm) {
        owner = t;
        context = c;
        time = tm;
    }

    @Override
    public void run() {
        // get the new events and dispatch them
        List merged =
                owner.manager.requestEvents(context, owner.targetId,
                        owner.userId, time, 1);
        // filterEvents gets the same list requestEvents returned, and the size check runs after
        // filtering, so a batch that filtering empties is never posted.
        owner.manager.filterEvents(merged, owner.targetId, time, 1);
        if (merged.size() > 0)
            owner.manager.mainHandler.post(new DeliverEventsTask(this, merged));
    }
}
