/*
 * Parcelable creator that rebuilds a Settings through its Parcel constructor and makes Settings
 * arrays of the requested size.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

final class SettingsCreator implements Parcelable.Creator<Settings> {
    @Override
    public Settings createFromParcel(Parcel source) {
        return new Settings(source);
    }

    @Override
    public Settings[] newArray(int size) {
        return new Settings[size];
    }
}
