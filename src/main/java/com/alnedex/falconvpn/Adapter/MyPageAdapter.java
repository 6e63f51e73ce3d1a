/*
 * Feeds a tabbed pager with three fragments: home, country list and favourites. Each is created
 * once in the constructor and returned by position, while the caller sets how many pages the pager
 * asks for.
 */
package com.alnedex.falconvpn.Adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.alnedex.falconvpn.ui.favourites.FavouritesFragment;
import com.alnedex.falconvpn.ui.home.HomeFragment;
import com.alnedex.falconvpn.ui.listcountries.ListCountriesFragment;

public class MyPageAdapter extends FragmentPagerAdapter {

    private HomeFragment mHomeFragment;
    private ListCountriesFragment mListCountriesFragment;
    private FavouritesFragment mFavouritesFragment;


    private int totalTabs;

    public MyPageAdapter(FragmentManager fm, Context context, int totalTabs) {
        // With this behaviour only the page on screen is resumed, and neighbouring pages stay at
        // most started.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mHomeFragment = HomeFragment.newInstance();
        this.mListCountriesFragment = ListCountriesFragment.newInstance();
        this.mFavouritesFragment = FavouritesFragment.newInstance();
        this.totalTabs = totalTabs;

    }

    // Returns the fragment for the given tab
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return mHomeFragment;
            case 1:
                return mListCountriesFragment;
            case 2:
                return mFavouritesFragment;
            // Any position other than 1 or 2 falls back to the home fragment, so a tab count above
            // three shows it again.
            default:
                return mHomeFragment;
        }
    }

    // return the total number of tabs
    @Override
    public int getCount() {
        return totalTabs;
    }
}
