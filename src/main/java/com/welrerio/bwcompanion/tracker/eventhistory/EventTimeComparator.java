/*
 * Orders history events by timestamp, newest first.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import java.util.Comparator;

class EventTimeComparator implements Comparator<HistoryEvent> {

    final EventHistoryManager outer;

    EventTimeComparator(EventHistoryManager e) {
        outer = e;
    }

    @Override
    public int compare(HistoryEvent a, HistoryEvent b) {
        // Negating the result reverses the order: compare(100, 200) gives -(-1) = 1, so the event
        // at 200 sorts first.
        return -Long.compare(a.getTimestamp(), b.getTimestamp());
    }
}
