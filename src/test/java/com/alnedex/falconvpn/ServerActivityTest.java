/*
 * Drives the server screen against a stub IP lookup server and a stub VPN server on port 1194,
 * with the engine's OpenVPNService built in-process and returned on bind. Each test opens the
 * screen with a Server read from the database that the start fills, taps Connect, and, where the
 * engine must run, hands the screen's start intent to the service itself. Outcomes are checked
 * through views, toasts, dialogs, started activities and the servers table's inactive column.
 * Automatic switching is set to one second, so the 1500 ms sleeps below outlast it.
 */
package com.alnedex.falconvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.alnedex.falconvpn.helpers.PropertiesService;
import com.alnedex.falconvpn.vpnmodel.Server;
import com.google.android.gms.ads.AdView;

import de.blinkt.openvpn.core.OpenVPNService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubs.IpInfoServer;
import stubs.VpnServer;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest extends StartedApp {
    private IpInfoServer ipInfoServer;
    private VpnServer vpnServer;
    private OpenVPNService service;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        ipInfoServer = new IpInfoServer();
        // Port 1194 is the one the connected status later shows.
        vpnServer = new VpnServer(1194);
        setting("ip_info_url", ipInfoServer.url());
        // One second, so the 1500 ms sleeps below outlast the wait after which a server that has
        // not connected is marked inactive.
        setting("automatic_switching_seconds", "1");
        // The start: the list is loaded and MainActivity opens the database the server screen uses.
        main = start();
        // The host's part: the engine's service, which the server screen binds.
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        // Any bind to OpenVPNService now gets this service's binder, so the screen talks to the
        // same instance the tests start by hand.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
    }

    @After
    public void tearDown() throws Exception {
        if (service.getManagement() != null) service.getManagement().stopVPN(false);
        // connectedServer is static, so it is cleared here or the next test would begin with this
        // test's server still recorded.
        ServerActivity.connectedServer = null;
        vpnServer.stop();
        ipInfoServer.stop();
    }

    /** The server screen, opened with the intent that the countries list builds (fast mode: as Home builds it). */
    private ActivityController<ServerActivity> screen(Server server, boolean fast) {
        // fast sets both fastConnection and autoConnection, so in fast mode the screen begins
        // connecting without a tap.
        Intent intent = new Intent(app, ServerActivity.class);
        intent.putExtra(Server.class.getCanonicalName(), server);
        intent.putExtra("fastConnection", fast);
        intent.putExtra("autoConnection", fast);
        // setup() runs create, start and resume, so the screen is already showing when it is
        // returned.
        return Robolectric.buildActivity(ServerActivity.class, intent).setup();
    }

    private ServerActivity open(Server server, boolean fast) {
        return screen(server, fast).get();
    }

    private static Server server(String country, String host) {
        // The server is found among its country's rows by host name; a missing host fails the test
        // with the host as the message.
        for (Server s : MainActivity.sFalconDB.getServersByCountryLong(country)) {
            if (s.getHostName().equals(host)) return s;
        }
        throw new AssertionError(host);
    }

    private ServerActivity open(String country, String host, boolean fast) {
        return open(server(country, host), fast);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Grants the VPN permission and taps Connect. */
    private void tapConnect(ServerActivity activity) {
        // A null prepare result makes VpnService.prepare report permission as already given, so
        // the click goes straight to connecting instead of asking.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.button_server_act).performClick();
    }

    /** The intent with which the screen started the engine (the others are its binds), or null. */
    private Intent startedService() {
        // getNextStartedService removes what it returns, so this drains the queue up to the
        // profile intent and a second call finds nothing left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.hasExtra(OpenVPNService.EXTRA_PROFILE)) return i;
        }
        return null;
    }

    /** Runs the service that the screen started, as the host does. */
    private void runStartedService() {
        // The shadow only records started services and does not run them, so the start intent goes
        // to onStartCommand directly with start id 1.
        service.onStartCommand(startedService(), 0, 1);
    }

    private long inactive(String ip) {
        // Reads the inactive column of the row with that ip; the tests expect 0 while a server is
        // untouched and 1 once it has failed.
        return DatabaseUtils.longForQuery(MainActivity.sFalconDB.getReadableDatabase(),
                "SELECT inactive FROM servers WHERE ip = ?", new String[]{ip});
    }

    @Test
    public void showsTheServerAndItsCityOnceLookedUp() throws Exception {
        ServerActivity activity = open("Japan", "falcon-jp-1", false);
        assertEquals("127.0.0.11", text(activity, R.id.server_ip));
        assertEquals("Japan", text(activity, R.id.server_country));
        assertEquals("falcon-jp-1", text(activity, R.id.server_name));
        assertEquals("23.842 Mbps", text(activity, R.id.download_speed));
        assertEquals(app.getString(R.string.admob_banner_adId), ((AdView) activity.findViewById(R.id.ad_banner_server)).getAdUnitId());
        // The city arrives asynchronously from the stub IP info server, so the looper is run until
        // it shows.
        waitFor(() -> text(activity, R.id.server_city).equals("Tokyo"));
        // stored: the screen opened again shows it without a lookup
        assertEquals("Tokyo", text(open("Japan", "falcon-jp-1", false), R.id.server_city));
    }

    @Test
    public void bookmarksByButtonAndHeart() {
        ServerActivity activity = open("Korea Republic of", "falcon-kr-1", false);
        // One bookmark state drives both the button text and the heart icon; here the button adds
        // the bookmark and the heart removes it.
        activity.findViewById(R.id.button_fav_act).performClick();
        assertTrue(MainActivity.sFalconDB.checkBookmark(activity.getCurrentServer()));
        assertEquals(app.getString(R.string.btn_bookmark_remove), text(activity, R.id.button_fav_act));
        ImageView heart = activity.findViewById(R.id.fav_icon);
        assertEquals(R.drawable.ic_favorite_black_24dp, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        assertFalse(MainActivity.sFalconDB.checkBookmark(activity.getCurrentServer()));
        assertEquals(app.getString(R.string.btn_bookmark), text(activity, R.id.button_fav_act));
        assertEquals(R.drawable.ic_favorite_border_black_24dp, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void connectShowsTheDialogThenConnectedAndTraffic() throws Exception {
        // 104857600 is 100 × 1,048,576, so the total is already at the 100 MB mark and the first
        // traffic passes it.
        PropertiesService.setDownloaded(104857600, app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_fav", true).commit();
        ServerActivity activity = open("United States", "falcon-us-1", false);
        tapConnect(activity);
        // Idling runs the posted fragment transaction so the ConnectDialog can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        ConnectDialog dialog = (ConnectDialog) activity.getSupportFragmentManager().findFragmentByTag("ConnectDialog");
        // The status view is kept while the dialog exists, so its last text can still be read
        // after the fragment is gone.
        TextView status = dialog.getView().findViewById(R.id.connect_status);
        runStartedService();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ConnectDialog") == null);
        assertEquals("CONNECTED: 127.0.0.1:1194", status.getText().toString());
        assertEquals("CONNECTED: 127.0.0.1:1194", text(activity, R.id.server_status_update));
        assertEquals(app.getString(R.string.server_btn_disconnect), text(activity, R.id.button_server_act));
        // Traffic counts come from the running engine, so the looper is run until the In: line
        // shows a byte or kilobyte figure.
        waitFor(() -> text(activity, R.id.download_vol).matches("In: [0-9.]+ K?B"));
        assertTrue(text(activity, R.id.up_speed).endsWith("B/s"));
        // after 100 MB in all: the rating popup, once; auto-favourite is on
        assertNotNull(shadowOf(app).getLatestPopupWindow());
        assertFalse(PropertiesService.getShowRating(app));
        assertTrue(MainActivity.sFalconDB.checkBookmark(activity.getCurrentServer()));
    }

    @Test
    public void disconnectReturnsToNotConnectedAndTheTrafficIsSaved() throws Exception {
        ServerActivity activity = open("Japan", "falcon-jp-2", false);
        tapConnect(activity);
        runStartedService();
        waitFor(() -> text(activity, R.id.download_vol).startsWith("In: "));
        // The same button now reads Disconnect, so a second click ends the connection.
        activity.findViewById(R.id.button_server_act).performClick();
        waitFor(() -> text(activity, R.id.server_status_update).equals(app.getString(R.string.server_not_connected)));
        assertEquals(app.getString(R.string.server_btn_connect), text(activity, R.id.button_server_act));
        // The saved total is read only after MainActivity pauses.
        main.pause();
        assertTrue(PropertiesService.getDownloaded(app) > 0);
    }

    @Test
    public void aPauseWhileConnectingKeepsTheDialogThatCloses() throws Exception {
        ActivityController<ServerActivity> screen = screen(server("Japan", "falcon-jp-1"), false);
        ServerActivity activity = screen.get();
        tapConnect(activity);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        // covered for a moment while the tunnel is made, as by the system's permission dialog
        screen.pause().resume();
        // The pause loses neither the dialog nor the result: the dialog still closes and the
        // button reads Disconnect.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ConnectDialog") == null);
        assertEquals(app.getString(R.string.server_btn_disconnect), text(activity, R.id.button_server_act));
    }

    @Test
    public void upWhileWaitingInFastModeStopsTheWait() throws Exception {
        // Fast mode connects on open, so permission is granted before the screen is built rather
        // than through tapConnect.
        ShadowVpnService.setPrepareResult(null);
        ServerActivity activity = open("Japan", "falcon-jp-3", true);
        // The engine is never run here, so the screen is still waiting when Up is pressed.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // 1500 ms outlasts the one-second setting; had the wait gone on, the server would now be
        // marked inactive or a next screen would have started.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, inactive("127.0.0.13"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void homeConnectWhileAServerIsConnectedAndTheNetworkIsGone() {
        ServerActivity activity = open("Japan", "falcon-jp-1", false);
        tapConnect(activity);
        // With no active network, MainActivity's resume shows the network error dialog once the
        // screen is left.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // back to the main window: the network error dialog, cancelled, leaves the Home tab
        activity.onBackPressed();
        main.pause().resume();
        ShadowDialog.getLatestDialog().cancel();
        main.get().findViewById(R.id.act_connect).performClick();
        // Only the fastConnection flag of the started intent is checked.
        assertTrue(shadowOf(main.get()).getNextStartedActivity().getBooleanExtra("fastConnection", false));
    }

    @Test
    public void cancelInTheDialogStopsWaiting() throws Exception {
        ServerActivity activity = open("Japan", "falcon-jp-3", false);
        tapConnect(activity);
        runStartedService();
        shadowOf(Looper.getMainLooper()).idle();
        ConnectDialog dialog = (ConnectDialog) activity.getSupportFragmentManager().findFragmentByTag("ConnectDialog");
        // After cancel the dialog closes and the status resets; the later sleep shows that no
        // timeout marks the server inactive afterwards.
        dialog.getView().findViewById(R.id.connect_cancel).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ConnectDialog") == null);
        assertEquals(app.getString(R.string.server_not_connected), text(activity, R.id.server_status_update));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, inactive("127.0.0.13"));
    }

    @Test
    public void noConnectionInTimeMarksInactiveAndOffersASimilarServer() throws Exception {
        ServerActivity activity = open("Japan", "falcon-jp-3", false);
        tapConnect(activity);
        runStartedService();
        // waitFor ends on any non-null value, so it returns the dialog itself once the latest
        // dialog is an AlertDialog.
        Dialog alert = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? ShadowDialog.getLatestDialog() : null);
        assertEquals(1, inactive("127.0.0.13"));
        ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("127.0.0.11", next.<Server>getParcelableExtra(Server.class.getCanonicalName()).getIp());
        assertTrue(next.getBooleanExtra("autoConnection", false));
    }

    @Test
    public void fastModeSwitchesByItself() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        ServerActivity activity = open("Japan", "falcon-jp-3", true);
        // No tap is needed: fast mode started the engine on open, and next waits until the screen
        // starts another activity once the time runs out.
        runStartedService();
        Intent next = next(activity);
        assertEquals(1, inactive("127.0.0.13"));
        assertNotEquals("127.0.0.13", next.<Server>getParcelableExtra(Server.class.getCanonicalName()).getIp());
        assertTrue(next.getBooleanExtra("fastConnection", false));
    }

    @Test
    public void declinedPermissionShowsTheGrantPanel() {
        ServerActivity activity = open("Korea Republic of", "falcon-kr-2", false);
        // No prepare result is set, so the click asks for VPN permission through an activity
        // started for result.
        activity.findViewById(R.id.button_server_act).performClick();
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED is the user declining.
        shadowOf(activity).receiveResult(permission, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.permission_declined), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_permission).getVisibility());
        activity.findViewById(R.id.btn_grant_access).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_permission).getVisibility());
        assertEquals(app.getString(R.string.server_btn_connect), text(activity, R.id.button_server_act));
        assertNull(startedService());
    }

    @Test
    public void aConfigWithoutRemoteIsNotLoaded() {
        // The config has client, device, protocol and a CA block but no remote line.
        String config = "client\ndev tun\nproto tcp\n<ca>\n-----BEGIN CERTIFICATE-----\n-----END CERTIFICATE-----\n</ca>\n";
        // The config goes Base64-encoded into the Server constructor.
        ServerActivity activity = open(new Server("falcon-jp-9", "127.0.0.19", "10", "20000000", "Japan", "JP",
                Base64.encodeToString(config.getBytes(), Base64.DEFAULT), "Tokyo"), false);
        tapConnect(activity);
        // The failure shows at the tap: an error toast, the button back at Connect, and no engine
        // start queued.
        assertEquals(app.getString(R.string.server_error_loading_profile), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.server_btn_connect), text(activity, R.id.button_server_act));
        assertNull(startedService());
    }
}
