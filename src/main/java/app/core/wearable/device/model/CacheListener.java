package app.core.wearable.device.model;

import com.welrerio.bwcompanion.tracker.eventhistory.HistoryEvent;

/**
 * Notified when a member's history event changes, a member is removed, or everything is cleared.
 */
public interface CacheListener {
    public void onMemberUpdated(HistoryEvent memberInfo);
    public void onMemberRemoved(String memberId);
    public void onCleared();

    /**
     * A reload has finished; the host reacts as to onCleared.
     */
    default void onDone() {
        onCleared();
    }
}
