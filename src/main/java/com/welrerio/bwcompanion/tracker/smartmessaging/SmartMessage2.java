/*
 * Holds one message's text, sender and recipient ids, time, status and attached file details as
 * plain fields with getters and setters. It travels between Android components as a Parcelable:
 * writeToParcel writes the fields in a fixed order, and SmartMessageCreator, exposed as CREATOR,
 * reads them back through the protected Parcel constructor.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable message holding text, audio and file details.
 */
public class SmartMessage2 implements Parcelable {

    /**
     * Android looks up this public static field by name when unparcelling, so it must keep the
     * name CREATOR.
     */
    public static final Parcelable.Creator<SmartMessage2> CREATOR = new SmartMessageCreator();
    private String messageId;
    private String fileId;
    private String fromUserId;
    private String filePath;
    private String fileDuration;
    /**
     * Stored as given; this class applies no unit or time zone.
     */
    private long time;
    /**
     * status and fileType are plain ints copied through unchanged; the class defines no allowed
     * values.
     */
    private int status;
    private int fileType;
    private int fileSize;
    private String messageText;
    private String toUserId;

    /**
     * Leaves every String null and every number 0 until setters run; null Strings survive the
     * parcel round trip as null.
     */
    public SmartMessage2() {

    }

    /**
     * The read order must match writeToParcel exactly: messageId, fileId, fileType, fromUserId,
     * toUserId, time, messageText, filePath, status, fileDuration, fileSize. Changing one side alone shifts
     * every field that follows.
     */
    protected SmartMessage2(Parcel in) {
        messageId = in.readString();
        fileId = in.readString();
        fileType = in.readInt();
        fromUserId = in.readString();
        toUserId = in.readString();
        time = in.readLong();
        messageText = in.readString();
        filePath = in.readString();
        status = in.readInt();
        fileDuration = in.readString();
        fileSize = in.readInt();
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageText() {
        return messageText;
    }

    /**
     * Returns the status of this message
     */
    public int getStatus() {
        return status;
    }


    /**
     * Returns the time of this message
     */
    public long getTime() {
        return time;
    }

    public String getToUserId() {
        return toUserId;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        // The flags argument i is ignored. Fields are written in the same order the Parcel
        // constructor reads them, with matching writeString, writeInt and writeLong calls, so
        // changing a field's type on one side also breaks the read.
        parcel.writeString(messageId);
        parcel.writeString(fileId);
        parcel.writeInt(fileType);
        parcel.writeString(fromUserId);
        parcel.writeString(toUserId);
        parcel.writeLong(time);
        parcel.writeString(messageText);
        parcel.writeString(filePath);
        parcel.writeInt(status);
        parcel.writeString(fileDuration);
        parcel.writeInt(fileSize);
    }
    public void setFileId(String id) {
        fileId = id;
    }

    public String getFileDuration() {
        return fileDuration;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getFileType() {
        return fileType;
    }

    public void setMessageText(String txt) {
        messageText = txt;
    }

    public void setToUserId(String id) {
        toUserId = id;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setFileDuration(String duration) {
        fileDuration = duration;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

}
