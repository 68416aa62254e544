/*
 * Turns a latitude and longitude into an AddressInfo. It tries the Android Geocoder first, and
 * when that gives no result or fails it uses the AMap GeocodeSearch reverse geocoder. The
 * R.bool.enable_location_event resource decides whether a Geocoder IOException ends the lookup
 * with null or lets the AMap path run. formatAddress builds the display line for the AMap path and
 * is public for any caller holding an AddressInfo.
 */
package com.welrerio.bwcompanion.tracker.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.StreetNumber;
import com.sprint.watchmego.R;

import java.io.IOException;
import java.util.List;

public class AddressResolver {

    public static AddressInfo resolveAddress(Context context, double lat, double lng) {

        try {
            Geocoder geocoder = new Geocoder(context);
            // Asks for at most one result; a null or empty list skips the block below and falls
            // through to AMap without any exception.
            List<Address> addressList = geocoder.getFromLocation(lat, lng, 1);
            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);
                StringBuilder sb = new StringBuilder();
                // getMaxAddressLineIndex is inclusive, hence <=, and it is -1 when there are no
                // lines, which leaves the text empty. Example: lines "1 Main St" and "Springfield"
                // give "1 Main St,Springfield", with no space after the comma.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (i > 0)
                        sb.append(',');
                    sb.append(address.getAddressLine(i));
                }

                AddressInfo info = new AddressInfo();
                info.setPremises(address.getPremises());
                info.setSubLocality(address.getSubLocality());
                info.setLocality(address.getLocality());
                info.setAdminArea(address.getAdminArea());
                info.setSubAdminArea(address.getSubAdminArea());
                info.setPostalCode(address.getPostalCode());
                info.setAddressLine(sb.toString());

                return info;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // With the flag true the code continues into the AMap lookup below; with it false a
            // Geocoder IOException returns null at once.
            if (!(context.getResources().getBoolean(R.bool.enable_location_event))) {
                return null;
            }
        }


        try {
            LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
            GeocodeSearch geocoderSearch = new GeocodeSearch(context);
            // Searches within 1000 metres of the point, with the coordinate type given as
            // "autonavi".
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 1000, "autonavi");
            AddressInfo info = new AddressInfo();
            // A synchronous lookup; its failures arrive as AMapException and end in the null
            // return at the bottom.
            RegeocodeAddress regeocodeAddress = geocoderSearch.getFromLocation(query);
            StreetNumber streetNumber = regeocodeAddress.getStreetNumber();

            // Uses both street-number parts only when each is non-blank, otherwise the building.
            if (streetNumber == null || CommonUtils.isBlank(streetNumber.getStreet()) || CommonUtils.isBlank(streetNumber.getNumber())) {
                info.setPremises(regeocodeAddress.getBuilding());
            } else {
                info.setPremises(streetNumber.getStreet() + "," + streetNumber.getNumber());
            }
            info.setSubLocality(regeocodeAddress.getDistrict());
            info.setLocality(regeocodeAddress.getCity());
            info.setAdminArea(regeocodeAddress.getProvince());
            // AMap's administrative area code fills the postal-code slot.
            info.setPostalCode(regeocodeAddress.getAdCode());
            // The line is derived only after the parts are set, so it reflects the premises choice
            // above.
            info.setAddressLine(formatAddress(info));
            return info;
        } catch (AMapException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String formatAddress(AddressInfo address) {
        if (address == null)
            return null;

        // Premises is skipped when blank and the other parts only when null, and postalCode is
        // never included. Example: premises "12 High St", locality "Leeds" and everything else
        // null give "12 High St, Leeds, ", because only adminArea has no ", " suffix.
        String formattedAddr = (CommonUtils.isBlank(address.getPremises()) ? "" : address.getPremises() + ", ") +
                (address.getSubLocality() == null ? "" : address.getSubLocality() + ", ") +
                (address.getLocality() == null ? "" : address.getLocality() + ", ") +
                (address.getSubAdminArea() == null ? "" : address.getSubAdminArea() + ", ") +
                (address.getAdminArea() == null ? "" : address.getAdminArea());

        // Text that CommonUtils.isBlank rejects is returned as null rather than as an empty line.
        return !CommonUtils.isBlank(formattedAddr) ? formattedAddr : null;
    }
}
