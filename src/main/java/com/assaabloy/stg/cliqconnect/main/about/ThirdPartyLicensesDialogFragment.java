/*
 * Shows the dependency-license.html page from the thirdPartyLicenses asset folder in the WebView
 * that DocumentDialogFragment supplies, titled with the third-party licenses string.
 */
package com.assaabloy.stg.cliqconnect.main.about;

import android.webkit.WebView;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.DocumentDialogFragment;

public class ThirdPartyLicensesDialogFragment extends DocumentDialogFragment {

    public static final String TAG = "ThirdPartyLicensesDialog";

    @Override
    protected void addContent(WebView webView) {
        // Here the prefix already includes the subfolder, so the file name is relative to
        // thirdPartyLicenses rather than to the asset root.
        webView.loadUrl(ASSET_DIRECTORY + THIRD_PARTY_LICENSES_FILE);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.about_third_party_licenses);
    }

    private static final String THIRD_PARTY_LICENSES_FILE = "dependency-license.html";
    private static final String ASSET_DIRECTORY = "file:///android_asset/thirdPartyLicenses/";
}
