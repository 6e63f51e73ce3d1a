package com.alnedex.falconvpn.helpers;

/**
 * Names of the drawables that show a server's quality (Server.getQuality: 3 excellent, 2 good,
 * 1 bad).
 */
public class ConnectionQuality {

    public static String getConnectIcon(int quality) {
        return "ic_connect_" + level(quality);
    }

    public static String getPointIcon(int quality) {
        return "ic_point_" + level(quality);
    }

    private static String level(int quality) {
        return quality >= 3 ? "excellent" : quality == 2 ? "good" : "bad";
    }
}
