/*
 * Carries one tracked member between Android components as a Parcelable: identity and contact
 * strings, a location, a pin colour and icon, a notified flag, an avatar, an event history, an
 * address and an extra bundle. The Parcel constructor reads each field back in the order
 * writeToParcel writes it. Several getters are second names for one field, such as getWatchId and
 * getId, getLocation and getLastLocation, or getImageUrl and getIconUrl. Email, mac, avatar, event
 * list, event location, address and extra data have setters but no getter here, so they are
 * reachable only through the parcel.
 */
package app.core.wearable.device.model;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.welrerio.bwcompanion.tracker.eventhistory.EventLocation;
import com.welrerio.bwcompanion.tracker.eventhistory.HistoryEvent;

import java.util.List;

/**
 * A tracked member as shown on the map and in the lists: its profile, last known location, pin
 * colour and pin icon, and whether it has an unseen notification.
 */
public class TrackerEventData implements Parcelable {

    /**
     * Android finds this static field by its name when it rebuilds an instance from a parcel.
     */
    public static final Parcelable.Creator<TrackerEventData> CREATOR = new TrackerInfoCreator();

    private String id;
    private String parentId;
    private String email;
    private String name;
    private String phone;
    private String mac;
    private String photoUrl;
    private String type;
    private EventLocation location;
    private int pinColor;
    private Bitmap pinIcon;
    private boolean notified;
    private Bitmap avatar;
    private List<HistoryEvent> eventList;
    private EventLocation eventLocation;
    private String address;
    private Bundle extraData;

    public TrackerEventData() {
    }

    /**
     * Must read in exactly the order writeToParcel writes, because each call takes the next value
     * in the stream. A field added or moved on one side only shifts every later value.
     */
    protected TrackerEventData(Parcel in) {
        id = in.readString();
        parentId = in.readString();
        email = in.readString();
        name = in.readString();
        phone = in.readString();
        mac = in.readString();
        photoUrl = in.readString();
        type = in.readString();
        // A nested parcelable needs a class loader that can find its class; a null written by
        // writeParcelable comes back as null.
        location = in.readParcelable(EventLocation.class.getClassLoader());
        pinColor = in.readInt();
        pinIcon = in.readParcelable(Bitmap.class.getClassLoader());
        // The boolean travels as an int: 1 is true, and any other value is false.
        notified = in.readInt() == 1;
        avatar = in.readParcelable(Bitmap.class.getClassLoader());
        // Pairs with writeTypedList below, and HistoryEvent.CREATOR rebuilds each element; a null
        // list comes back as null.
        eventList = in.createTypedArrayList(HistoryEvent.CREATOR);
        eventLocation = in.readParcelable(EventLocation.class.getClassLoader());
        address = in.readString();
        // Uses this class's loader so that parcelable values inside the bundle can be rebuilt.
        extraData = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeString(email);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(mac);
        dest.writeString(photoUrl);
        dest.writeString(type);
        dest.writeParcelable(location, flags);
        dest.writeInt(pinColor);
        dest.writeParcelable(pinIcon, flags);
        dest.writeInt(notified ? 1 : 0);
        dest.writeParcelable(avatar, flags);
        dest.writeTypedList(eventList);
        dest.writeParcelable(eventLocation, flags);
        dest.writeString(address);
        dest.writeBundle(extraData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the same id as getId; there is no separate watch id field.
     */
    public String getWatchId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getImageUrl() {
        return photoUrl;
    }

    public String getIconUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getType() {
        return type;
    }

    public String getDeviceType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public EventLocation getLocation() {
        return location;
    }

    public void setLocation(EventLocation location) {
        this.location = location;
    }

    public EventLocation getLastLocation() {
        return location;
    }

    /**
     * Writes the same field as setLocation, so there is one location and not a separate last one.
     */
    public void setLastLocation(EventLocation location) {
        this.location = location;
    }

    /**
     * Returns the pin colour stored by setPinColor.
     */
    public int getBorderColor() {
        return pinColor;
    }

    public void setPinColor(int pinColor) {
        this.pinColor = pinColor;
    }

    /**
     * Returns the pin icon, not the avatar.
     */
    public Bitmap getImage() {
        return pinIcon;
    }

    public void setPinIcon(Bitmap pinIcon) {
        this.pinIcon = pinIcon;
    }

    public boolean hasNotification() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public void setEventList(List<HistoryEvent> eventList) {
        this.eventList = eventList;
    }

    public void setEventLocation(EventLocation eventLocation) {
        this.eventLocation = eventLocation;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setExtraData(Bundle extraData) {
        this.extraData = extraData;
    }
}
