package com.welrerio.bwcompanion.tracker.eventhistory;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrerio.bwcompanion.tracker.utils.TrackerLog;

/**
 * Event record that can be parceled or written as text; toString and parse round-trip through the
 * "#&@;" separator, with the location as the last field.
 */
public class HistoryEvent implements Parcelable {

    public HistoryEvent() { }

    private long timestamp;
    private String memberId;
    private String memberName;
    private String detail;
    private String kind;
    private String type;
    private String message;
    private String eventId;
    private String label;
    private String payload;
    private String source;
    private int code;
    private EventLocation location;

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public void setKind(String k) { this.kind = k; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public void setPayload(String s) { this.payload = s; }
    public String getLabel() { return label; }
    public EventLocation getLocation() { return location; }
    public String getMemberId() { return memberId; }
    public String getMemberName() { return memberName; }
    public String getMessage() { return message; }
    public void setDetail(String d) { this.detail = d; }
    public long getTimestamp() { return timestamp; }
    public String getDetail() { return detail; }

    @Override
    public String toString() {

        // Field order must match parse. location must be non-null here. Null string fields are
        // written as the text "null", and parse reads them back as that string.
        return timestamp + "#&@;" +
                memberId + "#&@;" +
                memberName + "#&@;" +
                detail + "#&@;" +
                kind + "#&@;" +
                type + "#&@;" +
                message + "#&@;" +
                eventId + "#&@;" +
                label + "#&@;" +
                payload + "#&@;" +
                source + "#&@;" +
                code + "#&@;" +
                location.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the Parcel constructor's read order exactly; a new field must be
        // added in both places.
        parcel.writeLong(timestamp);
        parcel.writeString(memberId);
        parcel.writeString(memberName);
        parcel.writeString(detail);
        parcel.writeString(kind);
        parcel.writeString(type);
        parcel.writeString(message);
        parcel.writeString(eventId);
        parcel.writeString(label);
        parcel.writeString(payload);
        parcel.writeString(source);
        parcel.writeInt(code);
        parcel.writeParcelable(location, i);
    }

    public HistoryEvent(Parcel in) {
        timestamp = in.readLong();
        memberId = in.readString();
        memberName = in.readString();
        detail = in.readString();
        kind = in.readString();
        type = in.readString();
        message = in.readString();
        eventId = in.readString();
        label = in.readString();
        payload = in.readString();
        source = in.readString();
        code = in.readInt();
        // The class loader lets readParcelable rebuild the EventLocation.
        location = in.readParcelable(EventLocation.class.getClassLoader());
    }

    public static final Parcelable.Creator<HistoryEvent> CREATOR = new EventCreator();

    public String getKind() { return kind; }

    public String getEventId() { return eventId; }

    public void setEventId(String id) { this.eventId = id; }

    public String getPayload() { return payload; }

    public String getSource() { return source; }
    public void setSource(String s) { source = s; }

    public void setLabel(String l) { label = l; }

    public void setMemberId(String s) { memberId = s; }

    public void setMemberName(String m) { memberName = m; }

    public void setMessage(String m) { message = m; }

    public int getCode() { return code; }

    public void setLocation(EventLocation l) { location = l; }

    public void setCode(int m) { code = m; }

    /**
     * Never returns null. On failure, fields parsed before the error are kept and the rest keep
     * their defaults.
     */
    static public HistoryEvent parse(String s) {
        HistoryEvent event = new HistoryEvent();

        try {
            // Limit 13 puts everything after the twelfth separator into the location piece; fewer
            // than 13 pieces throws and is caught below.
            String[] tmp = s.split("#&@;", 13);
            event.setTimestamp(Long.parseLong(tmp[0]));
            event.setMemberId(tmp[1]);
            event.setMemberName(tmp[2]);
            event.setDetail(tmp[3]);
            event.setKind(tmp[4]);
            event.setType(tmp[5]);
            event.setMessage(tmp[6]);
            event.setEventId(tmp[7]);
            event.setLabel(tmp[8]);
            event.setPayload(tmp[9]);
            event.setSource(tmp[10]);
            event.setCode(Integer.parseInt(tmp[11]));
            event.setLocation(EventLocation.parse(tmp[12]));
        } catch (Exception ex) {
            ex.printStackTrace();
            TrackerLog.error("**FIXME**", "Parsing event failed");
        }

        return event;
    }
}
