/* SKELETON: to be finished under its issue. */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.io.Reader;

public class ConfigParser {
    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        return new VpnProfile();
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }
}
