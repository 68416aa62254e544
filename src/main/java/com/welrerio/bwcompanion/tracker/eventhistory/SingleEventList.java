/*
 * A list holding exactly one event, the dispatching runnable's, added when the list is built.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import java.util.ArrayList;

class SingleEventList extends ArrayList<HistoryEvent> {

    final DispatchEventRunnable owner;

    SingleEventList(DispatchEventRunnable d) {
        owner = d;
        add(owner.event);
    }
}
