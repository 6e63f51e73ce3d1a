/*
 * Shows one VPN server's details and lets the user connect to it, disconnect from it and bookmark
 * it, while showing live status and traffic figures. onCreate registers a status receiver and a
 * traffic receiver, then initView takes the Server from the launching intent or falls back to the
 * static connectedServer. A connect request decodes the server's Base64 OpenVPN config into a
 * VpnProfile, starts a WaitConnectionAsync timer and asks for VPN permission; the result arrives
 * in onActivityResult, which launches OpenVPN and shows the ConnectDialog. Status broadcasts go
 * through receiveStatus into changeServerStatus, which sets statusConnection; when the timer ends,
 * it reads that flag to either switch servers or offer another one. connectedServer and
 * mVPNService are static, so every instance of this screen shares them, and checkStatus compares
 * host names to decide whether the shown server is the one connected.
 */
package com.alnedex.falconvpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.alnedex.falconvpn.helpers.ConnectionQuality;
import com.alnedex.falconvpn.helpers.CountriesNames;
import com.alnedex.falconvpn.helpers.PropertiesService;
import com.alnedex.falconvpn.vpnmodel.Server;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single server, and listener for ConnectDialog events; vpnListner receives the
 * dialog's button ids.
 */
public class ServerActivity extends AppCompatActivity implements ConnectDialog.onVpnListner{

    /**
     * Action that the status receiver registered in onCreate listens for; receiveStatus reads its
     * "status" and "detailstatus" extras.
     */
    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    /**
     * Set true in onResume and in startVpn when this screen shows the server being connected;
     * onResume also calls invalidateOptionsMenu at that point.
     */
    boolean hideCurrentConnection = false;
    /**
     * Static, so it is shared by every ServerActivity instance. isConnected and startVpn set it,
     * isDisconnected clears it only when checkStatus is false, and initView falls back to it when
     * the intent carries no server.
     */
    public static Server connectedServer;
    /**
     * True from onPause until the next onResume; while it is set, changeServerStatus shows no
     * toasts and WaitConnectionAsync shows no switch alert.
     */
    public boolean inBackground;
    /**
     * Becomes true only on LEVEL_CONNECTED and false on pause, on other states or on stop;
     * WaitConnectionAsync reads it after its delay to decide whether the connection failed.
     */
    public boolean statusConnection = false;
    private BroadcastReceiver mBroadcastReceiver;
    private BroadcastReceiver trafficBroadcastReceiver;
    /**
     * The server this screen shows; checkStatus compares its host name with connectedServer's.
     */
    private Server currentServer = null;
    private VpnProfile vpnProfile;
    private SharedPreferences settings;
    private ConnectDialog mConnectDialog;
    private Toolbar toolbar;
    private ImageView favIcon;
    private ImageView imgConnectStatus;
    private RelativeLayout layoutPermission;
    private Button buttonPermission;
    private Button bookmarkButton;
    private ProgressBar connectingProgress;
    private Button serverConnect;
    private TextView lastLog;
    private CoordinatorLayout parentLayout;
    /**
     * Running timeout task, if any; back, home and stop cancel it so that it neither switches
     * server nor asks the user once the screen is left.
     */
    private WaitConnectionAsync waitConnection;
    /**
     * When set, a timed-out connection moves straight to a random good server instead of asking
     * the user.
     */
    private boolean fastConnection;
    /**
     * When set, onResume starts connecting without a button press, unless permission was denied
     * before.
     */
    private boolean autoConnection;
    /**
     * Toolbar title; it changes to "Connect to" or "Connected to" plus the country in onResume.
     */
    private String ttl;
    private Server autoServer;
    private LinearLayout networkErrorLayout;
    private PopupWindow popupWindow;
    /**
     * The first traffic broadcast this screen receives only clears the four traffic fields; later
     * broadcasts fill them.
     */
    private boolean firstData = true;
    /**
     * Tracks whether this screen showed the dialog, so connectDialogRemove dismisses only a dialog
     * it showed itself.
     */
    private boolean dialogShown = false;
    /**
     * Records the result of bindService so that onPause unbinds only once and only after a
     * successful bind.
     */
    private boolean isBindedService = false;
    /**
     * Stats textViews
     */
    private TextView trafficSpeedIn;
    private TextView trafficSpeedOut;
    private TextView trafficIn;
    private TextView trafficOut;
    private InterstitialAd mInterstitialAd;
    Map<String, String> localeCountries;

    /**
     * Static handle to the bound OpenVPN service; mConnection sets it and clears it, and stopVpn
     * needs it to reach the management interface.
     */
    private static OpenVPNService mVPNService;
    /**
     * Request code for the VPN permission activity; startVpn also passes it to onActivityResult
     * directly when permission is already held.
     */
    private static final int START_VPN_PROFILE = 70;
    /**
     * Set after the user denies VPN permission, so that onResume does not start an automatic
     * connection again.
     */
    private boolean perms = false;
    /**
     * Builds the views and ads and registers both receivers before initView runs. The receivers
     * stay registered until onDestroy, so they also get updates while the screen is paused.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        this.setSupportActionBar(toolbar);
        // requireNonNull throws if the layout gives the activity no support action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        /*
         * Display interstitial ads
         */
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdRequest adRequestBanner = new AdRequest.Builder().build();
        AdView adViewBanner = findViewById(R.id.ad_banner_server);
        adViewBanner.loadAd(adRequestBanner);
        // Reloads the interstitial after each close, so that the next call to isConnected can show
        // a fresh one.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_inter_adId));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
        });
        connectingProgress = findViewById(R.id.serverConnectingProgress);
        ttl = getString(R.string.app_name);
        parentLayout = findViewById(R.id.servers_parent_activity);
        lastLog = findViewById(R.id.server_status_update);
        serverConnect = findViewById(R.id.button_server_act);
        bookmarkButton = findViewById(R.id.button_fav_act);
        favIcon = findViewById(R.id.fav_icon);
        imgConnectStatus = findViewById(R.id.connect_status_image);
        layoutPermission = findViewById(R.id.layout_permission);
        layoutPermission.setVisibility(View.GONE);
        networkErrorLayout = findViewById(R.id.network_error);
        buttonPermission = findViewById(R.id.btn_grant_access);
        trafficSpeedIn = findViewById(R.id.down_speed);
        trafficSpeedOut = findViewById(R.id.up_speed);
        trafficIn = findViewById(R.id.download_vol);
        trafficOut = findViewById(R.id.upload_vol);
        lastLog.setText(R.string.server_not_connected);

        // Country name table kept for this screen.
        localeCountries = CountriesNames.getCountries();
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiveStatus(intent);
            }
        };
        // Every status broadcast goes to receiveStatus, which acts only when checkStatus holds.
        registerReceiver(mBroadcastReceiver, new IntentFilter(BROADCAST_ACTION));
        trafficBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiveTraffic(intent);
            }
        };
        // Traffic updates arrive under this action and go to receiveTraffic.
        registerReceiver(trafficBroadcastReceiver, new IntentFilter("traffic_action"));
        // Must be set before initView, because initView may call isConnected, and isConnected
        // reads the "auto_fav" preference.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        initView(getIntent());
    }

    /**
     * Reads the connection flags and the server from the intent, fills the detail views, and sets
     * the connected or disconnected look from checkStatus.
     */
    private void initView(Intent intent) {

        autoConnection = intent.getBooleanExtra("autoConnection", false);
        fastConnection = intent.getBooleanExtra("fastConnection", false);


        // Same key that newConnecting uses when it puts the server into the intent.
        currentServer = intent.getParcelableExtra(Server.class.getCanonicalName());
        // With no server in the intent and nothing connected, the screen has nothing to show and
        // backs out.
        if (currentServer == null) {
            if (connectedServer == null) {
                this.onBackPressed();
                return;
            } else {
                currentServer = connectedServer;
            }
        } else {
            // The bookmark state is read only for a server passed in explicitly; a fallback to
            // connectedServer keeps the layout's default label.
            boolean bookmarked = MainActivity.sFalconDB.checkBookmark(currentServer);
            int bookmarkIcon = bookmarked ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp;
            String bookmarkLabel = getString(bookmarked ? R.string.btn_bookmark_remove : R.string.btn_bookmark);
            favIcon.setImageResource(bookmarkIcon);
            bookmarkButton.setText(bookmarkLabel);
        }
        String country = currentServer.getCountryLong();
        ImageView flagCountry = findViewById(R.id.server_country_flag);
        ImageView qualityView = findViewById(R.id.server_quality);
        TextView nameCountry = findViewById(R.id.server_country);
        TextView ip = findViewById(R.id.server_ip);
        TextView hostname = findViewById(R.id.server_name);
        TextView speedview = findViewById(R.id.download_speed);
        // getSpeed must be an integer string that fits in a long, or parseLong throws
        // NumberFormatException. For example "10485760" gives 10485760 / 1024 / 1024 = 10.0.
        final double s = Long.parseLong(currentServer.getSpeed()) / 1024.0 / 1024;
        // Rounds up to three decimals; for example 1.0000001 becomes 1.001 before the Mbps label
        // is added.
        String speed = new BigDecimal(s).setScale(3, RoundingMode.UP).doubleValue() + " " + getString(R.string.mbps);
        String countryFlag = currentServer.getCountryShort().toLowerCase(Locale.ROOT);
        // Drawable names become Java fields in R, and "do" is a Java keyword, so that flag is
        // stored under "dom".
        if (countryFlag.equals("do")) countryFlag = "dom";
        // getIdentifier returns 0 when no mipmap has that name.
        flagCountry.setImageResource(getResources().getIdentifier(countryFlag, "mipmap", this.getPackageName()));
        ip.setText(currentServer.getIp());
        nameCountry.setText(country);
        hostname.setText(currentServer.getHostName());
        speedview.setText(speed);
        ((TextView) findViewById(R.id.server_city)).setText(currentServer.getCity());
        // ConnectionQuality maps the quality value to a drawable name, which is then looked up by
        // name.
        qualityView.setImageResource(getResources().getIdentifier(ConnectionQuality.getConnectIcon(currentServer.getQuality()), "drawable", this.getPackageName()));

        // Only when this screen's server is the active connection does it show the latest VPN log
        // line instead of the disconnected state.
        if (checkStatus()) {
            String status = VpnStatus.getLastCleanLogMessage(this.getApplicationContext());
            isConnected();
            lastLog.setText(status);
        } else {
            isDisconnected();
        }
    }

    /**
     * Checks the network, sets the title, binds the VPN service and refreshes the connect state;
     * it may also start an automatic connection.
     */
    protected void onResume() {
        super.onResume();
        inBackground = false;
        // With no active network it shows an error layout and a dialog whose OK button leaves the
        // screen.
        if (!isNetworkAvailable()) {
            networkErrorLayout.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.network_error))
                    .setMessage(getString(R.string.network_error_message))
                    .setNegativeButton(getString(R.string.ok),
                            (dialog, id) -> {
                                dialog.cancel();
                                onBackPressed();
                            });
            builder.create().show();
        }

        // One dialog for the screen: a permission result shows it before this resume runs.
        if (mConnectDialog == null) mConnectDialog = ConnectDialog.newInstance(currentServer);

        // A server without a city gets one looked up through getIpInfo; ipInfoResult fills it in
        // later.
        if (currentServer.getCity() == null) getIpInfo(currentServer);

        if (currentServer != null) {
            ttl = "Connect to " + currentServer.getCountryLong();
            // The grant button hides the permission panel and resets the connect UI, so the user
            // can press connect again.
            buttonPermission.setOnClickListener((View v) -> {
                layoutPermission.setVisibility(View.GONE);
                this.isDisconnected();
                this.connectDialogRemove();
            });
        }
        // After the plain title, so the connected server keeps "Connected to".
        if (connectedServer != null && currentServer.getIp().equals(connectedServer.getIp())) {
            hideCurrentConnection = true;
            ttl = "Connected to " + connectedServer.getCountryLong();
            invalidateOptionsMenu();
        }
        // Applied after both title checks, so that the connected form wins when both apply.
        toolbar.setTitle(ttl);


        /**
         * Service to connect.
         */
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // Binding lets mConnection obtain the service that stopVpn needs; onPause releases it.
        isBindedService = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // When connected, it waits one second on the main thread and checks again, so a tunnel
        // that ends within that second is shown as disconnected.
        if (checkStatus()) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!checkStatus()) {
                isDisconnected();
                lastLog.setText(R.string.server_not_connected);
            } else {
                isConnected();
            }
        } else {
            isDisconnected();
            // Auto connection runs only while the VPN is down and permission has not been refused
            // on this screen.
            if (autoConnection && !perms) {
                prepareVpn();
                perms = false;
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (waitConnection != null) {
            // cancel(false) lets the sleep run out, but AsyncTask then skips onPostExecute, so no
            // switch or alert follows.
            waitConnection.cancel(false);
        }
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            super.onBackPressed();
            finish();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
        if (isBindedService) {
            isBindedService = false;
            unbindService(mConnection);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(trafficBroadcastReceiver);
    }

    /**
     * Shows the progress bar, and shows the dialog only if no fragment with its tag is already
     * attached.
     */
    public void connectDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ConnectDialog");
        connectingProgress.setVisibility(View.VISIBLE);
        if (fragment == null) {
            dialogShown = true;
            mConnectDialog.show(getSupportFragmentManager(), "ConnectDialog");
        }
    }

    /**
     * Hides the progress bar; the dialog is dismissed only when it is attached and this screen
     * showed it.
     */
    public void connectDialogRemove() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ConnectDialog");
        connectingProgress.setVisibility(View.GONE);
        if (fragment != null && dialogShown) {
            dialogShown = false;
            mConnectDialog.dismiss();
        }
    }

    /**
     * Also called by prepareVpn before the tunnel is up, so the button reads "Disconnect" and
     * connectedServer is set while the connection is still in progress. May auto-bookmark the
     * server and show a loaded interstitial.
     */
    public void isConnected() {
        serverConnect.setText(getString(R.string.server_btn_disconnect));
        imgConnectStatus.setImageResource(R.drawable.status_connected);
        /*
         * Set it automatically favorite after the connection has been established
         */
        if (settings.getBoolean("auto_fav", false) && !MainActivity.sFalconDB.checkBookmark(currentServer)) {
            /*
             * Add is favorite
             */
            MainActivity.sFalconDB.setBookmark(currentServer);
            /*
             * Changing the label, and the icon of favorite
             */
            bookmarkButton.setText(R.string.btn_bookmark_remove);
            favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
        }
        connectedServer = currentServer;
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    /**
     * Keeps connectedServer when checkStatus still sees this server active, so only a real loss of
     * connection clears the shared value.
     */
    public void isDisconnected() {
        if (!checkStatus()) connectedServer = null;
        serverConnect.setText(getString(R.string.server_btn_connect));
        imgConnectStatus.setImageResource(R.drawable.status_not_connected);
    }

    /**
     * Passes the latest log line to the dialog only while it is attached under its tag.
     */
    public void updateConnectDialog(String message) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ConnectDialog");
        if (this.mConnectDialog != null && fragment != null) {
            mConnectDialog.setProgress(message);
        }
    }

    /**
     * Status updates count only for the connected server shown here. ConnectionStatus.valueOf
     * needs the "status" extra to be an exact enum name; null or any other text throws.
     */
    private void receiveStatus(Intent status) {
        if (this.checkStatus()) {
            changeServerStatus(ConnectionStatus.valueOf(status.getStringExtra("status")));
            lastLog.setText(VpnStatus.getLastCleanLogMessage(this.getApplicationContext()));
            updateConnectDialog(VpnStatus.getLastCleanLogMessage(this.getApplicationContext()));
        }
        // A NOPROCESS detail triggers a one-second wait on the main thread; if the VPN is still
        // inactive after it, the screen resets to the stopped state.
        if (Objects.equals(status.getStringExtra("detailstatus"), "NOPROCESS")) {
            try {
                TimeUnit.SECONDS.sleep(1);
                if (!VpnStatus.isVPNActive()) {
                    prepareStopVPN();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows per-session volumes through the traffic_in and traffic_out format strings, together
     * with the speed strings; on the first broadcast all four fields are cleared.
     */
    private void receiveTraffic(Intent intent) {
        if (this.checkStatus()) {
            String downTraffic = "";
            String upTraffic = "";
            String downSpeed = "";
            String upSpeed = "";
            if (this.firstData) {
                firstData = false;
            } else {
                downTraffic = String.format(getResources().getString(R.string.traffic_in), intent.getStringExtra("download_session"));
                upTraffic = String.format(getResources().getString(R.string.traffic_out), intent.getStringExtra("upload_session"));
                downSpeed = intent.getStringExtra("speed_download");
                upSpeed = intent.getStringExtra("speed_upload");
            }

            trafficSpeedIn.setText(downSpeed);
            trafficSpeedOut.setText(upSpeed);
            trafficIn.setText(downTraffic);
            trafficOut.setText(upTraffic);
        }
    }

    /**
     * Click handler shared by the connect button, the bookmark button and the heart icon; both
     * bookmark views toggle the same database flag and labels.
     */
    public void serverOnClick(View v) {
        switch (v.getId()) {
            case R.id.button_server_act:
                // The same button disconnects when this server is the active connection, and
                // connects otherwise.
                if (checkStatus()) {
                    this.stopVpn();
                } else {
                    this.prepareVpn();
                }
                break;
            case R.id.button_fav_act:
                Animation bookmarkAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);
                bookmarkButton.startAnimation(bookmarkAnimation);
                if (MainActivity.sFalconDB.checkBookmark(currentServer)) {
                    MainActivity.sFalconDB.delBookmark(currentServer);
                    bookmarkButton.setText(R.string.btn_bookmark);
                    favIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                } else {
                    MainActivity.sFalconDB.setBookmark(currentServer);
                    bookmarkButton.setText(R.string.btn_bookmark_remove);
                    favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
                }
                break;
            case R.id.fav_icon:
                Animation bookmarkAnimation2 = AnimationUtils.loadAnimation(this, R.anim.scale);
                favIcon.startAnimation(bookmarkAnimation2);
                if (MainActivity.sFalconDB.checkBookmark(currentServer)) {
                    MainActivity.sFalconDB.delBookmark(currentServer);
                    bookmarkButton.setText(R.string.btn_bookmark);
                    favIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                } else {
                    MainActivity.sFalconDB.setBookmark(currentServer);
                    bookmarkButton.setText(R.string.btn_bookmark_remove);
                    favIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
                }
                break;
        }
    }

    /**
     * Loading config OpenVPN
     *
     * @return boolean, load config
     */
    private boolean loadVpnProfile() {
        byte[] config;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which ends here as
            // a false return.
            config = Base64.decode(currentServer.getConfigData(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        ConfigParser cp = new ConfigParser();
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(config));
        try {
            cp.parseConfig(isr);
            // The parsed profile is named after the country and added to ProfileManager, so that
            // VPNLaunchHelper can start it later.
            this.vpnProfile = cp.convertProfile();
            this.vpnProfile.mName = currentServer.getCountryLong();
            ProfileManager.getInstance(this).addProfile(vpnProfile);
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Starts the timeout timer before requesting the tunnel, so the wait covers the permission
     * prompt as well; on a bad config it shows an error toast and stays disconnected.
     */
    private void prepareVpn() {
        if (this.loadVpnProfile()) {
            this.waitConnection = new WaitConnectionAsync();
            waitConnection.execute();
            this.isConnected();
            this.startVpn();
        } else {
            this.isDisconnected();
            Toast.makeText(this, this.getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles a stop reported by the service: clears the connected flag, cancels the timer, and
     * resets the labels and the dialog.
     */
    private void prepareStopVPN() {
        statusConnection = false;
        if (this.waitConnection != null) this.waitConnection.cancel(false);
        Toast.makeText(this, " DISCONNECTED! ", Toast.LENGTH_SHORT).show();
        lastLog.setText(R.string.server_not_connected);
        this.isDisconnected();
        this.connectDialogRemove();
    }

    /**
     * VpnService.prepare returns null when permission is already granted, and an Intent for the
     * system consent screen otherwise.
     */
    private void startVpn() {
        connectedServer = currentServer;
        hideCurrentConnection = true;
        Intent intentPrepare = VpnService.prepare(this);
        // Check if permission is given
        if (intentPrepare != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                this.startActivityForResult(intentPrepare, START_VPN_PROFILE);
            } catch (ActivityNotFoundException e) {
                // Drop Permission
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // With permission already held, the result path is called directly, so both cases
            // continue in one place.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result == Activity.RESULT_OK) {
            if (request == START_VPN_PROFILE) {
                VPNLaunchHelper.startOpenVpn(vpnProfile, getApplicationContext());
                /**
                 * Displays the session status, from the updateConnectDialog method in real time.
                 */
                this.connectDialog();
            }
        } else {
            /**
             * Dialog when permission is invalid.
             */
            Toast.makeText(this, R.string.permission_declined, Toast.LENGTH_SHORT).show();
            //result fail when permission is denied
            // Permission Failed
            perms = true;
            this.connectDialogRemove();
            this.isDisconnected();
            layoutPermission.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the profile disconnected, then asks the management interface to stop; nothing more is
     * sent while the service is unbound or has no management interface.
     */
    private void stopVpn() {
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mVPNService != null && mVPNService.getManagement() != null)
            mVPNService.getManagement().stopVPN(false);
    }

    /**
     * Offered after a timeout. Accepting stops the VPN and opens a similar server that has a
     * different IP, or goes back when none exists. Declining restarts the timer if the connection
     * is still not up.
     */
    private void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.try_another_server_text))
                .setPositiveButton(getString(R.string.try_another_server_ok),
                        (dialog, id) -> {
                            dialog.cancel();
                            /**
                             * if you accept to try another server
                             */
                            this.stopVpn();
                            // The lookup uses the current country and excludes the current IP, so
                            // the same server is not picked again.
                            this.autoServer = MainActivity.sFalconDB.getSimilarServer(currentServer.getCountryLong(), currentServer.getIp());
                            if (autoServer != null) {
                                this.newConnecting(autoServer, false, true);
                            } else {
                                this.onBackPressed();
                            }
                        })
                .setNegativeButton(getString(R.string.try_another_server_no),
                        (dialog, id) -> {
                            // Keep waiting on the same server if the user declines another one
                            if (!statusConnection) {
                                waitConnection = new WaitConnectionAsync();
                                waitConnection.execute();
                            }
                            dialog.cancel();
                        });
        builder.create().show();
    }

    /**
     * Opens a new ServerActivity with the extras that initView reads; a null server does nothing.
     */
    public void newConnecting(Server s, boolean fc, boolean ac) {
        if (s != null) {
            Intent serverIntent = new Intent(this, ServerActivity.class);
            serverIntent.putExtra(Server.class.getCanonicalName(), s);
            serverIntent.putExtra("fastConnection", fc);
            serverIntent.putExtra("autoConnection", ac);
            this.startActivity(serverIntent);
        }
    }

    /**
     * True only if a server is connected, its host name matches this screen's server, and the VPN
     * is active. For example, with server A connected and server B shown, it returns false.
     */
    public boolean checkStatus() {
        return connectedServer != null && connectedServer.getHostName().equals(currentServer.getHostName()) && VpnStatus.isVPNActive();
    }

    /**
     * Updates the screen for a new connection status.
     */
    private void changeServerStatus(ConnectionStatus status) {

        // Maps each service status to screen state; only LEVEL_CONNECTED sets statusConnection,
        // which the timeout task checks.
        switch (status) {
            case LEVEL_CONNECTED:
                statusConnection = true;
                if (!inBackground) {
                    // 104857600 equals 100 × 1024 × 1024 bytes. Once that much has been downloaded
                    // and rating is still allowed, the flag is cleared, so the prompt appears a
                    // single time.
                    if (PropertiesService.getDownloaded(getApplicationContext()) >= 104857600 && PropertiesService.getShowRating(getApplicationContext())) {
                        PropertiesService.setShowRating(false, getApplicationContext());
                        Toast.makeText(this, "CONNECTED!", Toast.LENGTH_SHORT).show();
                        showRating();
                    } else Toast.makeText(this, " CONNECTED!", Toast.LENGTH_SHORT).show();
                }
                this.isConnected();
                connectDialogRemove();
                break;
            // Not connected only resets the button and icon; statusConnection is left as it is.
            case LEVEL_NOTCONNECTED:
                this.isDisconnected();
                break;
            case LEVEL_VPNPAUSED:
                statusConnection = false;
                Toast.makeText(this, "VPN Paused", Toast.LENGTH_SHORT).show();
                break;
            // Every other status, including intermediate connecting states, shows the disconnected
            // button and clears statusConnection.
            default:
                this.isDisconnected();
                statusConnection = false;
                break;
        }
    }

    /**
     * Builds a focusable popup centered on the screen; "sure" opens the store listing and "not"
     * only closes it.
     */
    private void showRating() {
        Context mContext = getApplicationContext();
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout container = new LinearLayout(this);
        View popupView = mInflater.inflate(R.layout.popup_rating, container, false);

        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);

        popupWindow.setBackgroundDrawable(null);
        popupView.findViewById(R.id.ratingBtnSure).setOnClickListener(v -> {
            popupWindow.dismiss();
            final String appPackageName = getPackageName();
            try {
                // Tries the store app link first; without an app to handle it, it falls back to
                // the web listing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException failException) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        });
        popupView.findViewById(R.id.ratingBtnNot).setOnClickListener(v -> popupWindow.dismiss());
        popupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
    }

    /***
     * Retrieve information for 1 server.
     *
     * @param s server.
     */
    protected void getIpInfo(Server s) {
        // Wraps one server in a list so that the batch lookup below handles it.
        List<Server> servers = new ArrayList<>();
        servers.add(s);
        getIpInfo(servers);
    }

    /***
     * Receive response and process.
     *
     * @param servers list of active servers.
     */
    protected void getIpInfo(List<Server> servers) {
        // Sends one {query, lang} object per server, using the device language; a server whose
        // entry fails to build is skipped.
        JSONArray array = new JSONArray();
        for (Server s : servers) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("query", s.getIp());
                jo.put("lang", Locale.getDefault().getLanguage());
                array.put(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The endpoint comes from the "ip_info_url" preference, or from the bundled default when
        // that is not set.
        AndroidNetworking.post(settings.getString("ip_info_url", getString(R.string.url_check_ip_batch)))
                .addJSONArrayBody(array)
                .setTag("getIpInfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // When the database accepts the response for these servers, the city label
                        // is refreshed; a network error leaves the view unchanged.
                        if (MainActivity.sFalconDB.setIpInfo(response, servers)) {
                            ipInfoResult();
                        }
                    }

                    @Override
                    public void onError(ANError error) {

                    }
                });
    }

    /**
     * method call via the dialog
     */
    public void stopVpnService() {
        // Runs the same reset as a stop reported by the service.
        this.prepareStopVPN();
    }

    /**
     * Called after IP information has been stored: shows the server's city.
     */
    protected void ipInfoResult() {
        ((TextView) findViewById(R.id.server_city)).setText(currentServer.getCity());
    }

    /**
     * Asynchronous connection task. Suppose rather than waiting, ask if he wants to try another server.
     **/
    private class WaitConnectionAsync extends AsyncTask<Void, Void, Void> {

        /**
         * Sleeps for the configured automatic-switching delay in seconds; the result is decided in
         * onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            final long seconds = PropertiesService.getAutomaticSwitchingSeconds(getApplicationContext());
            try {
                TimeUnit.SECONDS.sleep(seconds);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, and only when the task was not cancelled. If the connection
            // is still not up, the server is marked inactive.
            super.onPostExecute(result);
            if (!statusConnection) {
                if (currentServer != null) {
                    MainActivity.sFalconDB.setInactive(currentServer.getIp());
                }
                // Fast mode switches to a random good server without asking; otherwise the alert
                // appears only when automatic switching is enabled and the screen is in front.
                if (fastConnection) {
                    stopVpn();
                    newConnecting(getRandomServer(), true, true);
                } else {
                    /**
                     * Ask the user if he wants another server
                     */
                    if (PropertiesService.getAutomaticSwitching(getApplicationContext()) && !inBackground) {
                        showAlert();
                    }
                }
            }
        }
    }

    public Server getCurrentServer() {
        return currentServer;
    }

    /**
     * Picks from the selected country when country priority is enabled, and from any country
     * otherwise.
     */
    private Server getRandomServer() {
        if (PropertiesService.getCountryPriority(getApplicationContext())) {
            return MainActivity.sFalconDB.getGoodRandomServer(PropertiesService.getSelectedCountry(getApplicationContext()));
        } else {
            return MainActivity.sFalconDB.getGoodRandomServer(null);
        }
    }

    /**
     * Static form of the same choice, for callers that have only a Context.
     */
    public static Server getFastServer(Context context) {
        if (PropertiesService.getCountryPriority(context)) {
            return MainActivity.sFalconDB.getGoodRandomServer(PropertiesService.getSelectedCountry(context));
        } else {
            return MainActivity.sFalconDB.getGoodRandomServer(null);
        }
    }

    /**
     * True when the active network is connected or connecting; false when there is no network or
     * no ConnectivityManager.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    @Override
    public void vpnListner(Integer id) {
         // Only id 2 from the dialog stops the VPN; other ids are ignored.
         if(id==2) {
             stopVpn();
         }
    }


    /**
     * Stores the bound service in the static mVPNService and clears it when the service
     * disconnects.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder cast to OpenVPNService.LocalBinder works only for a binding in the same
            // process.
            ServerActivity.mVPNService = ((OpenVPNService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            ServerActivity.mVPNService = null;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow opens MainActivity with CLEAR_TOP, cancels the timer and finishes this
        // screen.
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = new Intent(this, MainActivity.class);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // As on back: the wait no longer switches or asks once the screen is left.
            if (waitConnection != null) waitConnection.cancel(false);
            startActivity(upIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
