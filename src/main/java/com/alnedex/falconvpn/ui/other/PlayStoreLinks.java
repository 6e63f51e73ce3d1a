/*
 * Both public methods do the same thing: open the app's store page through the market: scheme,
 * falling back to the store's web address.
 */
package com.alnedex.falconvpn.ui.other;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's store page: the market: address, or the web page when no store app answers.
 */
public class PlayStoreLinks {

    public void rateApp(Context context, String packageName) {
        openStorePage(context, packageName);
    }

    public void checkForUpdates(Context context, String packageName) {
        openStorePage(context, packageName);
    }

    private void openStorePage(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // Only a missing handler for market: leads here; if nothing handles the web address
            // either, this second startActivity throws to the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
