/*
 * Mutable holder for the parts of one resolved address, filled by AddressResolver from either
 * geocoder and read back by formatAddress. Every field starts null and changes only through its
 * setter, and no value is checked or normalised here.
 */
package com.welrerio.bwcompanion.tracker.utils;

public class AddressInfo {
    private String premises;

    private String subLocality;

    private String locality;

    private String subAdminArea;

    private String adminArea;

    private String postalCode;

    /**
     * Holds either the comma-joined platform address lines or, on the AMap path, the formatAddress
     * result.
     */
    private String addressLine;

    public String getAdminArea() {
        return adminArea;
    }

    public String getAddressLine() {
        return addressLine;
    }

    public String getLocality() {
        return locality;
    }

    public String getPremises() {
        return premises;
    }

    public void setPremises(String premises) {
        this.premises = premises;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public void setSubLocality(String subLocality) {
        this.subLocality = subLocality;
    }

    public void setAdminArea(String adminArea) {
        this.adminArea = adminArea;
    }

    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getSubAdminArea() {
        return subAdminArea;
    }

    public void setSubAdminArea(String subAdminArea) {
        this.subAdminArea = subAdminArea;
    }
}
