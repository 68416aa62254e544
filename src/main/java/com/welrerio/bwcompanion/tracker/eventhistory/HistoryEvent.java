/*
 * Holds one timeline event: the member it concerns, when it happened, its category and type, text
 * fields, a seen flag and an EventLocation that also carries battery data. It converts to and from
 * a Parcel (writeToParcel, the Parcel constructor and CREATOR) and to and from a single
 * separator-joined string (toString and parse). Loaders fill it through the setters, and the
 * adapter and listeners read it through the getters.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrerio.bwcompanion.tracker.utils.TrackerLog;

public class HistoryEvent implements Parcelable {

    public HistoryEvent() { }

    /**
     * Compared by EventTimeComparator and formatted for display by the timeline views.
     */
    private long timestamp;
    private String memberId;
    private String memberName;
    private String timezone;
    private String category;
    private String type;
    private String message;
    private String duration;
    private String groupId;
    private String extD1;
    private String extD2;
    private int seen;
    /**
     * May be null, for example after a failed parse; toString needs it non-null, and the adapter's
     * battery cases read it.
     */
    private EventLocation location;

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public void setCategory(String k) { this.category = k; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public void setExtD1(String s) { this.extD1 = s; }
    public String getGroupId() { return groupId; }
    public EventLocation getLocation() { return location; }
    public String getMemberId() { return memberId; }
    public String getMemberName() { return memberName; }
    public String getMessage() { return message; }
    public void setTimezone(String d) { this.timezone = d; }
    public long getTimestamp() { return timestamp; }
    public String getTimezone() { return timezone; }

    @Override
    public String toString() {

        // A null string field is written as the text "null" and parse reads it back as that text,
        // not as null. location must be non-null here or toString throws NullPointerException. A
        // string field that contains the separator would shift every later field when parsed.
        return timestamp + "#&@;" +
                memberId + "#&@;" +
                memberName + "#&@;" +
                timezone + "#&@;" +
                category + "#&@;" +
                type + "#&@;" +
                message + "#&@;" +
                duration + "#&@;" +
                groupId + "#&@;" +
                extD1 + "#&@;" +
                extD2 + "#&@;" +
                seen + "#&@;" +
                location.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the read order in the Parcel constructor field by field.
        parcel.writeLong(timestamp);
        parcel.writeString(memberId);
        parcel.writeString(memberName);
        parcel.writeString(timezone);
        parcel.writeString(category);
        parcel.writeString(type);
        parcel.writeString(message);
        parcel.writeString(duration);
        parcel.writeString(groupId);
        parcel.writeString(extD1);
        parcel.writeString(extD2);
        parcel.writeInt(seen);
        // writeParcelable accepts a null location, and readParcelable then returns null.
        parcel.writeParcelable(location, i);
    }

    public HistoryEvent(Parcel in) {
        timestamp = in.readLong();
        memberId = in.readString();
        memberName = in.readString();
        timezone = in.readString();
        category = in.readString();
        type = in.readString();
        message = in.readString();
        duration = in.readString();
        groupId = in.readString();
        extD1 = in.readString();
        extD2 = in.readString();
        seen = in.readInt();
        // The EventLocation class loader is passed so the framework can find its CREATOR when
        // unpacking.
        location = in.readParcelable(EventLocation.class.getClassLoader());
    }

    public static final Parcelable.Creator<HistoryEvent> CREATOR = new EventCreator();

    public String getCategory() { return category; }

    public String getDuration() { return duration; }

    public void setDuration(String d) { this.duration = d; }

    public String getExtD1() { return extD1; }

    public String getExtD2() { return extD2; }
    public void setExtD2(String s) { extD2 = s; }

    public void setGroupId(String l) { groupId = l; }

    public void setMemberId(String s) { memberId = s; }

    public void setMemberName(String m) { memberName = m; }

    public void setMessage(String m) { message = m; }

    public int getSeen() { return seen; }

    public void setLocation(EventLocation l) { location = l; }

    public void setSeen(int m) { seen = m; }

    /**
     * Parses what toString produces, with the same field order.
     */
    static public HistoryEvent parse(String s) {
        HistoryEvent event = new HistoryEvent();

        try {
            // Limit 13 stops after the twelfth separator, so tmp[12] keeps the whole location
            // string with its own separators. This works because EventLocation's numbers and
            // separator never form this separator.
            String[] tmp = s.split("#&@;", 13);
            event.setTimestamp(Long.parseLong(tmp[0]));
            event.setMemberId(tmp[1]);
            event.setMemberName(tmp[2]);
            event.setTimezone(tmp[3]);
            event.setCategory(tmp[4]);
            event.setType(tmp[5]);
            event.setMessage(tmp[6]);
            event.setDuration(tmp[7]);
            event.setGroupId(tmp[8]);
            event.setExtD1(tmp[9]);
            event.setExtD2(tmp[10]);
            event.setSeen(Integer.parseInt(tmp[11]));
            // Any failure is logged, and the fields parsed so far are kept: a string with only 5
            // parts fills timestamp through category, then tmp[5] throws, leaving type, message
            // and the rest null, seen 0 and location null.
            event.setLocation(EventLocation.parse(tmp[12]));
        } catch (Exception ex) {
            ex.printStackTrace();
            TrackerLog.error("**FIXME**", "Parsing event failed");
        }

        return event;
    }
}
