/*
 * Builds the top-level tabbed screen: a ViewPager fed by MyPageAdapter with three pages, and a
 * TabLayout bound to it whose tab titles are then set by hand.
 */
package com.alnedex.falconvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alnedex.falconvpn.Adapter.MyPageAdapter;
import com.google.android.material.tabs.TabLayout;

/**
 * The root entry of the drawer: the Home, Countries and Favourites tabs over a ViewPager.
 */
public class RootFragment extends Fragment {

    public static RootFragment newInstance() {
        return new RootFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_root, container, false);
        ViewPager viewPager = root.findViewById(R.id.view_pager);
        // The child fragment manager is used because the pages live inside this fragment; the page
        // count 3 must match the three tabs labelled below.
        viewPager.setAdapter(new MyPageAdapter(getChildFragmentManager(), getContext(), 3));
        TabLayout tabs = root.findViewById(R.id.tabs);
        // Binding rebuilds the tabs from the adapter, so the titles are set only after it; with
        // fewer pages getTabAt(2) would return null.
        tabs.setupWithViewPager(viewPager);
        tabs.getTabAt(0).setText(R.string.tab_home);
        tabs.getTabAt(1).setText(R.string.tab_countries);
        tabs.getTabAt(2).setText(R.string.menu_fav);
        return root;
    }
}
