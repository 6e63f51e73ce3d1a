/*
 * Stand-in for the OpenVPN engine's profile store (the engine is a device-level tunnel with a
 * native binary, not rebuilt here): the profiles of this run, by their uuid.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {

    private static final ProfileManager instance = new ProfileManager();
    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static ProfileManager getInstance(Context context) {
        return instance;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.uuid, profile);
    }

    public synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    /** This stand-in keeps no always-on profile, so there is nothing to clear. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}
