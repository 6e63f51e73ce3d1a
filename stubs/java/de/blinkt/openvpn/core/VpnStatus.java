/*
 * Stand-in for the OpenVPN engine's status keeper (the engine is a device-level tunnel with a
 * native binary, not rebuilt here): the last state, its level and the last log line.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

public class VpnStatus {

    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        lastState = state;
        lastMessage = message;
        lastResId = resId;
        lastLevel = level;
    }

    /** The error becomes the last log line; the state stays. */
    public static synchronized void logError(int resId) {
        lastMessage = "";
        lastResId = resId;
    }

    /** A tunnel is being made or is up; not when stopped or waiting for the user. */
    public static synchronized boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED
                && lastLevel != ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT;
    }

    public static synchronized String getLastCleanLogMessage(Context context) {
        String text = lastResId != 0 ? context.getString(lastResId) : lastState;
        return lastMessage.isEmpty() ? text : text + ": " + lastMessage;
    }
}
