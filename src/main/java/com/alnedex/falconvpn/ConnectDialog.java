/* SKELETON: to be finished under its issue. */
package com.alnedex.falconvpn;

import androidx.fragment.app.DialogFragment;

import com.alnedex.falconvpn.vpnmodel.Server;

public class ConnectDialog extends DialogFragment {

    public static ConnectDialog newInstance(Server server) {
        return new ConnectDialog();
    }

    public void setProgress(String status) {
    }

    public interface onVpnListner {
        void vpnListner(Integer id);
    }
}
