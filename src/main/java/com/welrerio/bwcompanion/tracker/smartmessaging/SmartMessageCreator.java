/*
 * Rebuilds SmartMessage2 objects from a Parcel through its protected Parcel constructor and
 * allocates typed arrays, serving as the class's CREATOR.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.os.Parcel;
import android.os.Parcelable;

final class SmartMessageCreator implements Parcelable.Creator<SmartMessage2> {
    @Override
    public SmartMessage2 createFromParcel(Parcel in) {
        return new SmartMessage2(in);
    }

    @Override
    public SmartMessage2[] newArray(int size) {
        return new SmartMessage2[size];
    }
}
