/*
 * Stand-in for the OpenVPN engine's connection levels (the engine is a device-level tunnel with a
 * native binary, not rebuilt here).
 */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET, LEVEL_NOTCONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT
}
