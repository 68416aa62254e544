/*
 * Callback that receives either a Record or a Marker together with an int status.
 */
package app.model;

public interface Observer {
    public void onRecord(Record record, int status);
    public void onMarker(Marker marker, int staus);
}
