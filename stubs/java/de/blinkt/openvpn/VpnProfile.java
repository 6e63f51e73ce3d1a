/* SKELETON: to be finished under its issue. */
package de.blinkt.openvpn;

public class VpnProfile {
    public String mName;
}
