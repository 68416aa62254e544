package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable message holding text, audio and file details.
 */
public class SmartMessage2 implements Parcelable {

    public static final Parcelable.Creator<SmartMessage2> CREATOR = new SmartMessageCreator();
    private String name;
    private String text;
    private String date;
    private String title;
    private String content;
    private long timestamp;
    private int mediaType;
    private int status;
    private int priority;
    private String audioPath;
    private String filePath;

    /**
     * Empty constructor for building a message through the setters.
     */
    public SmartMessage2() {

    }

    /**
     * The read order must match writeToParcel exactly: name, text, status, date, filePath,
     * timestamp, audioPath, title, mediaType, content, priority. Changing one side alone shifts
     * every field that follows.
     */
    protected SmartMessage2(Parcel in) {
        name = in.readString();
        text = in.readString();
        status = in.readInt();
        date = in.readString();
        filePath = in.readString();
        timestamp = in.readLong();
        audioPath = in.readString();
        title = in.readString();
        mediaType = in.readInt();
        content = in.readString();
        priority = in.readInt();
    }

    public String getText() {
        return text;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getAudioPath() {
        return audioPath;
    }

    /**
     * Returns the media type of this message
     */
    public int getMediaType() {
        return mediaType;
    }


    /**
     * Returns the timestamp of this message
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Keep this order in step with the Parcel constructor. The flags argument is ignored.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeString(name);
        parcel.writeString(text);
        parcel.writeInt(status);
        parcel.writeString(date);
        parcel.writeString(filePath);
        parcel.writeLong(timestamp);
        parcel.writeString(audioPath);
        parcel.writeString(title);
        parcel.writeInt(mediaType);
        parcel.writeString(content);
        parcel.writeInt(priority);
    }
    public void setText(String txt) {
        text = txt;
    }

    public String getContent() {
        return content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPriority() {
        return priority;
    }

    public int getStatus() {
        return status;
    }

    public void setAudioPath(String path) {
        audioPath = path;
    }

    public void setFilePath(String path) {
        filePath = path;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setContent(String con) {
        content = con;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

}
