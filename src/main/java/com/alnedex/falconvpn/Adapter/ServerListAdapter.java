/*
 * Binds a list of VPN servers to list rows. Each row shows host, IP, city, a localized country
 * name, a flag looked up by the country code, quality and signal icons chosen from the server's
 * quality value, and the speed converted to megabytes. Rows are recycled through a view holder
 * kept in the view's tag.
 */
package com.alnedex.falconvpn.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnedex.falconvpn.R;
import com.alnedex.falconvpn.helpers.ConnectionQuality;
import com.alnedex.falconvpn.helpers.CountriesNames;
import com.alnedex.falconvpn.vpnmodel.Server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServerListAdapter extends BaseAdapter {
    private Context context;
    private List<Server> serverList;
    /**
     * Maps a country code to a display name; it is filled once when the adapter is built and
     * replaces the server's long country name wherever it has an entry.
     */
    private Map<String, String> localeCountries;

    public ServerListAdapter(Context context, List<Server> serverList) {
        super();
        this.context = context;
        this.serverList = serverList;
        localeCountries = CountriesNames.getCountries();
    }

    @Override
    public int getCount() {
        return serverList.size();
    }

    @Override
    public Server getItem(int position) {
        return serverList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, so the same server gets a different id if the list
        // changes order.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ListViewHolder holder;
        // A null view means there is no row to recycle, so one is inflated and its holder is
        // stored in the tag. Otherwise the stored holder is reused, so findViewById runs only once
        // per row view.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.row_server, parent, false);
            holder = new ListViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ListViewHolder) view.getTag();
        }

        Server server = getItem(position);
        // The flag is a mipmap resource named after the lowercase code, so "DE" becomes "de".
        String flagName = server.getCountryShort().toLowerCase(Locale.ROOT);
        if (flagName.equals("do")) {    //"do" is a reserved word and cannot be a resource name
            flagName = "dom";
        }
        // The localized name wins, and with no entry for the code the server's own long country
        // name is shown.
        String country = localeCountries.get(server.getCountryShort()) != null ?
                localeCountries.get(server.getCountryShort()) : server.getCountryLong();
        // parseLong throws NumberFormatException on text that is not an integer; the list gives
        // speeds beyond the int range. Dividing by 1,048,576 (2^20) and rounding up to 3 decimals
        // turns 15,000,000 into 14.30511… → 14.306.
        double speedMbytes = Long.parseLong(server.getSpeed()) / 1048576.0;
        // Building the BigDecimal from the double keeps its exact binary value before the scale is
        // set.
        BigDecimal bd = new BigDecimal(speedMbytes);
        speedMbytes = bd.setScale(3, RoundingMode.UP).doubleValue();
        String speed = speedMbytes + " " + view.getContext().getString(R.string.mbps);
        // getIdentifier returns 0 when no resource has that name, so an unknown code or icon name
        // gives id 0.
        int flagId = view.getResources().getIdentifier(flagName, "mipmap",
                view.getContext().getPackageName());
        String connectIcon = ConnectionQuality.getConnectIcon(
                server.getQuality());
        String pointIcon = ConnectionQuality.getPointIcon(
                server.getQuality());
        int connectId = view.getResources().getIdentifier(connectIcon, "drawable",
                view.getContext().getPackageName());
        int pointId = view.getResources().getIdentifier(pointIcon, "drawable",
                view.getContext().getPackageName());
        holder.serverQuality.setImageResource(pointId);
        holder.serverFlag.setImageResource(flagId);
        holder.serverSignal.setImageResource(connectId);
        holder.serverHost.setText(server.getHostName());
        holder.serverIp.setText(server.getIp());
        holder.serverCity.setText(server.getCity());
        holder.serverCountry.setText(country);
        holder.serverSpeed.setText(speed);

        return view;
    }

    /**
     * Caches the eight child views of one row so getView only has to set their contents.
     */
    private class ListViewHolder {
        TextView serverHost;
        TextView serverIp;
        TextView serverCity;
        TextView serverCountry;
        ImageView serverFlag;
        ImageView serverQuality;
        ImageView serverSignal;
        TextView serverSpeed;

        ListViewHolder(View view) {
            serverHost = view.findViewById(R.id.textHostName);
            serverIp = view.findViewById(R.id.textIP);
            serverCity = view.findViewById(R.id.textCity);
            serverCountry = view.findViewById(R.id.textCountry);
            serverFlag = view.findViewById(R.id.imageFlag);
            serverQuality = view.findViewById(R.id.image_quality);
            serverSignal = view.findViewById(R.id.imageConnect);
            serverSpeed = view.findViewById(R.id.text_speed);
        }
    }
}
