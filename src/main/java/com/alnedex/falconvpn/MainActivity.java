/*
 * Hosts the main screen: a navigation drawer that swaps fragments into one container, plus a
 * loading overlay that refreshes the cached server list. On each resume it checks connectivity,
 * and when the cached CSV is missing or more than a day old it downloads it and then reads it line
 * by line into the shared database. The download and parse code does not touch views directly; it
 * posts Messages whose arg1 picks a stage and whose arg2 carries a percentage or a string
 * resource, and handleMessages applies them to the overlay. A launch extra can skip this screen
 * and open ServerActivity with a random server.
 */
package com.alnedex.falconvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.alnedex.falconvpn.helpers.TotalTraffic;
import com.alnedex.falconvpn.ui.about.AboutFragment;
import com.alnedex.falconvpn.ui.favourites.FavouritesFragment;
import com.alnedex.falconvpn.ui.mapview.MapViewFragment;
import com.alnedex.falconvpn.ui.other.PlayStoreLinks;
import com.alnedex.falconvpn.vpnmodel.Server;

import is.arontibo.library.ElasticDownloadView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class MainActivity extends AppCompatActivity {
    public static String TAG = MainActivity.class.getCanonicalName();
    /**
     * Static so other screens can reach the same database; it is replaced on every onCreate.
     */
    public static FalconDB sFalconDB;
    /**
     * prefs is private to this activity and holds only the savedTime stamp of the last download;
     * settings is the app-wide preference store, read for an optional servers_url override.
     */
    SharedPreferences prefs,settings ;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    /**
     * Last percentage computed by the progress listener, also sent as arg2 of each
     * DOWNLOAD_PROCESS message.
     */
    private int downloadProgress = 0;
    /**
     * Values of Message.arg1 understood by handleMessages; code 4, used as a literal, is the final
     * step that hides the overlay.
     */
    private final int DOWNLOAD_FAILED = 0, DOWNLOAD_PROCESS = 1, DOWNLOAD_COMPLETE = 2, PARSE_FILE = 3;
    private Toolbar toolbar;
    private TextView loadingText;
    private LinearLayout networkErrorLayout;
    private RelativeLayout loadingFileLayout;
    private Handler falconHandler;
    private FloatingActionButton fab;
    @BindView(R.id.loading_progress)
    ElasticDownloadView mElasticDownloadView;
    /**
     * Created once and reused whenever the drawer's default item is chosen, so going back to the
     * root screen shows this same fragment instance.
     */
    RootFragment rootFragment=RootFragment.newInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        // The completion callback is empty; nothing here waits for ad initialisation.
        MobileAds.initialize(this, initializationStatus -> {

        });
        sFalconDB = new FalconDB(this);
        fab = findViewById(R.id.fab);
        // Restarts the activity by finishing it and starting the same Intent, so onCreate and
        // onResume run the network check and download again.
        fab.setOnClickListener(v -> {
            Snackbar.make(v, "Please check your internet connection.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            finish();
            startActivity(getIntent());
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The toggle also needs the toolbar's menu clicks, which onOptionsItemSelected forwards to
        // it first.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.Open, R.string.Close);
        drawer.addDrawerListener(mActionBarDrawerToggle);
        mActionBarDrawerToggle.syncState();
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        networkErrorLayout = findViewById(R.id.network_error);
        loadingFileLayout = findViewById(R.id.loading_file);
        loadingText = findViewById(R.id.loading_status);
        TextView version=findViewById(R.id.drawer_version);
        version.setText(getVersionCode());
        prefs = getSharedPreferences(TAG, 0);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Binding must happen before any download message reaches handleMessages, which uses
        // mElasticDownloadView.
        ButterKnife.bind(this);
        Intent i = getIntent();
        // With the autosave_start extra, a random server from the database opens in ServerActivity
        // with fast and auto connection flags and this activity finishes; if the database returns
        // null, startup goes on as usual.
        if(i!=null && i.getBooleanExtra("autosave_start",false)){
            Server server=sFalconDB.getGoodRandomServer(null);
            if(server!=null){
                Intent intent=new Intent(this,ServerActivity.class);
                intent.putExtra(Server.class.getCanonicalName(), server);
                intent.putExtra("fastConnection",true);
                intent.putExtra("autoConnection",true);
                startActivity(intent);
                finish();
            }
        }
        /*
        Initializing handler that processes the download and parse progress messages
         */
        falconHandler = new Handler(msg -> {
            handleMessages(msg);
            return true;
        });

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.nav_fragment, rootFragment);
        fragmentTransaction.commit();
        // Each selection builds a fresh transaction; rate, share and settings add nothing to it,
        // so committing it leaves the current fragment and title in place.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            int id = menuItem.getItemId();

            AboutFragment aboutFrag = new AboutFragment();
            FavouritesFragment favFrag = new FavouritesFragment();
            FragmentManager fm1 = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction1 = fm1.beginTransaction();
            PlayStoreLinks playStoreLinks=new PlayStoreLinks();
            switch (id) {
                case R.id.nav_about:
                    fragmentTransaction1.replace(R.id.nav_fragment, aboutFrag);
                    toolbar.setTitle(R.string.menu_about);
                    break;
                case R.id.nav_fav:
                    fragmentTransaction1.replace(R.id.nav_fragment, favFrag);
                    toolbar.setTitle(R.string.menu_fav);
                    break;
                case R.id.nav_map:
                    fragmentTransaction1.replace(R.id.nav_fragment, new MapViewFragment());
                    toolbar.setTitle(R.string.menu_map);
                    break;
                case R.id.nav_rate:
                    playStoreLinks.rateApp(this,"com.alnedex.falconvpn");
                    break;
                case R.id.nav_share:
                    shareThisApp();
                    break;
                case R.id.nav_sett:
                    startActivity(new Intent(this,SettingsActivity.class));
                    break;
                default:
                    fragmentTransaction1.replace(R.id.nav_fragment, rootFragment);
                    toolbar.setTitle(R.string.app_name);
                    break;
            }

            fragmentTransaction1.commit();
            drawer.closeDrawers();
            return true;
        });
        // Marks the root item as selected at start, matching the RootFragment committed above.
        navigationView.setCheckedItem(R.id.nav_root);

    }

    /**
     * Any failure while building or launching the chooser is only printed; the user sees nothing.
     */
    private void shareThisApp() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "FalconVPN");
            String shareMessage = "\nLet me recommend you this best Free VPN application.\nHelps you in keeping your identity safe, allow you to browse the internet annonymously to visit all blocked webistes with help of proxies.\n\n";
            shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + "com.alnedex.falconvpn" + "\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(shareIntent, "Share App via"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a network the error layout and a dialog are shown, and OK dismisses the dialog
        // and calls onBackPressed.
        if (!isNetworkAvailable()) {
            networkErrorLayout.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.network_error))
                    .setMessage(getString(R.string.network_error_message))
                    .setNegativeButton(getString(R.string.ok), (dialog, id) -> {
                        dialog.cancel();
                        onBackPressed();
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            networkErrorLayout.setVisibility(View.GONE);
            fab.hide();
            // A non-null static connectedServer means a connection is already active, so the
            // server screen is brought up on top.
            if (ServerActivity.connectedServer != null) {
                startActivity(new Intent(this, ServerActivity.class));
            }
            // Checked on every resume, so coming back after the one-day window starts a new
            // download.
            if (downloadRequired()) {
                loadingFileLayout.setVisibility(View.VISIBLE);
                downloadFile();
            } else {
                loadingFileLayout.setVisibility(View.GONE);
            }
        }

        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the traffic totals whenever the activity leaves the foreground.
        TotalTraffic.saveTotal(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Clears the mapsforge graphic factory's resource cache before the activity is destroyed.
        AndroidGraphicFactory.clearResourceMemoryCache();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mActionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the internet connectivity of the Device
     *
     * @return true or false
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // isConnectedOrConnecting also counts a network that is still coming up as available.
            isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }
        return isAvailable;
    }

    /**
     * Checks if the file needs to download again
     *
     * @return true or false
     */
    private boolean downloadRequired() {
        String fileName = getCacheDir().getPath() + "/falcon_servers.csv";
        File file = new File(fileName);
        boolean result = true;
        // A file stays fresh for 86,400,000 ms, one day: saved at time T, a resume at T plus 23
        // hours skips the download and one at T plus 25 hours starts it. If the file exists but no
        // savedTime was stored, the default is the current time, so no download happens.
        if (file.exists()) {
            long currentTime = System.currentTimeMillis();
            long savedTime = prefs.getLong("savedTime", currentTime);
            if (System.currentTimeMillis() < (savedTime + 86400000)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * arg2 is a string resource for DOWNLOAD_FAILED and a percentage for the two progress stages;
     * DOWNLOAD_COMPLETE and code 4 ignore it.
     */
    private void handleMessages(Message message) {
        switch (message.arg1) {
            case DOWNLOAD_FAILED:
                loadingText.setText(message.arg2);
                // Failure is shown at 60 percent whatever progress had been reached.
                mElasticDownloadView.setProgress(60);
                mElasticDownloadView.fail();
                break;
            case DOWNLOAD_PROCESS:
                loadingText.setText(R.string.st_downloading_file);
                mElasticDownloadView.setProgress(message.arg2);
                break;
            case DOWNLOAD_COMPLETE:
                loadingText.setText(R.string.st_downloading_complete);
                mElasticDownloadView.setProgress(100);
                mElasticDownloadView.success();
                // Hiding the overlay is delayed 500 ms through code 4, so the success state stays
                // visible first.
                Message message1 = new Message();
                message1.arg1 = 4;
                falconHandler.sendMessageDelayed(message1, 500);
                break;
            case PARSE_FILE:
                loadingText.setText(R.string.parsing_file);
                mElasticDownloadView.setProgress(message.arg2);
                break;
            case 4:
                loadingFileLayout.setVisibility(View.GONE);
                networkErrorLayout.setVisibility(View.GONE);
                Toast.makeText(this, " Downloading completed...",Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void downloadFile() {
        mElasticDownloadView.startIntro();
        mElasticDownloadView.setProgress(0);
        // Timeouts of 60 seconds each for connect, read and write apply to this request only.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        // The URL comes from the servers_url setting, falling back to the built-in resource, and
        // the file always lands at cacheDir/falcon_servers.csv, the same path downloadRequired and
        // parseServerFile use.
        AndroidNetworking.download(settings.getString("servers_url", getString(R.string.url_servers_list)), getCacheDir().getPath(), "falcon_servers.csv")
                .setTag("downloadServers")
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                    long tempTotal = totalBytes;
                    // When no length is known, totalBytes is zero or negative and a size of
                    // 1,000,000 bytes is assumed; for example 250,000 bytes received then reports
                    // 25.
                    if (totalBytes <= 0) {
                        tempTotal = 1000 * 1000;
                    }
                    downloadProgress = (int) ((bytesDownloaded * 100) / (tempTotal));
                    Message message = new Message();
                    message.arg1 = DOWNLOAD_PROCESS;
                    message.arg2 = downloadProgress;
                    falconHandler.sendMessage(message);
                }).startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                // The timestamp is saved before parsing, so even a failed parse counts as a fresh
                // download for the next day.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("savedTime", System.currentTimeMillis());
                editor.apply();
                // Parsing runs directly in this completion callback; its progress reaches the
                // views only through falconHandler.
                parseServerFile();
            }

            @Override
            public void onError(ANError anError) {
                Message message = new Message();
                message.arg1 = DOWNLOAD_FAILED;
                message.arg2 = R.string.i_network_error;
                falconHandler.sendMessage(message);
            }
        });
    }

    private void parseServerFile() {
        BufferedReader reader = null;
        try {
            String file = getCacheDir().getPath().concat("/").concat("falcon_servers.csv");
            reader = new BufferedReader(new FileReader(file));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Message message = new Message();
            message.arg1 = DOWNLOAD_FAILED;
            message.arg2 = R.string.parsing_error;
            falconHandler.sendMessage(message);
        }
        // A failed open has already posted DOWNLOAD_FAILED, so reader stays null and parsing is
        // skipped.
        if (reader != null) {
            try (BufferedReader in = reader) {

                String line;
                int i = 0;
                // The table is emptied before the first insert, so an error partway through leaves
                // only the rows read so far.
                sFalconDB.clearTable();
                while ((line = reader.readLine()) != null) {
                    // The first two lines are skipped; every later line goes to putLine with 0 as
                    // its second argument.
                    if (i >= 2) {
                        sFalconDB.putLine(line, 0);
                    }
                    i++;
                    Message message = new Message();
                    message.arg1 = PARSE_FILE;
                    message.arg2 = (i <= 100) ? i : 100;
                    falconHandler.sendMessage(message);
                }
                Message message = new Message();
                message.arg1 = DOWNLOAD_COMPLETE;
                // Completion is posted 200 ms later, after the parse progress messages already
                // queued.
                falconHandler.sendMessageDelayed(message, 200);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = new Message();
                message.arg1 = DOWNLOAD_FAILED;
                message.arg2 = R.string.parsing_error;
                falconHandler.sendMessage(message);
            }
        }
    }
    /**
     * Returns the version name prefixed with "Version: ", not the version code, or "---" if the
     * package lookup fails.
     */
    private String getVersionCode(){
        String version="Version: ";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version+= pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version="---";
        }
        return version;
    }
}
