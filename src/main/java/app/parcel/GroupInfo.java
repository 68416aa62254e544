/*
 * Parcelable group record made of a name, an owner Settings and a list of Member entries, written
 * and rebuilt field by field through GroupCreator.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class GroupInfo implements Parcelable {

    public static final Parcelable.Creator<GroupInfo> CREATOR = new GroupCreator();
    private String groupName;
    private Settings owner;
    private List<Member> members;


    public GroupInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: name, owner, members; changing
     * one side without the other misreads the parcel.
     */
    protected GroupInfo(Parcel in) {
        groupName = in.readString();
        // Uses the class loader of Settings so that the nested Parcelable can be found when it is
        // unparceled.
        owner = in.readParcelable(Settings.class.getClassLoader());
        members = in.createTypedArrayList(Member.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupName);
        dest.writeParcelable(owner, flags);
        dest.writeTypedList(members);
    }
}
