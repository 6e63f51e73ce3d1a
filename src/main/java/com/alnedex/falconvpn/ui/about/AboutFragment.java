/*
 * Builds the about screen. It shows the installed version name and wires three buttons: one asks
 * PlayStoreLinks to check for updates, and two replace the activity's nav_fragment container with
 * a CreditsFragment showing either the credits or the privacy page. Both replacements go on the
 * back stack, so Back returns here.
 */
package com.alnedex.falconvpn.ui.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnedex.falconvpn.R;
import com.alnedex.falconvpn.ui.other.PlayStoreLinks;

import java.util.Objects;

public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_about, container, false);

        ProgressBar progress_bar = root.findViewById(R.id.progress_check_update);
        Button checkUpdates = root.findViewById(R.id.a_checkUpdate);
        Button creditsPage = root.findViewById(R.id.a_credits);
        Button privacyPolicy = root.findViewById(R.id.a_privacy);
        TextView versionCode = root.findViewById(R.id.app_version);

        // The update-check spinner starts hidden, and nothing in this fragment shows it again.
        progress_bar.setVisibility(View.GONE);

        versionCode.setText(getVersionCode());

        checkUpdates.setOnClickListener(view -> checkUpdates());

        creditsPage.setOnClickListener(view -> openCredits());

        privacyPolicy.setOnClickListener(view -> openPrivacyPolicy());

        return root;
    }

    private void checkUpdates() {
        // requireNonNull throws if the fragment is detached when the click arrives. The package
        // name is passed as a literal, not read from the context.
        new PlayStoreLinks().checkForUpdates(Objects.requireNonNull(getContext()), "com.alnedex.falconvpn");
    }

    private void openCredits() {
        FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();

        // The key chooses the page CreditsFragment loads: only "credits" gives the local asset,
        // and any other value gives the privacy page.
        Fragment creditsFragment = CreditsFragment.newInstance("credits");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.nav_fragment, creditsFragment);
        // Adding the transaction to the back stack with no name lets Back undo the replace and
        // restore this fragment.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    private void openPrivacyPolicy() {

        FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();

        Fragment privacyFragment = CreditsFragment.newInstance("privacy");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.nav_fragment, privacyFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    private String getVersionCode() {
        String versionCode;
        try {
            // versionName comes from this package's own PackageInfo. Flags 0 asks for no optional
            // fields.
            versionCode = "Version: " + Objects.requireNonNull(getActivity()).getPackageManager().getPackageInfo(Objects.requireNonNull(getContext()).getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the label falls back to three dashes with no "Version:"
            // prefix.
            versionCode = "---";
        }

        return versionCode;
    }
}
