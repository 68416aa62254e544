/*
 * Hands a loaded batch of events to the history listener on the thread whose handler posted this
 * task, reporting them under the target id, or the user id when there is no target.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import java.util.List;

class DeliverEventsTask implements Runnable {

    final LoadEventsTask owner;
    final List events;

    DeliverEventsTask(LoadEventsTask t, List l) {
        owner = t;
        events = l;
    }

    @Override
    public void run() {
        // No listener means the batch is dropped; a non-null targetId always wins over userId.
        if (owner.owner.listener != null)
            owner.owner.listener.onRecordsUpdated(
                    owner.owner.targetId != null ? owner.owner.targetId :
                            owner.owner.userId,
                    0,
                    events
            );
    }
}
