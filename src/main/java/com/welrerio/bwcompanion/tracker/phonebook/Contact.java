package com.welrerio.bwcompanion.tracker.phonebook;

import android.text.TextUtils;

/**
 * One entry of a watch's phonebook, as stored in the contacts table (UgsDBHelper.getContacts).
 */
public class Contact {
    String id;
    String deviceId;
    String name;
    String number;
    String type;
    int priority;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * The name, or the number when the contact has no name.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(name) ? number : name;
    }
}
