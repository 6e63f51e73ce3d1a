/*
 * Decides at start whether the cached server list must be refreshed, downloads it and loads it
 * into the database when needed, then opens the main screen. With a network present, a missing
 * file, fewer than ten stored servers or a list older than a day triggers a download; otherwise
 * the main activity starts at once. Without a network, the error view and retry button are shown.
 * Download progress, parse progress, failure and completion go as messages to one handler whose
 * arg1 selects the step. Completion chains a delayed message that starts the main activity with
 * the auto-connect flag and finishes this one.
 */
package com.alnedex.falconvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import is.arontibo.library.ElasticDownloadView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class SplashActivity extends AppCompatActivity {

    /**
     * Shared statically; a new instance is made in each onCreate, and the parser fills that one.
     */
    static public FalconDB sFalconDB;
    /**
     * Named after MainActivity's class and used as the name of the private preferences file that
     * stores the last download time.
     */
    static public String TAG = MainActivity.class.getCanonicalName();
    SharedPreferences settings;
    private String filepath;
    /**
     * Created in onCreate on the main thread, so messages sent from download callbacks are handled
     * on that thread's looper, where the views may be touched.
     */
    private Handler falconHandler;
    private Button retry;
    private TextView loadingText;
    private TextView loadingTitle;
    /**
     * Read from the auto_connect setting and passed on to the main activity as the autosave_start
     * extra.
     */
    private Boolean autoConnect = false;
    private RelativeLayout loadingFileLayout;
    private LinearLayout networkErrorLayout;
    private final String VPN_file = "falcon_servers.csv";
    private int downloadProgress = 0;
    SharedPreferences prefs;

    @BindView(R.id.loading_progress)
    ElasticDownloadView mElasticDownloadView;


    /**
     * Step codes carried in arg1, while arg2 holds a progress percent or a string resource id for
     * the error text. Code 4, handled in handleMessages, opens the main screen.
     */
    private final int DOWNLOAD_FAILED = 0;
    private final int DOWNLOAD_PROCESS = 1;
    private final int DOWNLOAD_COMPLETE = 2;
    private final int PARSE_FILE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Setting ToolBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        sFalconDB = new FalconDB(this);

        falconHandler = new Handler(message -> {
            handleMessages(message);
            return true;
        });

        networkErrorLayout = findViewById(R.id.network_error);
        loadingFileLayout = findViewById(R.id.loading_file);
        loadingText = findViewById(R.id.loading_status);
        loadingTitle = findViewById(R.id.loading_text);
        retry = findViewById(R.id.retry_button);

        retry.setOnClickListener(
                (View v) -> {
                    Intent intent = getIntent();
                    // makeRestartActivityTask clears the task and starts this activity anew, which
                    // reruns the network check and the download decision.
                    startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
                    retry.setVisibility(View.GONE);
                }
        );

        prefs = getSharedPreferences(TAG, MODE_PRIVATE);

        // Binding runs after setContentView so the progress view is found in the inflated layout.
        // It must also come before downloadFile, which uses that view.
        ButterKnife.bind(this);

        // This is the same path the download writes to and the file check reads.
        filepath = getCacheDir().getPath() + "/" + VPN_file;

        if (isNetworkAvailable()) {
            networkErrorLayout.setVisibility(View.GONE);


            autoConnect = settings.getBoolean("auto_connect", false);
            if (downloadRequired()) {
                // Download and renew the servers list
                loadingFileLayout.setVisibility(View.VISIBLE);
                downloadFile();
            } else {
                // No need to download
                if (autoConnect) {
                    connectAutoServer();
                }
                loadingFileLayout.setVisibility(View.GONE);
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                mainIntent.putExtra("autosave_start", autoConnect);
                startActivity(mainIntent);
                finish();

            }
        } else {
            networkErrorLayout.setVisibility(View.VISIBLE);
            retry.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 70) {
            Intent intent = getIntent();
            startActivity(Intent.makeRestartActivityTask(intent.getComponent()));

        }

    }


    /*       ***** Internet methods *****           */

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // A connection that is still being set up also counts as available.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                // Network is present and connected
                isAvailable = true;
            }
        }
        return isAvailable;
    }


    /*          *****  DB methods  *****          */

    private boolean downloadRequired() {
        boolean isRequired = true;
        String folder = getCacheDir().getPath();
        String csvFilename = folder + "/" + VPN_file;
        File file = new File(csvFilename);
        // With no cached file a download is always required. If no saved time exists it defaults
        // to now, so a file with no recorded download is kept unless fewer than ten servers are
        // stored.
        if (file.exists()) {
            // Get current time
            long now = System.currentTimeMillis();

            // Read the previuos saved time
            long savedTime = prefs.getLong("savedTime", now);

            // Get populated servers vpn list from DB
            long totalServers = sFalconDB.getCount();

            //Check available servers and delay
            if (totalServers < 10) {
                // Refresh anyway
                isRequired = true;
            } else if (now < savedTime + (1000 * 60 * 60 * 24)) {
                // The window is 86,400,000 ms, one day: a list saved at time T is kept at T plus
                // 23 hours and downloaded again at T plus 25 hours.
                isRequired = false;
                // Not time to download a new file
            }

        }
        return isRequired;
    }

    /*           *****  Downloading file  *****           */

    private void downloadFile() {


        loadingTitle.setText(R.string.geting_active_servers);
        mElasticDownloadView.startIntro();
        mElasticDownloadView.setProgress(0);

        // A new client is built for each download, with 60-second connect, read and write
        // timeouts.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .build();

        // The URL comes from the servers_url setting, or from the built-in string when that
        // setting is unset. The file lands in the cache directory under VPN_file, the path that
        // downloadRequired checks.
        AndroidNetworking.download(settings.getString("servers_url", getString(R.string.url_servers_list)), getCacheDir().getPath(),
                VPN_file)
                .setTag("downloadServers")
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(client)
                .build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                    // Send data to show progress
                    if (totalBytes <= 0) {
                        totalBytes = 1000000;   // fallback when the total size is not known yet
                    }
                    // Multiplying before dividing keeps the percent exact in long arithmetic:
                    // 250,000 of 1,000,000 bytes gives 25.
                    downloadProgress = (int) (bytesDownloaded * 100 / totalBytes);
                    Message message = new Message();
                    message.arg1 = DOWNLOAD_PROCESS;
                    message.arg2 = downloadProgress;
                    falconHandler.sendMessage(message);
                }).startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                SharedPreferences.Editor editor = prefs.edit();
                // The stored time starts the one-day window that downloadRequired checks.
                editor.putLong("savedTime", System.currentTimeMillis());
                editor.apply();
                // Parsing runs inside this callback, before the success text and full progress are
                // set.
                parseServerFile();  //Parse file here
                loadingText.setText(R.string.active_server_downlaod);
                mElasticDownloadView.setProgress(100);
                mElasticDownloadView.success();
            }

            @Override
            public void onError(ANError error) {
                // handle error
                deleteTempFile(filepath);
                // The partial file is removed so the next start finds no cache and downloads
                // again, and the handler shows the network error text.
                Message message = new Message();
                message.arg1 = DOWNLOAD_FAILED;
                message.arg2 = R.string.i_network_error;
                falconHandler.sendMessage(message);
            }
        });

    }

    private void deleteTempFile(String fname) {
        File to_remove = new File(fname);
        if (to_remove.exists()) {
            to_remove.delete();
        }
    }

    /*              *****   CSV file Parser   *****             */

    private void parseServerFile() {

        BufferedReader br = null;
        int counter = 0;
        loadingTitle.setText(R.string.verifying_servers);
        loadingText.setText(R.string.analysing_servers);
        mElasticDownloadView.startIntro();
        mElasticDownloadView.setProgress(0);
        try {
            // If the file cannot be opened, the failure message is sent and br stays null, so no
            // parsing is tried.
            br = new BufferedReader(new FileReader(getCacheDir().getPath().concat("/")
                    .concat(VPN_file)));
        } catch (IOException e1) {
            e1.printStackTrace();
            Message message = new Message();
            message.arg1 = DOWNLOAD_FAILED;
            message.arg2 = R.string.parsing_error;
            falconHandler.sendMessage(message);
        }
        if (br != null) {
            String line;
            // The try-with-resources closes the reader through this alias, both on success and on
            // error.
            try (BufferedReader in = br) {
                Message message;
                // The table is emptied first, so the file replaces the previous server list rather
                // than adding to it.
                sFalconDB.clearTable();
                while ((line = br.readLine()) != null) {
                    // Skip the two header lines, write the rest to the data base
                    if (counter >= 2) {

                        sFalconDB.putLine(line, 0);
                    }

                    counter++;
                    // Send data to show progress

                    message = new Message();
                    message.arg1 = PARSE_FILE;
                    // The counter counts every line, headers included, and progress is capped at
                    // 100: a 350-line file shows 1 through 100 and then stays at 100.
                    message.arg2 = counter > 100 ? 100 : counter;
                    falconHandler.sendMessage(message);
                }
                message = new Message();
                message.arg1 = DOWNLOAD_COMPLETE;
                // Completion is posted 200 ms after the last line, behind every queued progress
                // message.
                falconHandler.sendMessageDelayed(message, 200);
            } catch (Exception e1) {
                e1.printStackTrace();
                Message message = new Message();
                message.arg1 = DOWNLOAD_FAILED;
                message.arg2 = R.string.parsing_error;
                falconHandler.sendMessage(message);
            }

        }
    }


    /*          *****  Handler Messages  *****         */
    private void handleMessages(Message message) {
        switch (message.arg1) {
            case DOWNLOAD_PROCESS:
                loadingText.setText(R.string.st_downloading_file);
                mElasticDownloadView.setProgress(message.arg2);
                break;
            case DOWNLOAD_FAILED:
                // Deleting the cached file makes the next start download again rather than reuse
                // it.
                deleteTempFile(filepath);
                // Here arg2 is a string resource id, either the network error text or the parsing
                // error text.
                loadingText.setText(message.arg2);
                mElasticDownloadView.setProgress(60);
                mElasticDownloadView.fail();
                retry.setVisibility(View.VISIBLE);
                break;
            case PARSE_FILE:
                // Progress for DB upload

                loadingText.setText(R.string.parsing_file);
                mElasticDownloadView.setProgress(message.arg2);
                break;
            case DOWNLOAD_COMPLETE:
                loadingText.setText(R.string.st_downloading_complete);
                loadingTitle.setText(R.string.st_downloading_complete);
                mElasticDownloadView.setProgress(100);
                mElasticDownloadView.success();
                Message msgGoMenu = new Message();
                msgGoMenu.arg1 = 4;
                // Opening the main screen is delayed 500 ms, which leaves the success state on
                // screen for that time.
                falconHandler.sendMessageDelayed(msgGoMenu, 500);

                break;

            // Final step: opens the main activity with the auto-connect flag, then finishes the
            // splash so Back does not return to it.
            case 4:
                if (autoConnect) {
                    connectAutoServer();
                }
                loadingFileLayout.setVisibility(View.GONE);
                networkErrorLayout.setVisibility(View.GONE);
                Toast.makeText(SplashActivity.this, " Downloading completed...", Toast.LENGTH_SHORT).show();
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                mainIntent.putExtra("autosave_start", autoConnect);
                startActivity(mainIntent);
                finish();

                break;
        }
    }

    /**
     * Only sets autoConnect to true, and the flag takes effect when it is passed to the main
     * activity.
     */
    public void connectAutoServer() {
        autoConnect = true;
    }
}
