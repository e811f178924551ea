/*
 * Builds the About list. A header shows the app version, and entries follow for the license
 * agreement, the privacy policy and third-party licenses. Picking either of the first two entries
 * shows its dialog fragment. Picking the last one opens the Google Play services licenses screen.
 */
package com.assaabloy.stg.cliqconnect.main.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class AboutFragment extends Fragment {

    public static final String TAG = "AboutFragment";

    private final Logger logger = new Logger(this, TAG);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView(inflater=[" + inflater + "], container=[" + container + "], savedInstanceState=[" + savedInstanceState + "])");

        View view = inflater.inflate(R.layout.fragment_about, container, false);

        ListView listView = view.findViewById(R.id.fragment_about_listview);
        String[] menuEntries = {
                getString(R.string.about_license_agreement_title),
                getString(R.string.about_privacy_policy),
                getString(R.string.about_third_party_licenses)};

        // Indexed by list position minus one, because the header view added below takes position
        // 0.
        final DialogFragment[] menuDialogs = {
                new LicenseAgreementDialogFragment(),
                new PrivacyPolicyDialogFragment()};

        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1,
                new ArrayList<>(Arrays.asList(menuEntries))));
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // Position 0 is the header, which is not a menu entry.
            if (position == 0) {
                return;
            }
            // With three entries, positions 1 and 2 map to menuDialogs[0] and menuDialogs[1].
            // Position 3 equals menuEntries.length and falls through to the licenses screen.
            if (position < menuEntries.length) {
                DialogFragment dialog = menuDialogs[position - 1];
                showDialog(dialog);
            }
            else {
                // Set the title of the OssLicensesMenuActivity.
                OssLicensesMenuActivity.setActivityTitle(getString(R.string.about_third_party_licenses));
                startActivity(new Intent(requireActivity(), OssLicensesMenuActivity.class));
            }
        });

        View listViewHeader = inflater.inflate(R.layout.fragment_about_header, listView, false);
        // The header is added after the click listener is set, but it still moves every entry's
        // position up by one, and the listener above relies on that.
        listView.addHeaderView(listViewHeader);
        TextView versionName = listViewHeader.findViewById(R.id.fragment_about_appversion_label);
        versionName.setText(getString(R.string.app_version,
                getCalculatedVersionName("3.0.2", "release", 230300019)));

        return view;
    }

    void showDialog(DialogFragment dialog) {
        dialog.show(requireFragmentManager(), dialog.getTag());
    }

    /**
     * Gives "3.0.2-SNAPSHOT (230300019)" for build type "debug" and "3.0.2 (230300019)" for any
     * other type, including the "release" passed above. Locale.ROOT keeps the code in ASCII digits
     * whatever the device locale.
     */
    static String getCalculatedVersionName(final String versionName, final String buildType, final int versionCode) {
        if ("debug".equals(buildType)) {
            return String.format(Locale.ROOT, "%s%s (%d)", versionName, SNAPSHOT, versionCode);
        }
        else {
            return String.format(Locale.ROOT, "%s (%d)", versionName, versionCode);
        }
    }

    private static final String SNAPSHOT = "-SNAPSHOT";
}
