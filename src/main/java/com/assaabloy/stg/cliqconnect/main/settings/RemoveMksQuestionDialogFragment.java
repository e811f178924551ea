/*
 * Asks for confirmation before an MKS URL entry is removed. The MKS ID comes from the arguments
 * and is shown inside the warning text. On confirm it is put back into the result intent, and
 * SettingsFragment then removes that entry.
 */
package com.assaabloy.stg.cliqconnect.main.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.MksIdFormatter;
import com.assaabloy.stg.cliqconnect.main.QuestionDialogFragment;

public class RemoveMksQuestionDialogFragment extends QuestionDialogFragment
{
    static final String TAG = "RemoveMksQuestionDialog";

    /**
     * Resolves to "RemoveMksQuestionDialog.ARG_MKS_ID" and serves as both the argument key and the
     * result extra key.
     */
    static final String ARG_MKS_ID = String.format("%s.ARG_MKS_ID", TAG);

    @Override
    protected void setUpContent(View view)
    {
        final TextView text = view.findViewById(android.R.id.text1);
        text.setText(getString(R.string.settings_mks_urls_remove_warning, MksIdFormatter.parseToString(getMksId())));
    }

    @Override
    protected void onPositiveClick(Intent intent)
    {
        intent.putExtra(ARG_MKS_ID, getMksId());
        super.onPositiveClick(intent);
    }

    @Override
    protected String getConfirmButtonText()
    {
        return getString(R.string.action_delete);
    }

    /**
     * Reads the ID from the arguments on every call; requireArguments throws IllegalStateException
     * when no arguments were set.
     */
    private MksId getMksId()
    {
        final Bundle args = requireArguments();
        return (MksId)args.getSerializable(ARG_MKS_ID);
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.dialog_question_text;
    }
}
