package com.welrerio.bwcompanion.tracker.eventhistory;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Builds HistoryEvent through its Parcel constructor; newArray only sizes an empty array.
 */
final class EventCreator implements Parcelable.Creator<HistoryEvent> {
    @Override
    public HistoryEvent createFromParcel(Parcel parcel) {
        return new HistoryEvent(parcel);
    }

    @Override
    public HistoryEvent[] newArray(int i) {
        return new HistoryEvent[i];
    }
}
