/*
 * Lists VPN servers grouped by country in an expandable RecyclerView. The distinct countries are
 * read from the shared database, and each one becomes a group holding the servers the database
 * returns for that country. The groups feed AdvancedAdapter. A listener keeps at most one group
 * open, and tapping a child row opens ServerActivity for that server.
 */
package com.alnedex.falconvpn.ui.listcountries;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnedex.falconvpn.MainActivity;
import com.alnedex.falconvpn.R;
import com.alnedex.falconvpn.ServerActivity;
import com.alnedex.falconvpn.expandable.AdvancedAdapter;
import com.alnedex.falconvpn.expandable.GenreCountry;
import com.alnedex.falconvpn.vpnmodel.Server;
import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

public class ListCountriesFragment extends Fragment {

    private AdvancedAdapter mAdvancedAdapter;

    /**
     * The group that is currently expanded, or null when none is; the expand and collapse
     * callbacks read and replace it.
     */
    private ExpandableGroup mExpandableGroup;

    private List<Server> mServers;
    public static ListCountriesFragment newInstance() {
        return new ListCountriesFragment();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ListCountriesViewModel listCountriesViewModel =
                ViewModelProviders.of(this).get(ListCountriesViewModel.class);
        View root = inflater.inflate(R.layout.fragment_listcountries, container, false);
        // Must be filled before getGenres runs, because that method iterates this list.
        mServers = MainActivity.sFalconDB.getUniqueCountriesList();
        RecyclerView mRecyclerView = root.findViewById(R.id.list_countries);
        // The RecyclerView's own size does not depend on its contents, so adapter changes need not
        // relayout the view itself.
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Turning off change animations stops rows from cross-fading when they are rebound during
        // expand or collapse.
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        if (animator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        List<GenreCountry> genres = getGenres();
        mAdvancedAdapter = new AdvancedAdapter(genres);
        mRecyclerView.setAdapter(mAdvancedAdapter);

        // Keep only one group expanded at a time
        mAdvancedAdapter.setOnGroupExpandCollapseListener(new GroupExpandCollapseListener() {
            @Override
            public void onGroupExpanded(ExpandableGroup group) {
                // Collapses the previous group before recording the new one. Whether or not the
                // collapse callback clears the field first, the field ends up pointing at group.
                // Example: A is open, the user opens B, A is toggled shut and the field becomes B.
                if (mExpandableGroup != null) {
                    mAdvancedAdapter.toggleGroup(mExpandableGroup);
                }
                mExpandableGroup = group;
            }

            @Override
            public void onGroupCollapsed(ExpandableGroup group) {
                // Clears the field only when the tracked group is the one closed, so the next
                // expansion has nothing to toggle.
                if (group == mExpandableGroup) {
                    mExpandableGroup = null;
                }
            }
        });

        mAdvancedAdapter.setChildClickListener((v, checked, expandableGroup, childIndex) -> {

            // childIndex indexes the tapped group's items, which getGenres filled with Server
            // objects, so the cast holds.
            Server server = (Server) expandableGroup.getItems().get(childIndex);
            Intent serverIntent = new Intent(getActivity(), ServerActivity.class);
            serverIntent.putExtra(Server.class.getCanonicalName(), server);
            startActivity(serverIntent);

        });
        return root;
    }

    private List<GenreCountry> getGenres() {
        List<GenreCountry> genres = new ArrayList<>();

        for (Server server : mServers
             ) {

            // Entries without a long country name are skipped, because that name is both the group
            // title and the key for the server query.
            if (server.getCountryLong() != null){

                String countryLong = server.getCountryLong();
                // Runs one database query per listed country to fill that country's group.
                List<Server> servers = MainActivity.sFalconDB.getServersByCountryLong(countryLong);
                GenreCountry genre = new GenreCountry(countryLong, servers);
                genres.add(genre);
            }

        }

        return genres;
    }


}
