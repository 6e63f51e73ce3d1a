/*
 * Stand-in for the OpenVPN engine's launcher (the engine is a device-level tunnel with a native
 * binary, not rebuilt here): it starts OpenVPNService for the profile.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE, profile.uuid);
        context.startService(intent);
    }
}
