package app.core.wearable.device.model;

import com.welrerio.bwcompanion.tracker.eventhistory.HistoryEvent;

/**
 * Notified when a member's history event changes, when a watch has news to mark, and when loading
 * is done.
 */
public interface CacheListener {
    public void onMemberUpdated(HistoryEvent memberInfo);
    public void onWatchNotified(String memberId);
    public void onLoadingDone();

    /**
     * A reload has finished; the host reacts as to onLoadingDone.
     */
    default void onDone() {
        onLoadingDone();
    }
}
