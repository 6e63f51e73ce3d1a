/*
 * Reads the country code from the fragment arguments, loads that country's servers from the shared
 * FalconDB best quality first, and shows them through ServerListAdapter; the tapped server is
 * passed to ServerActivity as a Parcelable.
 */
package com.alnedex.falconvpn.ui.serverlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alnedex.falconvpn.MainActivity;
import com.alnedex.falconvpn.R;
import com.alnedex.falconvpn.ServerActivity;
import com.alnedex.falconvpn.Adapter.ServerListAdapter;
import com.alnedex.falconvpn.ui.mapview.MapViewFragment;
import com.alnedex.falconvpn.vpnmodel.Server;

import java.util.List;

/**
 * Lists the servers of the country whose short code is in the MapViewFragment.EXTRA_COUNTRY
 * argument; a tap opens the server screen.
 */
public class ServerList extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_serverlist, container, false);
        // requireArguments throws IllegalStateException when the fragment was made without
        // arguments.
        List<Server> servers = MainActivity.sFalconDB.getServersByCountryShort(
                requireArguments().getString(MapViewFragment.EXTRA_COUNTRY));
        listView.setAdapter(new ServerListAdapter(getContext(), servers));
        // The row position indexes the same list the adapter was built on, so both must keep one
        // row per server in the same order.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            Intent detailsIntent = new Intent(getActivity(), ServerActivity.class);
            detailsIntent.putExtra(Server.class.getCanonicalName(), servers.get(i));
            startActivity(detailsIntent);
        });
        return listView;
    }
}
