/*
 * Stores one position fix with its bearing and accuracy, plus battery level, signal strength and
 * charging state, and copies it in two ways: through a Parcel (writeToParcel, the Parcel
 * constructor and EventLocationCreator) or through its string form (toString and parse).
 * HistoryEvent nests this string form as its own last field, and TimelineAdapter reads the battery
 * fields from it.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrerio.bwcompanion.tracker.utils.TrackerLog;

/**
 * Location fields, which also carry battery data for battery events. toString and parse round-trip
 * eight fields through ";#&@". chargingState defaults to -1.
 */
public class EventLocation implements Parcelable {
    public EventLocation() { }
    public void setAltitude(double m) { altitude = m; }
    public void setLatitude(double m) { latitude = m; }
    public void setLongitude(double m) { longitude = m; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public int getSignalStrength() { return signalStrength; }
    /**
     * All three doubles start at 0.0; the initializer is written only on altitude, but latitude
     * and longitude get the same value by default.
     */
    private double latitude, longitude, altitude = 0.0;
    private float bearing = 0, accuracy = 0;
    private int batteryLevel, signalStrength;
    private int chargingState = -1;

    @Override
    public boolean equals(Object obj) {

        // Compares only latitude, longitude, accuracy, batteryLevel and chargingState; altitude,
        // bearing and signalStrength are ignored. A NaN coordinate never compares equal.
        if(obj != null && obj instanceof EventLocation) {
            EventLocation loc = (EventLocation) obj;
            return (latitude == loc.latitude &&
                    longitude == loc.longitude &&
                    accuracy == loc.accuracy &&
                    batteryLevel == loc.batteryLevel &&
                    chargingState == loc.chargingState);
        }

        return false;
    }

    /**
     * Numbers use Java's default text form, e.g. latitude 12.5 becomes "12.5" and a NaN becomes
     * "NaN", and parseDouble accepts both.
     */
    @Override
    public String toString() {

        // Order must match parse: latitude, longitude, altitude, bearing, accuracy, batteryLevel,
        // signalStrength, chargingState.
        return latitude + _SEP_ +
                longitude + _SEP_ +
                altitude + _SEP_+
                bearing + _SEP_+
                accuracy + _SEP_ +
                batteryLevel + _SEP_ +
                signalStrength + _SEP_ +
                chargingState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the read order in the Parcel constructor exactly; swapping two
        // writes of the same type would silently swap their values.
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeDouble(altitude);
        parcel.writeFloat(bearing);
        parcel.writeFloat(accuracy);
        parcel.writeInt(batteryLevel);
        parcel.writeInt(signalStrength);
        parcel.writeInt(chargingState);
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setBearing(float b) {
        bearing = b;
    }

    public void setSignalStrength(int r) { signalStrength = r; }

    public void setAccuracy(float f) {
        accuracy = f;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getChargingState() { return chargingState; }

    public void setBatteryLevel(int q) {
        batteryLevel = q;
    }

    public void setChargingState(int q) {  chargingState = q; }

    /**
     * Reads the eight fields in the same order writeToParcel wrote them.
     */
    public EventLocation(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        bearing = in.readFloat();
        accuracy = in.readFloat();
        batteryLevel = in.readInt();
        signalStrength = in.readInt();
        chargingState = in.readInt();
    }

    public static final Parcelable.Creator<EventLocation> CREATOR = new EventLocationCreator();

    /**
     * The separator has no regex metacharacters, so String.split treats it as literal text.
     */
    private static final String _SEP_ = ";#&@";

    static public EventLocation parse(String s) {
        EventLocation loc = new EventLocation();

        try {
            String [] tmp = s.split(_SEP_, 8);
            loc.setLatitude(Double.parseDouble(tmp[0]));
            loc.setLongitude(Double.parseDouble(tmp[1]));
            loc.setAltitude(Double.parseDouble(tmp[2]));
            loc.setBearing(Float.parseFloat(tmp[3]));
            loc.setAccuracy(Float.parseFloat(tmp[4]));
            loc.setBatteryLevel(Integer.parseInt(tmp[5]));
            loc.setSignalStrength(Integer.parseInt(tmp[6]));
            loc.setChargingState(Integer.parseInt(tmp[7]));
        } catch (Exception ex) {
            // The exception is logged and swallowed, so callers always get an object back, never
            // null.
            ex.printStackTrace();
            TrackerLog.error("**FIXME**", "Parsing event location failed");
        }

        return loc;
    }
}
