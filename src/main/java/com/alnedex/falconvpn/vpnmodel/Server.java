/*
 * Holds the eight text fields of one server and rates its quality from ping and speed. The Parcel
 * constructor reads the strings back in exactly the order writeToParcel writes them, so a field
 * added to one must be added to the other at the same place.
 */
package com.alnedex.falconvpn.vpnmodel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One server of the VPN Gate list, as stored by FalconDB. Passed between screens as a Parcelable
 * under Server.class.getCanonicalName().
 */
public class Server implements Parcelable {

    private String hostName;
    private String ip;
    private String ping;
    private String speed;
    private String countryLong;
    private String countryShort;
    /**
     * The config text as the list gives it; FalconDB stores it unchanged.
     */
    private String configData;
    private String city;

    public Server(String hostName, String ip, String ping, String speed, String countryLong,
                  String countryShort, String configData, String city) {
        this.hostName = hostName;
        this.ip = ip;
        this.ping = ping;
        this.speed = speed;
        this.countryLong = countryLong;
        this.countryShort = countryShort;
        this.configData = configData;
        this.city = city;
    }

    /**
     * Any of the eight may be null; readString returns null for a null written by writeString.
     */
    private Server(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString());
    }

    public static final Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in);
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };

    public String getHostName() {
        return hostName;
    }

    public String getIp() {
        return ip;
    }

    public String getPing() {
        return ping;
    }

    public String getSpeed() {
        return speed;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getConfigData() {
        return configData;
    }

    public String getCity() {
        return city;
    }

    /**
     * The only mutable field: FalconDB.setIpInfo fills it in once the IP lookup answers.
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Rates the server from its ping (ms) and speed (bit/s): 3 excellent, 2 good, 1 bad. A ping
     * the list leaves out ("-") counts as bad.
     */
    public int getQuality() {
        return getQuality(ping, speed);
    }

    public static int getQuality(String ping, String speed) {
        long p, s;
        try {
            // A null or non-numeric value, such as "-", throws NumberFormatException and rates 1.
            p = Long.parseLong(ping);
            s = Long.parseLong(speed);
        } catch (NumberFormatException e) {
            return 1;
        }
        // Bounds are inclusive: ping "50" with speed "10000000" rates 3; ping "100" with speed
        // "5000000" rates 2; ping "20" with speed "500000" rates 1, since the speed misses both
        // bars.
        if (p <= 50 && s >= 10000000) return 3;
        if (p <= 150 && s >= 1000000) return 2;
        return 1;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hostName);
        dest.writeString(ip);
        dest.writeString(ping);
        dest.writeString(speed);
        dest.writeString(countryLong);
        dest.writeString(countryShort);
        dest.writeString(configData);
        dest.writeString(city);
    }
}
