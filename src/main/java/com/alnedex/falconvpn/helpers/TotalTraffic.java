package com.alnedex.falconvpn.helpers;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/**
 * The VPN session's traffic, from the byte counts that the engine reports: sent to the server
 * screen as the "traffic_action" broadcast, and the downloaded bytes kept for the total that
 * PropertiesService stores.
 */
public class TotalTraffic {

    public static final String TRAFFIC_ACTION = "traffic_action";
    /** Downloaded bytes not yet added to the stored total. */
    private static long downloaded;

    /**
     * in and out are the bytes of the session, diffIn and diffOut those of the last second.
     */
    public static synchronized void updateTraffic(Context context, long in, long out, long diffIn, long diffOut) {
        downloaded += diffIn;
        Intent traffic = new Intent(TRAFFIC_ACTION);
        traffic.putExtra("download_session", readable(in));
        traffic.putExtra("upload_session", readable(out));
        traffic.putExtra("speed_download", readable(diffIn) + "/s");
        traffic.putExtra("speed_upload", readable(diffOut) + "/s");
        context.sendBroadcast(traffic);
    }

    public static synchronized void saveTotal(Context context) {
        PropertiesService.setDownloaded(PropertiesService.getDownloaded(context) + downloaded, context);
        downloaded = 0;
    }

    private static String readable(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }
}
