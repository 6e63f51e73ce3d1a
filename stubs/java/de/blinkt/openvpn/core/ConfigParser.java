/*
 * Stand-in for the OpenVPN engine's config parser (the engine is a device-level tunnel with a
 * native binary, not rebuilt here). It reads the directives and the inline blocks (<ca>, <cert>,
 * <key>, ...) of an OpenVPN config; convertProfile keeps the first remote's host, port and protocol.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {

    /** Each directive's arguments (the first occurrence), and each inline block's text. */
    private final Map<String, String[]> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                for (String inner; !("</" + tag + ">").equals(inner = lines.readLine()); ) {
                    if (inner == null) throw new ConfigParseError("No closing tag for <" + tag + ">");
                    block.append(inner).append('\n');
                }
                options.put(tag, new String[]{tag, block.toString()});
            } else {
                String[] args = line.split("\\s+");
                options.putIfAbsent(args[0], args);
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2) throw new ConfigParseError("No remote in the config");
        String[] proto = options.get("proto");
        VpnProfile profile = new VpnProfile();
        profile.remoteHost = remote[1];
        try {
            profile.remotePort = remote.length > 2 ? Integer.parseInt(remote[2]) : 1194;
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad port " + remote[2]);
        }
        profile.protocol = remote.length > 3 ? remote[3] : proto != null && proto.length > 1 ? proto[1] : "udp";
        return profile;
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }
}
