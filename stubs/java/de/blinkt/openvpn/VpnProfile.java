/*
 * Stand-in for the VPN profile of the OpenVPN engine (a device-level tunnel with a native binary,
 * not rebuilt here): the name the app gives it and the remote that ConfigParser read.
 */
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    public final String uuid = UUID.randomUUID().toString();
    public String remoteHost;
    public int remotePort;
    public String protocol;
}
