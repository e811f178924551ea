/*
 * Turns QuestionDialogFragment into the warning shown after a partial location-permission grant.
 * Its body text is built from three string resources. The title and both button labels are
 * replaced. The base class reports the user's choice to the target fragment.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.view.View;
import android.widget.TextView;

import com.assaabloy.stg.cliqconnect.R;

public class UseLimitedLocationPermissionQuestionDialogFragment extends QuestionDialogFragment {

    @Override
    protected void setUpContent(View view) {
        // The dialog_question_text layout must contain a TextView with id android.R.id.text1.
        final TextView textView = view.findViewById(android.R.id.text1);
        final String warningText1 = getString(R.string.requirements_location_permission_warning_text_part1);
        final String warningText2 = getString(R.string.requirements_location_permission_warning_text_part2);
        final String warningText3 = getString(R.string.requirements_location_permission_warning_text_part3);
        // %n is the platform line separator, so the result reads: part one, a blank line, part
        // two, a blank line, part three.
        final String warning = String.format("%s%n%n%s%n%n%s", warningText1, warningText2, warningText3);
        textView.setText(warning);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_question_text;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.requirements_location_permission_warning_title);
    }

    @Override
    protected String getConfirmButtonText() {
        return getString(R.string.requirements_location_permission_warning_yes_use_anyway);
    }

    @Override
    protected String getCancelButtonText() {
        return getString(R.string.requirements_location_permission_warning_no);
    }
}
