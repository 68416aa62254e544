/*
 * Holds one device's location-report schedule as desired and reported pairs (interval, config
 * version, days, start and end time), plus a software version pair, a status string and a check
 * time, and carries all of it between components as a Parcelable. Many accessors are aliases. The
 * unprefixed schedule methods and the getLocPub getters all read or write the desired values.
 * Several names read or write the same software, status and time fields. Only the constructor sets
 * the device id, and it has no setter.
 */
package app.mqtt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of one device: the desired and reported location-report settings of its shadow, and its
 * software update state (reported and desired software version, update status and the time it was
 * last checked).
 */
public class DeviceInfo implements Parcelable {

    /**
     * Android finds this static field by its name when it rebuilds an instance from a parcel.
     */
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new DataParcelCreator();

    private String deviceId;
    private int desiredInterval;
    private int reportedInterval;
    private String desiredVersion;
    private String reportedVersion;
    private String desiredDays;
    private String reportedDays;
    private String desiredStartTime;
    private String reportedStartTime;
    private String desiredEndTime;
    private String reportedEndTime;
    /**
     * The software version pair is separate from desiredVersion and reportedVersion above.
     * getUpdateVersion reads desiredSw, not desiredVersion.
     */
    private String reportedSw;
    private String desiredSw;
    private String status;
    /**
     * Public, and also written by both setTimestamp and setSwSyncTime. It stays zero until one of
     * them or the parcel sets it.
     */
    public long lastChecked;

    public DeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A field added to one side
     * must go in the same position on the other, or every later value is read from the wrong
     * place.
     */
    protected DeviceInfo(Parcel in) {
        deviceId = in.readString();
        desiredInterval = in.readInt();
        reportedInterval = in.readInt();
        desiredVersion = in.readString();
        reportedVersion = in.readString();
        desiredDays = in.readString();
        reportedDays = in.readString();
        desiredStartTime = in.readString();
        reportedStartTime = in.readString();
        desiredEndTime = in.readString();
        reportedEndTime = in.readString();
        reportedSw = in.readString();
        desiredSw = in.readString();
        status = in.readString();
        lastChecked = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first value in the parcel. A null id is written and read back as null, like every
        // string field here.
        dest.writeString(deviceId);
        dest.writeInt(desiredInterval);
        dest.writeInt(reportedInterval);
        dest.writeString(desiredVersion);
        dest.writeString(reportedVersion);
        dest.writeString(desiredDays);
        dest.writeString(reportedDays);
        dest.writeString(desiredStartTime);
        dest.writeString(reportedStartTime);
        dest.writeString(desiredEndTime);
        dest.writeString(reportedEndTime);
        dest.writeString(reportedSw);
        dest.writeString(desiredSw);
        dest.writeString(status);
        dest.writeLong(lastChecked);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDesiredInterval() {
        return desiredInterval;
    }

    public void setDesiredInterval(int desiredInterval) {
        this.desiredInterval = desiredInterval;
    }

    public int getReportedInterval() {
        return reportedInterval;
    }

    public void setReportedInterval(int reportedInterval) {
        this.reportedInterval = reportedInterval;
    }

    public String getDesiredVersion() {
        return desiredVersion;
    }

    public void setDesiredVersion(String desiredVersion) {
        this.desiredVersion = desiredVersion;
    }

    public String getReportedVersion() {
        return reportedVersion;
    }

    public void setReportedVersion(String reportedVersion) {
        this.reportedVersion = reportedVersion;
    }

    public String getDesiredDays() {
        return desiredDays;
    }

    public void setDesiredDays(String desiredDays) {
        this.desiredDays = desiredDays;
    }

    public String getReportedDays() {
        return reportedDays;
    }

    public void setReportedDays(String reportedDays) {
        this.reportedDays = reportedDays;
    }

    public String getDesiredStartTime() {
        return desiredStartTime;
    }

    public void setDesiredStartTime(String desiredStartTime) {
        this.desiredStartTime = desiredStartTime;
    }

    public String getReportedStartTime() {
        return reportedStartTime;
    }

    public void setReportedStartTime(String reportedStartTime) {
        this.reportedStartTime = reportedStartTime;
    }

    public String getDesiredEndTime() {
        return desiredEndTime;
    }

    public void setDesiredEndTime(String desiredEndTime) {
        this.desiredEndTime = desiredEndTime;
    }

    public String getReportedEndTime() {
        return reportedEndTime;
    }

    public void setReportedEndTime(String reportedEndTime) {
        this.reportedEndTime = reportedEndTime;
    }

    /**
     * The schedule the user edits and sends is the desired one.
     */
    public String getDays() {
        return desiredDays;
    }

    /**
     * Writes the desired days, so a later getDesiredDays, getDays or getLocPubDays returns this
     * value. The reported days stay untouched.
     */
    public void setDays(String days) {
        this.desiredDays = days;
    }

    public String getStartTime() {
        return desiredStartTime;
    }

    public void setStartTime(String startTime) {
        this.desiredStartTime = startTime;
    }

    public String getEndTime() {
        return desiredEndTime;
    }

    public void setEndTime(String endTime) {
        this.desiredEndTime = endTime;
    }

    /**
     * The interval the device is asked to use. The reported interval is reachable only through
     * getReportedInterval.
     */
    public int getLocPubInt() {
        return desiredInterval;
    }

    public String getLocPubStart() {
        return desiredStartTime;
    }

    public String getLocPubEnd() {
        return desiredEndTime;
    }

    public String getLocPubDays() {
        return desiredDays;
    }

    /**
     * The reported software version is the one running on the device.
     */
    public void setReportedSw(String reportedSw) {
        this.reportedSw = reportedSw;
    }

    /**
     * Writes the same field as setReportedSw, so whichever is called last wins.
     * getSoftwareVersion, getCurrentVersion and getVersionName all return it.
     */
    public void setSoftwareVersion(String softwareVersion) {
        this.reportedSw = softwareVersion;
    }

    public String getSoftwareVersion() {
        return reportedSw;
    }

    public String getCurrentVersion() {
        return reportedSw;
    }

    public String getVersionName() {
        return reportedSw;
    }

    /**
     * The desired software version is the update offered to the device.
     */
    public void setDesiredSw(String desiredSw) {
        this.desiredSw = desiredSw;
    }

    public String getUpdateVersion() {
        return desiredSw;
    }

    /**
     * The status has one setter and three getters that read the same string.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public String getSwSyncStatus() {
        return status;
    }

    public String getUpdateStatus() {
        return status;
    }

    public void setTimestamp(long timestamp) {
        this.lastChecked = timestamp;
    }

    /**
     * Writes the same field as setTimestamp.
     */
    public void setSwSyncTime(long swSyncTime) {
        this.lastChecked = swSyncTime;
    }

    public long getLastChecked() {
        return lastChecked;
    }
}
