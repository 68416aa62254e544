/*
 * A Parcelable that carries no state: its Parcel constructor consumes nothing, and writeToParcel
 * adds nothing to the parcel.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings of a group owner, carried inside GroupInfo.
 */
public class Settings implements Parcelable {

    public static final Parcelable.Creator<Settings> CREATOR = new SettingsCreator();

    protected Settings(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
