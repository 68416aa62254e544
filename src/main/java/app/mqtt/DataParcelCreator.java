/*
 * Parcelable creator that rebuilds DeviceInfo objects from a Parcel through DeviceInfo's Parcel
 * constructor and allocates empty typed arrays of a given size.
 */
package app.mqtt;

import android.os.Parcel;
import android.os.Parcelable;

final class DataParcelCreator implements Parcelable.Creator<DeviceInfo> {

    @Override
    public DeviceInfo createFromParcel(Parcel source) {
        return new DeviceInfo(source);
    }

    @Override
    public DeviceInfo[] newArray(int size) {
        return new DeviceInfo[size];
    }
}
