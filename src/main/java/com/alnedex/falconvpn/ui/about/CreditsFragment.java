/*
 * Shows one web page, chosen by the "page" argument, in a WebView with JavaScript and zoom
 * controls turned off. A progress bar and a percentage label track loading and are hidden when it
 * completes.
 */
package com.alnedex.falconvpn.ui.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnedex.falconvpn.R;

public class CreditsFragment extends Fragment {

    /**
     * The choice is stored in the arguments Bundle, so it survives the system recreating the
     * fragment.
     */
    public static CreditsFragment newInstance(String page) {
        Bundle args = new Bundle();
        args.putString("page", page);
        CreditsFragment fragment = new CreditsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credits, container, false);

        Bundle bundle = getArguments();

        String pageUrl;

        // The "page" argument must be present, because its value is dereferenced directly. Only
        // "credits" picks the bundled asset; every other value picks the remote privacy page.
        pageUrl = bundle.getString("page").equals("credits") ? "file:///android_asset/credits.html" : "http://vpn-app.example/privacy.html";

        ProgressBar progressBar = view.findViewById(R.id.loading_url);
        TextView loadingUrl = view.findViewById(R.id.loading_url_text);
        WebView webView = view.findViewById(R.id.my_webview);
        webView.getSettings().setJavaScriptEnabled(false);
        // Hide the zoom controls
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // The progress meter will automatically disappear when we reach 100%
                super.onProgressChanged(view, progress);
                // Set the progress int the progress bar
                progressBar.setProgress(progress);
                // The label is the loading string followed by the number, so progress 42 gives
                // that string plus "42 %".
                String loading_percentage = getString(R.string.loading_waiting) + progress + " %";
                loadingUrl.setText(loading_percentage);
                // Hide progressBar once the webView has finished loading.
                if (progress == 100) {
                    // progress bar not needed
                    progressBar.setVisibility(View.GONE);
                    // Both views are only ever hidden here, never shown again, so later navigation
                    // inside the WebView shows no progress.
                    loadingUrl.setVisibility(View.GONE);
                }
            }
        });

        webView.loadUrl(pageUrl);

        return view;
    }
}
