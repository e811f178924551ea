/*
 * Confirmation dialog shown before biometrics is unchecked while data is stored. It only sets the
 * warning text; SettingsFragment handles a RESULT_OK under REQUEST_CODE_USE_BIOMETRICS by clearing
 * all biometric data.
 */
package com.assaabloy.stg.cliqconnect.main.settings;

import android.view.View;
import android.widget.TextView;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.QuestionDialogFragment;

public class UseBiometricsQuestionDialogFragment extends QuestionDialogFragment
{
    static final String TAG = "UseBiometricsQuestionDi";

    @Override
    protected int getLayoutResId()
    {
        return R.layout.dialog_question_text;
    }

    @Override
    protected void setUpContent(View view)
    {
        final TextView text = view.findViewById(android.R.id.text1);
        text.setText(getString(R.string.settings_biometrics_clear_warning));
    }
}
