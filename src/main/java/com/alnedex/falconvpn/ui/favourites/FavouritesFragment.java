/*
 * Lists the user's bookmarked servers below an ad banner. On every resume it reloads the bookmarks
 * from MainActivity.sFalconDB and builds a new adapter, so changes made elsewhere appear on
 * return. Tapping a row opens ServerActivity with that Server. Tapping a row's bin icon asks for
 * confirmation, then deletes the bookmark from the database and from the list and redraws. The
 * fragment's servers field and the adapter's list are the same object, so a removal in the adapter
 * also shifts the indices the row-click handler uses.
 */
package com.alnedex.falconvpn.ui.favourites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alnedex.falconvpn.MainActivity;
import com.alnedex.falconvpn.R;
import com.alnedex.falconvpn.ServerActivity;
import com.alnedex.falconvpn.helpers.ConnectionQuality;
import com.alnedex.falconvpn.helpers.CountriesNames;
import com.alnedex.falconvpn.vpnmodel.Server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class FavouritesFragment extends Fragment {

    private ListView mListView;
    private TextView fav_text;
    /**
     * This field is replaced on every onResume, and both the adapter and the item-click handler
     * read it.
     */
    private List<Server> servers;

    public static FavouritesFragment newInstance() {
        return new FavouritesFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        FavouritesViewModel viewModel = ViewModelProviders.of(this).get(FavouritesViewModel.class);
        View view = inflater.inflate(R.layout.fragment_favourites, container, false);
        AdView ad_banner = view.findViewById(R.id.ad_banner_fav);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Each time the view is created, a new ad request is issued for the banner.
        ad_banner.loadAd(adRequest);
        fav_text = view.findViewById(R.id.fav_text);
        mListView = view.findViewById(R.id.list_fav_servers);
        // With an empty view set, the ListView shows fav_text when the adapter has no rows and
        // hides it otherwise.
        mListView.setEmptyView(fav_text);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreateView means that returning from ServerActivity
        // re-reads the database.
        servers = MainActivity.sFalconDB.getBookmarks();
        if (servers.size() == 0) {
            fav_text.setVisibility(View.VISIBLE);
        }

        buildFavList();
    }

    private void buildFavList() {
        FavListAdapter mAdapter = new FavListAdapter(getContext(), servers);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Index i maps directly into servers, because the adapter presents that list in order.
            Server server = servers.get(i);

            Intent detailsIntent = new Intent(getActivity(), ServerActivity.class);
            // The extra is keyed by Server's canonical class name, so the receiving activity must
            // read it with the same key. putExtra needs Server to be Parcelable or Serializable.
            detailsIntent.putExtra(Server.class.getCanonicalName(), server);
            startActivity(detailsIntent);
        });
    }

    /**
     * Caches one row's child views, so a recycled row does not repeat the findViewById calls.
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
        ImageView dustbin;

        ListViewHolder(View view) {
            serverHost = view.findViewById(R.id.textHostName);
            serverIp = view.findViewById(R.id.textIP);
            serverCity = view.findViewById(R.id.textCity);
            serverCountry = view.findViewById(R.id.textCountry);
            serverFlag = view.findViewById(R.id.imageFlag);
            serverQuality = view.findViewById(R.id.image_quality);
            serverSignal = view.findViewById(R.id.imageConnect);
            serverSpeed = view.findViewById(R.id.text_speed);
            dustbin = view.findViewById(R.id.delete_bookmark);
        }
    }

    private class FavListAdapter extends BaseAdapter {

        private Context context;
        private List<Server> serverList;
        /**
         * Maps a short country code to a localized name. When a code has no entry, the server's
         * own long name is used.
         */
        private Map<String, String> localeCountries;

        FavListAdapter(Context context, List<Server> serverList) {
            this.context = context;
            this.serverList = serverList;
            this.localeCountries = CountriesNames.getCountries();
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
            return position;
        }

        @Override
        public View getView(int position, View listviewrow, ViewGroup parent) {
            ListViewHolder holder;
            // A null row means no recycled view is available. Otherwise the holder stored in the
            // row's tag is reused.
            if (listviewrow == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                listviewrow = inflater.inflate(R.layout.row_server, parent, false);

                holder = new ListViewHolder(listviewrow);

                listviewrow.setTag(holder);
            } else {
                holder = (ListViewHolder) listviewrow.getTag();
            }
            final Server currentServer = getItem(position);

            String serverCountry = currentServer.getCountryShort().toLowerCase(Locale.ROOT);
            // "do" becomes "dom" because Android resource names must be valid Java identifiers,
            // and do is a keyword.
            serverCountry = serverCountry.equals("do") ? "dom" : serverCountry;
            String serverCountryName = (localeCountries.get(currentServer.getCountryShort()) != null) ? localeCountries.get(currentServer.getCountryShort()) : currentServer.getCountryLong();
            // The speed string is parsed as a long and divided by 1048576 (2^20): 5242880 gives
            // 5.0. A non-numeric speed throws NumberFormatException.
            double linkSpeed = Long.parseLong(currentServer.getSpeed()) / 1048576.0;
            // The value rounds up to three decimals: a raw 1048577 gives 1.00000095, which becomes
            // 1.001.
            String speedString = new BigDecimal(linkSpeed).setScale(3, RoundingMode.UP).doubleValue() + " " + listviewrow.getContext().getString(R.string.mbps);

            // getIdentifier looks the flag up by resource name and returns 0 when no mipmap has
            // that name.
            int flagID = listviewrow.getResources().getIdentifier(serverCountry, "mipmap", listviewrow.getContext().getPackageName());
            // ConnectionQuality turns the quality value into drawable names, which are resolved by
            // name in the same way.
            int signalICON = listviewrow.getResources().getIdentifier(ConnectionQuality.getConnectIcon(currentServer.getQuality()), "drawable", listviewrow.getContext().getPackageName());
            int pointICON = listviewrow.getResources().getIdentifier(ConnectionQuality.getPointIcon(currentServer.getQuality()), "drawable", listviewrow.getContext().getPackageName());
            holder.serverQuality.setImageResource(pointICON);
            holder.serverFlag.setImageResource(flagID);
            holder.serverSignal.setImageResource(signalICON);
            holder.serverHost.setText(currentServer.getHostName());
            holder.serverIp.setText(currentServer.getIp());
            holder.serverCity.setText(currentServer.getCity());
            holder.serverCountry.setText(serverCountryName);
            holder.serverSpeed.setText(speedString);
            // The listener is set again on every bind, replacing the one left by the row's
            // previous item, and it captures this position.
            holder.dustbin.setOnClickListener(view -> showAlert(currentServer, position));

            return listviewrow;
        }

        private void showAlert(Server server, int position) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
            builder.setMessage(getString(R.string.try_delete_bookmark))
                    .setPositiveButton(getString(R.string.try_delete_bookmark_remove),
                            (dialog, id) -> {
                                // The delete runs only if the database still holds the bookmark.
                                // The entry at the captured position is then removed and the
                                // adapter is refreshed.
                                if (MainActivity.sFalconDB.checkBookmark(server)) {
                                    MainActivity.sFalconDB.delBookmark(server);
                                    serverList.remove(position);
                                    notifyDataSetChanged();
                                }
                                dialog.cancel();
                            })
                    .setNegativeButton(getString(R.string.cancel_button),
                            (dialog, id) -> dialog.cancel());
            builder.create().show();
        }

    }
}
