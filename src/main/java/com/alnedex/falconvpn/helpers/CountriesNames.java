/*
 * Builds a fresh map from each two-letter ISO country code to its name in the device's default
 * locale.
 */
package com.alnedex.falconvpn.helpers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountriesNames {

    public static Map<String, String> getCountries() {
        Map<String, String> countries = new HashMap<>();

        for (String l : Locale.getISOCountries()) {
            Locale locale = new Locale("", l);
            String iso3Country = locale.getISO3Country(),
                    iso2Country = locale.getCountry(),
                    iso2CountryName = locale.getDisplayCountry();

            // Countries whose three-letter code, two-letter code or display name is empty are left
            // out of the map.
            if (!"".equals(iso3Country)
                    && !"".equals(iso2Country)
                    && !"".equals(iso2CountryName)) {

                countries.put(iso2Country, iso2CountryName);
            }
        }

        return countries;
    }
}
