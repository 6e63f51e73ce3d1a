/*
 * Hosts a preference screen in the settings container and fills its country list from the stored
 * servers each time the screen is created, so the choices follow the last downloaded list.
 */
package com.alnedex.falconvpn;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.alnedex.falconvpn.vpnmodel.Server;

import java.util.List;

/**
 * The settings of res/xml/preferences.xml; the selected country is chosen from the stored ones.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_settings);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            ListPreference country = findPreference("selected_country");
            // Needs MainActivity.sFalconDB to be set already; the query gives one row per country,
            // sorted by long name.
            List<Server> servers = MainActivity.sFalconDB.getUniqueCountriesList();
            String[] names = new String[servers.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = servers.get(i).getCountryLong();
            }
            // Entries and values are both the long names, so the saved "selected_country" is a
            // long name, the form FalconDB.getGoodRandomServer matches against countryLong; an
            // empty table leaves the list with no choices.
            country.setEntries(names);
            country.setEntryValues(names);
        }
    }
}
