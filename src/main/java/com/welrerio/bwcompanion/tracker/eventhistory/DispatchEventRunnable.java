/*
 * Delivers one incoming event to a listener held by a weak reference, so a listener that has been
 * collected gets nothing.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import java.lang.ref.WeakReference;

class DispatchEventRunnable implements Runnable {

    final WeakReference listenerRef;
    final HistoryEvent event;
    final EventHistoryManager.MqttEventListener owner;

    DispatchEventRunnable(EventHistoryManager.MqttEventListener o, WeakReference w, HistoryEvent e) {
        listenerRef = w;
        event = e;
        owner = o;
    }

    @Override
    public void run() {

        // call the eventlistener interface with the message
        if (listenerRef.get() != null) {
            // When location events are disabled and this event has type "location", it is added
            // directly; every other event goes through onRecordsLoaded as a one-item
            // SingleEventList with code 2. The type must be non-null, or equals throws
            // NullPointerException.
            if (!EventHistoryManager.locationEventEnabled && event.getType().equals("location")) {
                ((RecordListener) listenerRef.get()).addRecord(event);
            } else
                ((RecordListener) listenerRef.get()).onRecordsLoaded(event.getMemberId(),
                        2, new SingleEventList(this));
        }
    }
}
