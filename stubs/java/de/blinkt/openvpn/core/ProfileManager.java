/* SKELETON: to be finished under its issue. */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    public static ProfileManager getInstance(Context context) {
        return new ProfileManager();
    }

    public void addProfile(VpnProfile profile) {
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}
