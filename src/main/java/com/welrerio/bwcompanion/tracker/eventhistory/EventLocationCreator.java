/*
 * Builds EventLocation objects and arrays for Parcelable unpacking, delegating to the Parcel
 * constructor.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.os.Parcel;
import android.os.Parcelable;

final class EventLocationCreator implements Parcelable.Creator<EventLocation> {
    @Override
    public EventLocation createFromParcel(Parcel parcel) {
        return new EventLocation(parcel);
    }

    @Override
    public EventLocation[] newArray(int i) {
        // Returns an array of i null slots for the framework to fill.
        return new EventLocation[i];
    }
}
