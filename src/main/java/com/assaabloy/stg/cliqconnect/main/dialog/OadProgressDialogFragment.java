/*
 * Shows a progress dialog with a message and a bar filled to the fraction given in its arguments.
 * inflateAndInitializeViews captures the views and the bar's maximum, which refreshViews needs
 * before it converts ARG_FRACTION.
 */
package com.assaabloy.stg.cliqconnect.main.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.assaabloy.stg.cliqconnect.R;

public class OadProgressDialogFragment extends BaseDialogFragment {

    public static final String TAG = "OadProgressDialogFragment";
    public static final String ARG_TEXT = TAG + ".ARG_TEXT";
    public static final String ARG_FRACTION = TAG + ".ARG_FRACTION";

    private TextView textView;
    private ProgressBar progressBar;
    private int maxProgress;

    @Override
    protected View inflateAndInitializeViews() {
        View rootView = View.inflate(getActivity(), R.layout.dialog_progress, null);
        textView = rootView.findViewById(R.id.dialog_progress_text);
        progressBar = rootView.findViewById(R.id.dialog_progress_bar);
        maxProgress = progressBar.getMax();
        return rootView;
    }

    @Override
    public void refreshViews() {
        Bundle args = requireArguments();

        textView.setText(args.getString(ARG_TEXT));
        // A missing ARG_FRACTION reads as 0.0, which leaves the bar empty.
        progressBar.setProgress(fractionToProgress(args.getDouble(ARG_FRACTION)));
    }

    private int fractionToProgress(double fraction) {
        // Truncates toward zero: with a maximum of 100, a fraction of 0.456 gives 45.
        return (int) (fraction * maxProgress);
    }
}
