/*
 * Shows the home screen: a banner ad, a status label and one button that either stops the VPN or
 * starts a connection. The label and the button both follow the text held by HomeViewModel. A tap
 * first asks checkStatus whether the current server's tunnel is up. If it is, the stored
 * ServerActivity stops the service. Otherwise connectServer fetches a server and hands it to
 * ServerActivity through an Intent with flags asking it to connect at once.
 */
package com.alnedex.falconvpn.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alnedex.falconvpn.R;
import com.alnedex.falconvpn.ServerActivity;
import com.alnedex.falconvpn.helpers.PropertiesService;
import com.alnedex.falconvpn.vpnmodel.Server;

import de.blinkt.openvpn.core.VpnStatus;

public class HomeFragment extends Fragment {

    public final String TAG = "com.alnedex.falconvpn.prefs";

    private Button connectButton;


    private ServerActivity mServerActivity;
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view model is scoped to this fragment, so it outlives configuration changes for as
        // long as the fragment exists.
        HomeViewModel homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        AdView mAdView = root.findViewById(R.id.ad_banner_main);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        final TextView textView = root.findViewById(R.id.connect_status);
        connectButton = root.findViewById(R.id.act_connect);
        // Every text pushed through HomeViewModel is written to both the status label and the
        // button, so a later value replaces the label the click handler set.
        homeViewModel.getText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                textView.setText(s);
                connectButton.setText(s);
            }
        });
        // A tap branches on checkStatus: true stops the VPN through the stored screen, false
        // launches a new connection, and each branch then sets a fixed button label.
        connectButton.setOnClickListener(view -> {
           if(checkStatus()){
                mServerActivity.stopVpnService();
                connectButton.setText(R.string.server_btn_disconnect);
            } else {
               connectServer();
               connectButton.setText(R.string.server_btn_connect);
           }

        });
        return root;
    }

    /**
     * Check status connection
     */
    private boolean checkStatus() {

        // Reports active only when the connected server's host name matches the current server's;
        // with no connected server, or no server screen set, it is false.
        if(ServerActivity.connectedServer != null && mServerActivity != null && ServerActivity.connectedServer.getHostName().equals(mServerActivity.getCurrentServer().getHostName()))
            return VpnStatus.isVPNActive();

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Start connection server
     */
    private void connectServer() {

        // getFastServer picks the server from the app's data; a null result means none was found
        // and leads to the error toast.
        Server server = ServerActivity.getFastServer(getContext());

        if (server != null)
            connectingNow(server);
        else {
            // The error text is a format string filled with the selected country's name, read from
            // stored preferences.
            String message = String.format(getResources().getString(R.string.error_random_country), PropertiesService.getSelectedCountry(getContext()));
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Connecting now
     */
    private void connectingNow(Server server) {
        // Both flags are set to true for the opened ServerActivity, and the server travels as an
        // extra keyed by the canonical class name of Server.
        if (server != null) {
            Intent serverIntent = new Intent(getActivity(), ServerActivity.class);
            serverIntent.putExtra(Server.class.getCanonicalName(), server);
            serverIntent.putExtra("fastConnection", true);
            serverIntent.putExtra("autoConnection", true);
            startActivity(serverIntent);
        }
    }

}
