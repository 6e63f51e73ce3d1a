/*
 * A country group for the expandable list, built from a title and that country's servers as its
 * children, using the library's single-check group. The title is what the country row shows and
 * uses to look up the flag.
 */
package com.alnedex.falconvpn.expandable;

import com.alnedex.falconvpn.vpnmodel.Server;
import com.thoughtbot.expandablecheckrecyclerview.models.SingleCheckExpandableGroup;

import java.util.List;

public class GenreCountry extends SingleCheckExpandableGroup {
    private String CountryName;
    private String CountryCode;

    public GenreCountry(String title, List<Server> serverList) {
        super(title, serverList);
    }

    public String getCountryName() {
        return CountryName;
    }

    public String getCountryCode() {
        return CountryCode;
    }
}
