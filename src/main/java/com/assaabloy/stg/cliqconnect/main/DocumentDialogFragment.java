/*
 * Base dialog that shows a document in a WebView inside an AlertDialog, with a title and a single
 * close button. A subclass supplies the document by filling the WebView and supplies the title
 * text. addContent runs before getTitleText while the dialog is being built.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.assaabloy.stg.cliqconnect.R;

public abstract class DocumentDialogFragment extends DialogFragment
{
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // Inflated without a parent because the AlertDialog hosts the view through setView.
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_document,
                null);

        WebView webViewDocument = dialogView.findViewById(R.id.webView_dialogDocument_content);

        addContent(webViewDocument);

        String titleText = getTitleText();

        AlertDialog alertDialog = new AlertDialog.Builder(requireActivity(),
                R.style.AppCompatAlertDialogStyle)
                .setView(dialogView)
                .setTitle(titleText)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(
                        R.string.action_close,
                        (dialog, which) -> dismiss())
                .create();

        return alertDialog;
    }

    protected abstract void addContent(WebView webView);

    protected abstract String getTitleText();
}
