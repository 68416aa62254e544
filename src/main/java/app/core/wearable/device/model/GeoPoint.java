package app.core.wearable.device.model;

/**
 * Its fields have no setters; they can only be changed from inside the package.
 */
public class GeoPoint {

    double latitude;
    double longitude;
    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
