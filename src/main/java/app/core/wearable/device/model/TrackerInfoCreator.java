/*
 * Parcelable creator that rebuilds a TrackerEventData through its Parcel constructor and allocates
 * TrackerEventData arrays of the requested size.
 */
package app.core.wearable.device.model;

import android.os.Parcel;
import android.os.Parcelable;

final class TrackerInfoCreator implements Parcelable.Creator<TrackerEventData> {
    @Override
    public TrackerEventData createFromParcel(Parcel source) {
        return new TrackerEventData(source);
    }

    @Override
    public TrackerEventData[] newArray(int size) {
        return new TrackerEventData[size];
    }
}
