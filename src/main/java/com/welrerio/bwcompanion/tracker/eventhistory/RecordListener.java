/*
 * Receiver for history events, one at a time through addRecord, in keyed batches, or as keyed
 * status values; LocationFetchTask calls addRecord.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import java.util.List;

public interface RecordListener {

    void addRecord(HistoryEvent event);
    void onRecordsLoaded(String key, int count, List<HistoryEvent> records);
    void onRecordsUpdated(String key, int count, List<HistoryEvent> records);
    void showStatus(String key, int state);

    interface Callback {
        void onDone();
    }
}
