/*
 * Shows the bundled license agreement HTML in a WebView inside a question dialog. Agreeing records
 * acceptance and dismisses the dialog. Declining finishes the host activity. The base dialog class
 * calls these overrides to get its title, content, button labels, layout and click handling.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.QuestionDialogFragment;
import com.assaabloy.stg.cliqconnect.main.home.db.Acceptor;
import com.assaabloy.stg.cliqconnect.main.home.db.LicenseAgreementAcceptorFactory;

public class LicenseAgreementQuestionDialogFragment extends QuestionDialogFragment {

    public static final String TAG = "LicenseAgreementQuestionDialogFragment";

    private static final String EULA_FILE = "legal/CLIQ_Connect_EULA_Android_20160427.html";
    private static final String ASSET_DIRECTORY = "file:///android_asset/";

    @Override
    protected String getTitleText() {
        return getString(R.string.about_license_agreement_title);
    }

    @Override
    protected void setUpContent(View contentView) {
        // The dialog_question_web layout must contain a WebView with id android.R.id.content; any
        // other view type there would fail this cast.
        WebView webView = (WebView) contentView.findViewById(android.R.id.content);
        webView.loadUrl(ASSET_DIRECTORY + EULA_FILE);
    }

    @Override
    protected String getConfirmButtonText() {
        return getString(R.string.generic_i_agree);
    }

    @Override
    protected String getCancelButtonText() {
        return getString(R.string.generic_i_do_not_agree);
    }

    @Override
    protected void onPositiveClick(Intent intent) {
        Acceptor licenseAgreementAcceptor = getNewLicenseAgreementAcceptor();
        // Acceptance is recorded before dismissing.
        licenseAgreementAcceptor.accept();
        dismiss();
    }

    /**
     * A fresh acceptor is created from the factory on every agree click.
     */
    Acceptor getNewLicenseAgreementAcceptor() {
        return new LicenseAgreementAcceptorFactory().get();
    }

    @Override
    protected void onNegativeClick(Intent intent) {
        // Declining closes the whole host activity, not just the dialog; requireActivity throws
        // IllegalStateException if the fragment is no longer attached.
        requireActivity().finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_question_web;
    }
}
