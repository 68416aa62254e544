/*
 * A Parcelable with no fields of its own: its Parcel constructor reads nothing and writeToParcel
 * writes nothing.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group member, carried inside GroupInfo.
 */
public class Member implements Parcelable {

    public static final Parcelable.Creator<Member> CREATOR = new MemberCreator();

    protected Member(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
