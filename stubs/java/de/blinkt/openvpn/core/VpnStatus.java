/* SKELETON: to be finished under its issue. */
package de.blinkt.openvpn.core;

import android.content.Context;

public class VpnStatus {
    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
    }

    public static void logError(int resId) {
    }

    public static boolean isVPNActive() {
        return false;
    }

    public static String getLastCleanLogMessage(Context context) {
        return "";
    }
}
