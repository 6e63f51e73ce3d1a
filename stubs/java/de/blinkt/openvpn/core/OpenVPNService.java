/* SKELETON: to be finished under its issue. */
package de.blinkt.openvpn.core;

import android.net.VpnService;
import android.os.Binder;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    public Management getManagement() {
        return null;
    }

    public interface Management {
        boolean stopVPN(boolean replaceConnection);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }
}
