/*
 * Shows the bundled end-user license agreement, loaded from the app's assets into the WebView that
 * DocumentDialogFragment supplies, and titled with the license agreement string.
 */
package com.assaabloy.stg.cliqconnect.main.about;

import android.webkit.WebView;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.DocumentDialogFragment;

public class LicenseAgreementDialogFragment extends DocumentDialogFragment {

    public static final String TAG = "LicenseAgreementDialogFragment";

    @Override
    protected void addContent(WebView webView) {
        // Joins the asset URL prefix and the relative path. The file must exist under the legal
        // folder of the packaged assets.
        webView.loadUrl(ASSET_DIRECTORY + EULA_FILE);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.about_license_agreement_title);
    }

    private static final String EULA_FILE = "legal/CLIQ_Connect_EULA_Android_20160427.html";
    private static final String ASSET_DIRECTORY = "file:///android_asset/";
}
