package com.alnedex.falconvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.alnedex.falconvpn.vpnmodel.Server;

/**
 * Shown while a connection is being made: the server, the live status line and a cancel button
 * that asks the hosting activity to stop the VPN.
 */
public class ConnectDialog extends DialogFragment {

    private TextView statusView;
    private String status = "";

    public static ConnectDialog newInstance(Server server) {
        ConnectDialog dialog = new ConnectDialog();
        Bundle args = new Bundle();
        args.putParcelable(Server.class.getCanonicalName(), server);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_connect, container, false);
        Server server = requireArguments().getParcelable(Server.class.getCanonicalName());
        TextView serverView = view.findViewById(R.id.connect_server);
        serverView.setText(getString(R.string.connecting_to, server.getCountryLong(), server.getHostName()));
        statusView = view.findViewById(R.id.connect_status);
        statusView.setText(status);
        view.findViewById(R.id.connect_cancel).setOnClickListener(v -> ((onVpnListner) requireActivity()).vpnListner(2));
        return view;
    }

    /** Shows the live status line, now or once the view is made. */
    public void setProgress(String status) {
        this.status = status;
        if (statusView != null) statusView.setText(status);
    }

    public interface onVpnListner {
        void vpnListner(Integer id);
    }
}
