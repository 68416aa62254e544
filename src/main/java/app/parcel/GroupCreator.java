/*
 * Parcelable creator that GroupInfo.CREATOR uses; it rebuilds a GroupInfo through its Parcel
 * constructor and sizes GroupInfo arrays.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

final class GroupCreator implements Parcelable.Creator<GroupInfo> {
    @Override
    public GroupInfo createFromParcel(Parcel source) {
        return new GroupInfo(source);
    }

    @Override
    public GroupInfo[] newArray(int size) {
        return new GroupInfo[size];
    }
}
