/*
 * Stand-in for the OpenVPN engine's service (the engine is a device-level tunnel with a native
 * binary, not rebuilt here). In place of a tunnel it opens a TCP connection to the profile's
 * remote: connected when it answers, not connected when it is refused or times out. While it is
 * up, it sends a block a second, counts the bytes that come back and hands the counts to
 * TotalTraffic. Each state goes to VpnStatus and out as the VPN_STATUS broadcast.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import com.alnedex.falconvpn.helpers.TotalTraffic;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final byte[] BLOCK = new byte[1024];

    private Connection connection;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.getInstance(this).get(intent.getStringExtra(EXTRA_PROFILE));
        if (profile != null) {
            if (connection != null) connection.stopVPN(true);
            connection = new Connection(profile);
            connection.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? new LocalBinder() : super.onBind(intent);
    }

    public Management getManagement() {
        return connection;
    }

    private void setState(String state, String message, ConnectionStatus level) {
        VpnStatus.updateStateString(state, message, 0, level);
        Intent status = new Intent("de.blinkt.openvpn.VPN_STATUS");
        status.putExtra("status", level.name());
        status.putExtra("detailstatus", state);
        sendBroadcast(status);
    }

    public interface Management {
        boolean stopVPN(boolean replaceConnection);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private class Connection extends Thread implements Management {
        private final VpnProfile profile;
        private final Socket socket = new Socket();
        private volatile boolean stopped;

        Connection(VpnProfile profile) {
            this.profile = profile;
        }

        @Override
        public void run() {
            String remote = profile.remoteHost + ":" + profile.remotePort;
            setState("CONNECTING", remote + " " + profile.protocol, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            String error = "connection closed";
            try {
                socket.connect(new InetSocketAddress(profile.remoteHost, profile.remotePort), CONNECT_TIMEOUT_MS);
                setState("CONNECTED", remote, ConnectionStatus.LEVEL_CONNECTED);
                byte[] buffer = new byte[BLOCK.length];
                long in = 0, out = 0;
                for (int n; !stopped; Thread.sleep(1000)) {
                    socket.getOutputStream().write(BLOCK);
                    if ((n = socket.getInputStream().read(buffer)) < 0) break;
                    in += n;
                    out += BLOCK.length;
                    TotalTraffic.updateTraffic(OpenVPNService.this, in, out, n, BLOCK.length);
                }
            } catch (IOException | InterruptedException e) {
                error = e.getMessage();
            }
            if (!stopped) setState("NOTCONNECTED", String.valueOf(error), ConnectionStatus.LEVEL_NOTCONNECTED);
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) {
            stopped = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (!replaceConnection) {
                setState("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
                stopSelf();
            }
            return true;
        }
    }
}
