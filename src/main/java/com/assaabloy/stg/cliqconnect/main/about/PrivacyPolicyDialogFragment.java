/*
 * Shows the bundled privacy policy, loaded from the app's assets into the WebView that
 * DocumentDialogFragment supplies, and titled with the privacy policy string.
 */
package com.assaabloy.stg.cliqconnect.main.about;

import android.webkit.WebView;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.DocumentDialogFragment;

public class PrivacyPolicyDialogFragment extends DocumentDialogFragment {

    public static final String TAG = "PrivacyPolicyDialog";

    @Override
    protected void addContent(WebView webView) {
        // Joins the asset URL prefix and the relative path. The file must exist under the legal
        // folder of the packaged assets.
        webView.loadUrl(ASSET_DIRECTORY + PRIVACY_POLICY_FILE);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.about_privacy_policy);
    }

    private static final String PRIVACY_POLICY_FILE = "legal/CLIQ_Connect_Privacy_Policy_20160414.html";
    private static final String ASSET_DIRECTORY = "file:///android_asset/";
}
