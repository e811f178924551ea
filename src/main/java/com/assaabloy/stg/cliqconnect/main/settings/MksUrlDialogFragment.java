/*
 * Shows a dialog for adding or editing one MKS ID with its URL. setUpContent reads the arguments
 * and picks the mode: when ARG_MKS_ID is present the ID field is locked and prefilled, otherwise
 * the ID field offers sorted suggestions. onPositiveClick validates both fields and hands the
 * intent on with ARG_MKS_ID and ARG_URL only when both are valid; otherwise the field errors stay
 * visible. SettingsFragment opens this dialog with its add or edit request code and reads those
 * two extras back in onActivityResult.
 */
package com.assaabloy.stg.cliqconnect.main.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.TestMode;
import com.assaabloy.stg.cliqconnect.android.domain.MksIdFormatter;
import com.assaabloy.stg.cliqconnect.android.domain.comparators.MksIdComparator;
import com.assaabloy.stg.cliqconnect.main.QuestionDialogFragment;
import com.assaabloy.stg.cliqconnect.main.util.ValidatorUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MksUrlDialogFragment extends QuestionDialogFragment
{
    static final String TAG = "MksUrlDialogFragment";

    /**
     * The argument keys are reused as result extra keys: ARG_MKS_ID and ARG_URL are put into the
     * result intent under the same names.
     */
    static final String ARG_MKS_ID = "MksUrlDialogFragment.ARG_MKS_ID";
    static final String ARG_URL = "MksUrlDialogFragment.ARG_URL";
    static final String ARG_MKS_ID_EXISTING = "MksUrlDialogFragment.ARG_MKS_ID_EXISTING";
    static final String ARG_MKS_ID_SUGGESTIONS = "MksUrlDialogFragment.ARG_MKS_ID_SUGGESTIONS";

    private final Logger logger = new Logger(this, TAG);

    /**
     * Non-null only in edit mode, and isEditing relies on that, so this field doubles as the mode
     * flag.
     */
    private MksId mksIdToEdit;
    /**
     * Only getValidatedMksId reads this, and it runs only in add mode; the edit path in
     * SettingsFragment does not supply this argument.
     */
    private List<MksId> existingMksIds;

    private AutoCompleteTextView mksIdField;
    private EditText urlField;

    @Override
    protected void setUpContent(View view)
    {
        final Bundle arguments = requireArguments();
        mksIdToEdit = (MksId)arguments.getSerializable(ARG_MKS_ID);
        String urlToEdit = arguments.getString(ARG_URL);
        existingMksIds = (List<MksId>)arguments.getSerializable(ARG_MKS_ID_EXISTING);
        List<MksId> suggestions = (List<MksId>)arguments.getSerializable(ARG_MKS_ID_SUGGESTIONS);

        mksIdField = view.findViewById(R.id.dialog_settings_mks_entry_mks);
        urlField = view.findViewById(R.id.dialog_settings_mks_entry_url);

        if (isEditing())
        {
            // The ID is the key of the entry being edited, so only the URL may change.
            mksIdField.setEnabled(false);
            mksIdField.setText(MksIdFormatter.parseToString(mksIdToEdit));
            urlField.setText(urlToEdit);
        }
        else
        {
            // In add mode the suggestions argument is required, and a missing list throws
            // NullPointerException here. The sort reorders the list returned by getSerializable in
            // place.
            Collections.sort(Objects.requireNonNull(suggestions), new MksIdComparator());
            mksIdField.setAdapter(new ArrayAdapter<>(requireActivity(),
                    R.layout.listrow_simple_text, MksIdFormatter.parseToStrings(suggestions)));
            // Opens the suggestion list whenever the field's focus changes, without waiting for
            // typing; this is skipped in test mode.
            mksIdField.setOnFocusChangeListener((view1, hasFocus) -> {
                if (!TestMode.isTestMode())
                    mksIdField.showDropDown();
            });
        }
    }

    @Override
    protected void onPositiveClick(Intent intent)
    {
        logger.debug(String.format("onPositiveClick(arguments=[%s])", intent));

        // Both validators run before the null check, so an invalid ID and an invalid URL get their
        // error messages at the same time.
        MksId mksId = isEditing() ? mksIdToEdit : getValidatedMksId();
        String url = getValidatedUrl();

        if (mksId != null && url != null)
        {
            intent.putExtra(ARG_MKS_ID, mksId);
            intent.putExtra(ARG_URL, url);
            super.onPositiveClick(intent);
        }
    }

    @Override
    protected void onNegativeClick(Intent intent)
    {
        logger.debug(String.format("onNegativeClick(arguments=[%s])", intent));
        // Hides the soft keyboard before handing on to the base class, using the URL field's
        // window token to identify the dialog window.
        InputMethodManager imm = (InputMethodManager)ContextProvider.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
        super.onNegativeClick(intent);
    }

    /**
     * Parses the typed text. Returns null after setting a field error if parsing throws
     * IllegalArgumentException or the ID is already configured. The duplicate check uses
     * List.contains, so it relies on MksId equality.
     */
    private MksId getValidatedMksId()
    {
        try
        {
            String mksStr = mksIdField.getText().toString();
            MksId mks = MksIdFormatter.createFromString(mksStr);
            if (!existingMksIds.contains(mks))
                return mks;

            logger.debug("MKS ID already added.");
            mksIdField.setError(getString(R.string.settings_mks_urls_error_mks_already_added));
            return null;
        }
        catch (IllegalArgumentException iae)
        {
            logger.debug("Invalid MKS ID.", iae);
            mksIdField.setError(getString(R.string.settings_mks_urls_error_invalid_mks));
            return null;
        }
    }

    /**
     * Returns whatever ValidatorUtil.validateUrl returns for the typed text, or null with a field
     * error when it throws ValidationException.
     */
    private String getValidatedUrl()
    {
        try
        {
            String url = urlField.getText().toString();
            return ValidatorUtil.validateUrl(url);
        }
        catch (ValidatorUtil.ValidationException ve)
        {
            logger.debug("Invalid URL.", ve);
            urlField.setError(getString(R.string.settings_mks_urls_error_invalid_url));
            return null;
        }
    }

    @Override
    protected String getConfirmButtonText()
    {
        return getString(R.string.action_save);
    }

    @Override
    protected String getTitleText()
    {
        return null;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.dialog_settings_mks_entry;
    }

    private boolean isEditing()
    {
        return mksIdToEdit != null;
    }
}
