/* SKELETON: to be finished under its issue. */
package com.alnedex.falconvpn.vpnmodel;

public class Country {
    public String getCountryCode() {
        return null;
    }

    public String getCountryName() {
        return null;
    }

    public double getCapitalLatitude() {
        return 0;
    }

    public double getCapitalLongitude() {
        return 0;
    }
}
