package com.alnedex.falconvpn.vpnmodel;

/**
 * One entry of the countries.json asset, filled by Gson: the ISO code, the name and the
 * coordinates of the capital.
 */
public class Country {

    private String code;
    private String name;
    private double lat;
    private double lon;

    public String getCountryCode() {
        return code;
    }

    public String getCountryName() {
        return name;
    }

    public double getCapitalLatitude() {
        return lat;
    }

    public double getCapitalLongitude() {
        return lon;
    }
}
