/*
 * Feeds an expandable list whose groups are countries and whose checkable children are servers,
 * handing row creation and binding to the two holder types. The library asks for a group or child
 * holder, each built by inflating its own row layout, then binds it with the group and the child's
 * index inside that group.
 */
package com.alnedex.falconvpn.expandable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnedex.falconvpn.R;
import com.alnedex.falconvpn.vpnmodel.Server;
import com.thoughtbot.expandablecheckrecyclerview.CheckableChildRecyclerViewAdapter;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class AdvancedAdapter extends CheckableChildRecyclerViewAdapter<CountryHolder, ServerHolder> {

    public AdvancedAdapter(List<GenreCountry> groups) {
        super(groups);
    }

    @Override
    public ServerHolder onCreateCheckChildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_item_server, parent, false);
        return new ServerHolder(view);
    }

    @Override
    public void onBindCheckChildViewHolder(ServerHolder holder, int flatPosition,
                                           CheckedExpandableGroup group, int childIndex) {
        // The group's items must be Server objects; any other type makes this cast throw
        // ClassCastException.
        final Server server = (Server) group.getItems().get(childIndex);
        holder.setServerName(server.getHostName());
        // onBind fills in the rest of the row, including speed, address, city and the quality
        // icon.
        holder.onBind(server);
    }

    @Override
    public CountryHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_recycler_country, parent, false);
        return new CountryHolder(view);
    }

    @Override
    public void onBindGroupViewHolder(CountryHolder holder, int flatPosition,
                                      ExpandableGroup group) {
        holder.setCountryTitle(group);
    }
}
