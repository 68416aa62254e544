/*
 * Parcelable creator that rebuilds a Member through its Parcel constructor and makes Member arrays
 * of the requested size.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

final class MemberCreator implements Parcelable.Creator<Member> {
    @Override
    public Member createFromParcel(Parcel source) {
        return new Member(source);
    }

    @Override
    public Member[] newArray(int size) {
        return new Member[size];
    }
}
