/*
 * Drives the main window after the app has started on the stub list: drawer entries, the about
 * page, home connect with and without a chosen country, the countries list, favourites,
 * auto-connect from the splash, and FalconDB's random pick and bookmarks. As the asserts use it,
 * the stub list has 10 servers in Japan (4), Korea Republic of (3) and United States (3), seven of
 * them of good quality. The helpers below call idle() after each action before anything is
 * checked.
 */
package com.alnedex.falconvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alnedex.falconvpn.ui.about.AboutFragment;
import com.alnedex.falconvpn.ui.favourites.FavouritesFragment;
import com.alnedex.falconvpn.vpnmodel.Server;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The main window, reached from the start on the stub list. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest extends StartedApp {
    /**
     * Performs the menu action as a tap on the drawer entry would, then idles so the fragment swap
     * or the started activity is in place before the caller checks.
     */
    private static void drawer(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Checks the intent targets ServerActivity before reading the server under the key the app
     * uses for it.
     */
    private static Server server(Intent intent) {
        assertEquals(ServerActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra(Server.class.getCanonicalName());
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    @Test
    public void drawerShowsTheVersionAndEachEntryDoesItsJob() throws Exception {
        MainActivity main = start().get();
        assertEquals("Version: 1.0", ((TextView) main.findViewById(R.id.drawer_version)).getText().toString());
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("Home", tabs.getTabAt(0).getText());
        assertEquals("Countries", tabs.getTabAt(1).getText());
        assertEquals("Favourites", tabs.getTabAt(2).getText());

        drawer(main, R.id.nav_fav);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_fragment) instanceof FavouritesFragment);
        drawer(main, R.id.nav_about);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_fragment) instanceof AboutFragment);
        drawer(main, R.id.nav_root);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_fragment) instanceof RootFragment);
        // act_connect belongs to the home tab, so finding it shows RootFragment rebuilt its pages.
        assertNotNull("the tabs are back", main.findViewById(R.id.act_connect));

        drawer(main, R.id.nav_rate);
        // getNextStartedActivity takes the intent off the queue, so each drawer entry is checked
        // against only its own start.
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.alnedex.falconvpn", rate.getDataString());
        drawer(main, R.id.nav_share);
        // Share goes through a chooser, whose EXTRA_INTENT carries the actual send intent.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.alnedex.falconvpn"));
        drawer(main, R.id.nav_sett);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainRefreshesTheListWhenDueAndShowsTheNetworkError() throws Exception {
        MainActivity main = start().get();
        // With the save time at 0 and the table emptied, the next MainActivity has no list and
        // downloads it again; the stub gives back 10 servers.
        main.getSharedPreferences(MainActivity.TAG, 0).edit().putLong("savedTime", 0).commit();
        MainActivity.sFalconDB.clearTable();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity refreshing = main;
        // The wait ends once the loading view is no longer visible; the next line then checks it
        // is GONE, not just INVISIBLE.
        waitFor(() -> refreshing.findViewById(R.id.loading_file).getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.loading_file).getVisibility());
        assertEquals(10, MainActivity.sFalconDB.getCount());

        // A null active network makes the fresh activity take its offline path: the error view,
        // the action button and a dialog are shown.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.network_error).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aboutOpensCreditsPrivacyAndTheStorePage() throws Exception {
        MainActivity main = start().get();
        drawer(main, R.id.nav_about);
        assertEquals("Version: 1.0", ((TextView) main.findViewById(R.id.app_version)).getText().toString());
        String web = "https://play.google.com/store/apps/details?id=com.alnedex.falconvpn";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web address resolves; with checkActivities(true), starting an unresolvable
        // intent throws ActivityNotFoundException, so the market: attempt fails and the web page
        // is what gets started.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(main.findViewById(R.id.a_checkUpdate));
        assertEquals("no store app: the web page", web, shadowOf(main).getNextStartedActivity().getDataString());
        click(main.findViewById(R.id.a_credits));
        assertEquals("file:///android_asset/credits.html", shadowOf((WebView) main.findViewById(R.id.my_webview)).getLastLoadedUrl());
        // Returns from the credits page to the about page so its privacy entry can be found.
        main.getSupportFragmentManager().popBackStackImmediate();
        click(main.findViewById(R.id.a_privacy));
        assertEquals("http://vpn-app.example/privacy.html", shadowOf((WebView) main.findViewById(R.id.my_webview)).getLastLoadedUrl());
    }

    @Test
    public void homeConnectOpensTheServerScreenOnAGoodServer() throws Exception {
        MainActivity main = start().get();
        click(main.findViewById(R.id.act_connect));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Only quality 2 or 3 may be picked, the good bar of FalconDB.
        assertTrue(server(intent).getQuality() >= 2);
        assertTrue(intent.getBooleanExtra("fastConnection", false));
        assertTrue(intent.getBooleanExtra("autoConnection", false));
    }

    @Test
    public void settingsChooseTheCountryThatHomeConnectPicksFrom() throws Exception {
        MainActivity main = start().get();
        drawer(main, R.id.nav_sett);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        for (String key : new String[]{"auto_connect", "auto_fav", "automatic_switching", "automatic_switching_seconds"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        ListPreference country = screen.findPreference("selected_country");
        // The entry values come straight from the stored countries in name order.
        assertEquals(Arrays.asList("Japan", "Korea Republic of", "United States"), Arrays.asList(country.getEntryValues()));
        ((SwitchPreferenceCompat) screen.findPreference("country_priority")).setChecked(true);
        // Country priority was switched on just above; with Korea chosen, home connect must draw
        // from Korea only.
        country.setValue("Korea Republic of");

        click(main.findViewById(R.id.act_connect));
        assertEquals("KR", server(shadowOf(main).getNextStartedActivity()).getCountryShort());

        // These two are taken as Korea's only good servers; once both are inactive no pick exists,
        // so no screen opens and a toast names the country.
        MainActivity.sFalconDB.setInactive("127.0.0.21");
        MainActivity.sFalconDB.setInactive("127.0.0.22");
        click(main.findViewById(R.id.act_connect));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.error_random_country, "Korea Republic of"), ShadowToast.getTextOfLatestToast());
    }

    private static RecyclerView countries(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The idle after switching to page 1, the Countries tab, lets its list lay out before rows
        // are looked up.
        idle();
        return main.findViewById(R.id.list_countries);
    }

    /** Taps the row at the adapter position and gives the number of rows shown after. */
    private static int tap(RecyclerView list, int position) {
        // Scrolling first makes sure the row has a view holder; off-screen positions have none.
        list.scrollToPosition(position);
        idle();
        click(list.findViewHolderForAdapterPosition(position).itemView);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void countriesListTheStubCountriesAndOpenAServer() throws Exception {
        MainActivity main = start().get();
        RecyclerView list = countries(main);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            titles[i] = ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.country_title)).getText().toString();
        }
        assertEquals(Arrays.asList("Japan", "Korea Republic of", "United States"), Arrays.asList(titles));

        // The rows are the three countries plus the open country's servers: Japan open gives 3 + 4
        // = 7.
        assertEquals(3 + 4, tap(list, 0));
        // Position 2 is Japan's second server row, below its first at 1; its host is read before
        // the tap so the opened screen can be matched to it.
        String host = ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.checked_server_name)).getText().toString();
        tap(list, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(host, server(intent).getHostName());
        // A server picked by hand opens without the fastConnection flag that home connect sets.
        assertFalse(intent.getBooleanExtra("fastConnection", false));
    }

    @Test
    public void onlyOneCountryIsOpenAtATime() throws Exception {
        RecyclerView list = countries(start().get());
        assertEquals("Japan open", 3 + 4, tap(list, 0));
        // With Japan open, Korea sits at 5 (Japan 0, its servers 1 to 4); tapping it closes Japan
        // and opens Korea's three, 3 + 3 = 6, with Korea now back at position 1.
        assertEquals("Korea open, Japan closed", 3 + 3, tap(list, 5));
        assertEquals("Korea closed", 3, tap(list, 1));
        assertEquals("Korea open again", 3 + 3, tap(list, 1));
    }

    @Test
    public void favouritesListOpenAndDeleteBookmarks() throws Exception {
        MainActivity main = start().get();
        // The first of each list is its best-quality server, since the query orders by quality.
        MainActivity.sFalconDB.setBookmark(MainActivity.sFalconDB.getServersByCountryLong("Japan").get(0));
        MainActivity.sFalconDB.setBookmark(MainActivity.sFalconDB.getServersByCountryLong("United States").get(0));
        drawer(main, R.id.nav_fav);
        ListView list = main.findViewById(R.id.list_fav_servers);
        View text = main.findViewById(R.id.fav_text);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, text.getVisibility());

        // Row 1 is expected to be the United States bookmark, the second one stored.
        shadowOf(list).performItemClick(1);
        assertEquals("US", server(shadowOf(main).getNextStartedActivity()).getCountryShort());

        // Deletes row 0 twice, confirming each dialog, and checks after each that the list and the
        // table agree: 1 left, then 0.
        for (int left = 1; left >= 0; left--) {
            click(list.getAdapter().getView(0, null, list).findViewById(R.id.delete_bookmark));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(left, list.getAdapter().getCount());
            assertEquals(left, MainActivity.sFalconDB.getBookmarks().size());
        }
        // With no bookmarks left, the empty-list text shows again.
        assertEquals(View.VISIBLE, text.getVisibility());
    }

    @Test
    public void autoConnectOpensTheServerScreenOnStart() throws Exception {
        setting("auto_connect", true);
        // With auto_connect set, the splash hands MainActivity an autosave_start flag, and the
        // main activity opens a good server and finishes itself.
        Intent main = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertTrue(main.getBooleanExtra("autosave_start", false));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(server(intent).getQuality() >= 2);
        assertTrue(intent.getBooleanExtra("autoConnection", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void randomGoodServerSkipsBadAndInactiveAndKeepsToTheCountry() throws Exception {
        start();
        FalconDB db = MainActivity.sFalconDB;
        Set<String> any = new HashSet<>(), japan = new HashSet<>();
        // 100 draws make a miss unlikely: a given one of the seven good servers is absent with
        // chance (6/7)^100, about 2 in 10 million, and one of Japan's three with (2/3)^100, far
        // less.
        for (int i = 0; i < 100; i++) {
            any.add(db.getGoodRandomServer(null).getHostName());
            japan.add(db.getGoodRandomServer("Japan").getHostName());
        }
        // The three bad servers, one each in Japan, Korea and the United States, never appear,
        // which checks the quality filter.
        assertEquals(new HashSet<>(Arrays.asList("falcon-jp-1", "falcon-jp-2", "falcon-jp-3",
                "falcon-kr-1", "falcon-kr-2", "falcon-us-1", "falcon-us-2")), any);
        assertEquals(new HashSet<>(Arrays.asList("falcon-jp-1", "falcon-jp-2", "falcon-jp-3")), japan);
        db.setInactive("127.0.0.31");
        db.setInactive("127.0.0.32");
        // With both good US servers inactive, none qualifies and the pick is null rather than a
        // bad server.
        assertNull(db.getGoodRandomServer("United States"));
    }

    @Test
    public void bookmarksOutliveANewList() throws Exception {
        start();
        FalconDB db = MainActivity.sFalconDB;
        Server server = db.getServersByCountryLong("Korea Republic of").get(0);
        db.setBookmark(server);
        // Clearing the servers table leaves the bookmarks table untouched, and the bookmark keeps
        // its own copy of the config text.
        db.clearTable();
        assertEquals(0, db.getCount());
        assertTrue(db.checkBookmark(server));
        assertEquals(server.getConfigData(), db.getBookmarks().get(0).getConfigData());
    }
}
