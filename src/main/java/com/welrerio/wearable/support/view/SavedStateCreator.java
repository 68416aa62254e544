/*
 * Parcelable creator for TimePickerSpinnerSeconds.SavedState. createFromParcel hands the parcel to
 * the SavedState constructor, which must read fields in the order they were written, and newArray
 * returns an array of nulls.
 */
package com.welrerio.wearable.support.view;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator<TimePickerSpinnerSeconds.SavedState> {
    @Override
    public TimePickerSpinnerSeconds.SavedState createFromParcel(Parcel in) {
        return new TimePickerSpinnerSeconds.SavedState(in);
    }

    @Override
    public TimePickerSpinnerSeconds.SavedState[] newArray(int size) {
        return new TimePickerSpinnerSeconds.SavedState[size];
    }
}
