/*
 * Runs the manager's refresh callback, if one is set, to signal that a refresh has finished.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

class CompleteRunnable implements Runnable {

    final EventHistoryManager.MqttEventListener owner;

    CompleteRunnable(EventHistoryManager.MqttEventListener l) {
        owner = l;
    }

    @Override
    public void run() {
        // The callback is read when the task runs, not when it is built, so a callback set or
        // cleared in between takes effect, and a null one makes this a no-op.
        RecordListener.Callback callback = owner.manager.refreshCallback;
        if (callback != null)
            callback.onDone();
    }
}
