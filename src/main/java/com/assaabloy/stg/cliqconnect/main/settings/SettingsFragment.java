/*
 * Builds the settings screen: a biometrics toggle, the location permission status, a cache-clear
 * button, a link to the system app details page, and a list of MKS ID to URL entries. onCreateView
 * wires the views and fills each section from BiometricsSettings, the permission check and
 * GeneralSettings. Edits to entries and the biometrics opt-out go through dialog fragments that
 * target this fragment. Their results arrive in onActivityResult keyed by request code, where
 * GeneralSettings is updated and the list is rebuilt. Clearing biometric data travels as a private
 * event over the event bus, which this fragment is registered for only between onResume and
 * onPause.
 */
package com.assaabloy.stg.cliqconnect.main.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.assaabloy.cliq.sdk.core.backend.directoryservice.UrlLookupService;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.cliq.android.common.util.CollectionUtil;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsDataManager;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends Fragment implements View.OnClickListener, MksUrlArrayAdapter.Listener
{
    public static final String TAG = "SettingsFragment";

    /**
     * These request codes are set on the dialogs as target request codes and matched in
     * onActivityResult; add and edit share one branch there.
     */
    static final int REQUEST_CODE_ADD_MKS_URL_ENTRY = 101;
    static final int REQUEST_CODE_EDIT_MKS_URL_ENTRY = 102;
    static final int REQUEST_CODE_REMOVE_MKS_URL_ENTRY = 103;
    static final int REQUEST_CODE_USE_BIOMETRICS = 104;

    /**
     * A marker event with no data. Being private, it can only be posted or subscribed to from code
     * in this class, and onEvent below is its receiver.
     */
    private static class ClearAllBiometricsData implements Serializable {
        private static final long serialVersionUID = -2662964696650647015L;
        private ClearAllBiometricsData() { }
    }

    private final Logger logger = new Logger(this, TAG);

    private AppCompatImageButton clearCacheButton;
    private AppCompatImageButton addMksButton;
    private AppCompatImageButton viewAppSettingsButton;
    private LinearLayout mksUrlsSection;
    private TextView locationPermissionStatus;

    private Group biometricsGroup;
    private CheckBox useBiometricsCheckbox;

    /**
     * Holds the sorted entries, supplies the row views placed into mksUrlsSection, and calls back
     * into this fragment as its Listener.
     */
    private MksUrlArrayAdapter adapter;

    private final BiometricsDataManager biometricsDataManager = BiometricsDataManager.getInstance();
    private final BiometricsSettings biometricsSettings = new BiometricsSettings();
    private final GeneralSettings generalSettings = new GeneralSettings();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        biometricsGroup = view.findViewById(R.id.group_fragment_settings_biometrics);
        useBiometricsCheckbox = view.findViewById(R.id.fragment_settings_biometrics_checkbox);
        useBiometricsCheckbox.setOnClickListener(this);
        clearCacheButton = view.findViewById(R.id.appCompatButton_fragment_settings_cache_clear);
        clearCacheButton.setOnClickListener(this);
        viewAppSettingsButton = view.findViewById(R.id.appCompatButton_fragment_settings_location_permission_view);
        viewAppSettingsButton.setOnClickListener(this);

        locationPermissionStatus = view.findViewById(R.id.textView_fragment_settings_location_permission_status);

        // The adapter must exist before refreshMksUrlList runs, because that method fills it.
        adapter = new MksUrlArrayAdapter(requireActivity(), view, this);

        mksUrlsSection = view.findViewById(R.id.linearLayout_fragment_settings_mks_urls_list);

        addMksButton = view.findViewById(R.id.appCompatImageButton_fragment_settings_mks_urls_add);
        addMksButton.setOnClickListener(this);

        refreshBiometricsSection();
        refreshLocationPermissionSection();

        refreshMksUrlList(view);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EventBusProvider.registerIfNotRegistered(this);
    }

    @Override
    public void onPause()
    {
        EventBusProvider.unregister(this);
        super.onPause();
    }

    @Override
    public void onClick(View view)
    {
        if (view == useBiometricsCheckbox)
        {
            logger.info("onClickUseBiometrics()");
            // A checkbox has already toggled when its click listener runs, so checked here means
            // the user just turned biometrics on.
            if (useBiometricsCheckbox.isChecked())
            {
                // Turning biometrics on only stores the preference and posts an info dialog event;
                // no biometric data is created here.
                biometricsSettings.setShouldUseBiometrics();

                EventBusProvider.post(new DialogEventBuilder().
                        withText(getString(R.string.device_key_activation_pin_use_biometrics_activate_first_info))
                        .buildInfo());
            }
            else
            {
                // When biometric data is stored, the uncheck is undone until the user confirms.
                // Confirmation goes through onActivityResult and ClearAllBiometricsData to
                // onEvent, which clears the data and unchecks the box. Without stored data the
                // preference is simply switched off.
                if (biometricsDataManager.hasAnyData())
                {
                    useBiometricsCheckbox.setChecked(true);
                    showUseBiometricsDialogFragment();
                }
                else
                    biometricsSettings.setShouldNotUseBiometrics();
            }
        }

        else if (view == clearCacheButton)
        {
            logger.info("onClickClearCache()");
            clearCache();
        }

        else if (view == viewAppSettingsButton)
        {
            logger.info("onClickViewAppSettings()");
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Opens this app's details page in system settings through a package URI. The status
            // text is set by refreshLocationPermissionSection from onCreateView, which runs again
            // when SettingsActivity replaces the fragment on resume.
            final Uri uri = Uri.fromParts("package", ContextProvider.getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }

        else if (view == addMksButton)
        {
            logger.info("onClickAddMksUrlEntry()");
            addMksUrlEntry();
        }

        else
            logger.warning("Ignoring click on view: " + view);
    }

    private void clearCache()
    {
        // Clears the cache of the SDK's UrlLookupService instance, then confirms with a toast.
        UrlLookupService lookupService =
            UrlLookupService.getInstance(ContextProvider.getApplicationContext());

        lookupService.clearCache();

        showToast(getString(R.string.settings_cache_clear_confirmation));
    }

    private void addMksUrlEntry()
    {
        final Bundle arguments = new Bundle();

        final List<MksId> existingMksIds = adapter.getAllMksIds();
        // Suggestions are the known MKS IDs not yet configured; for example, known {A, B, C} minus
        // existing {B} gives {A, C}. No ARG_MKS_ID is set, which puts the dialog into add mode.
        final Collection<MksId> suggestions = CollectionUtils.subtract(MksIdHelper.getKnownMksIds(), existingMksIds);
        arguments.putSerializable(MksUrlDialogFragment.ARG_MKS_ID_EXISTING, CollectionUtil.toSerializableList(existingMksIds));
        arguments.putSerializable(MksUrlDialogFragment.ARG_MKS_ID_SUGGESTIONS, CollectionUtil.toSerializableList(suggestions));

        showMksUrlDialogFragment(REQUEST_CODE_ADD_MKS_URL_ENTRY, arguments);
    }

    private void showUseBiometricsDialogFragment()
    {
        final UseBiometricsQuestionDialogFragment dialog = new UseBiometricsQuestionDialogFragment();
        // The target fragment and request code let onActivityResult tell this dialog's result
        // apart from the others.
        dialog.setTargetFragment(SettingsFragment.this, REQUEST_CODE_USE_BIOMETRICS);
        dialog.show(requireFragmentManager(), UseBiometricsQuestionDialogFragment.TAG);
    }

    @Override
    public void onEditMksUrlEntry(MksId mksId, String url)
    {
        // Passing ARG_MKS_ID puts MksUrlDialogFragment into edit mode, with the ID locked and the
        // URL prefilled; no existing or suggestion lists are needed there.
        final Bundle arguments = new Bundle();
        arguments.putSerializable(MksUrlDialogFragment.ARG_MKS_ID, mksId);
        arguments.putString(MksUrlDialogFragment.ARG_URL, url);

        showMksUrlDialogFragment(REQUEST_CODE_EDIT_MKS_URL_ENTRY, arguments);
    }

    private void showMksUrlDialogFragment(int requestCode, Bundle arguments)
    {
        final MksUrlDialogFragment dialog = new MksUrlDialogFragment();
        dialog.setArguments(arguments);
        dialog.setTargetFragment(SettingsFragment.this, requestCode);
        dialog.show(requireFragmentManager(), MksUrlDialogFragment.TAG);
    }

    @Override
    public void onRemoveMksUrlEntry(MksId mksId)
    {
        final Bundle arguments = new Bundle();
        arguments.putSerializable(RemoveMksQuestionDialogFragment.ARG_MKS_ID, mksId);

        final RemoveMksQuestionDialogFragment dialog = new RemoveMksQuestionDialogFragment();
        dialog.setArguments(arguments);
        dialog.setTargetFragment(SettingsFragment.this, REQUEST_CODE_REMOVE_MKS_URL_ENTRY);
        dialog.show(requireFragmentManager(), RemoveMksQuestionDialogFragment.TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Add and edit both write through putRemoteUrl; an edit returns the unchanged MKS ID
        // together with the new URL.
        if ((requestCode == REQUEST_CODE_ADD_MKS_URL_ENTRY || requestCode == REQUEST_CODE_EDIT_MKS_URL_ENTRY) && resultCode == Activity.RESULT_OK)
        {
            // MksUrlDialogFragment puts both extras before passing a confirmed result on, so a
            // missing one throws here rather than storing a null.
            MksId mksId = Objects.requireNonNull((MksId)data.getSerializableExtra(MksUrlDialogFragment.ARG_MKS_ID));
            String url = Objects.requireNonNull(data.getStringExtra(MksUrlDialogFragment.ARG_URL));

            generalSettings.putRemoteUrl(mksId, url);

            // The view may already be gone when the result arrives. The setting is stored
            // regardless, and the list is rebuilt on the next onCreateView.
            View view = getView();
            if (view != null)
                refreshMksUrlList(view);
        }
        else if (requestCode == REQUEST_CODE_REMOVE_MKS_URL_ENTRY && resultCode == Activity.RESULT_OK)
        {
            MksId mksId = Objects.requireNonNull((MksId)data.getSerializableExtra(RemoveMksQuestionDialogFragment.ARG_MKS_ID));
            generalSettings.removeRemoteUrl(mksId);

            View view = getView();
            if (view != null)
                refreshMksUrlList(view);
        }
        else if (requestCode == REQUEST_CODE_USE_BIOMETRICS && resultCode == Activity.RESULT_OK)
        {
            // Routed through the event bus rather than handled inline, so the clearing runs in
            // onEvent on the main thread.
            EventBusProvider.post(new ClearAllBiometricsData());
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ClearAllBiometricsData event)
    {
        logger.debug(String.format("onEvent(event=[%s])", event));
        biometricsDataManager.clearData();

        biometricsSettings.setShouldNotUseBiometrics();

        useBiometricsCheckbox.setChecked(false);
    }

    private void refreshBiometricsSection()
    {
        if (biometricsSettings.shouldDisplayBiometricsSettings())
        {
            biometricsGroup.setVisibility(View.VISIBLE);
            useBiometricsCheckbox.setChecked(biometricsSettings.shouldUseBiometrics());
        }
        else
            biometricsGroup.setVisibility(View.GONE);
    }

    private void refreshLocationPermissionSection()
    {
        locationPermissionStatus.setText(getString(isLocationPermissionFull() ? R.string.settings_location_permission_full : R.string.settings_location_permission_limited));
    }

    private boolean isLocationPermissionFull()
    {
        // Background location permission exists only from Android 10 on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void refreshMksUrlList(View view)
    {
        // Rebuilds the whole list from GeneralSettings each time. Entries are sorted by their
        // natural order, the adapter is refilled, and every row view is removed and recreated.
        final List<MksUrlEntry> entries = new ArrayList<>();
        generalSettings.forEachRemoteUrl((mksId, url) ->
        {
            MksUrlEntry entry = new MksUrlEntry(mksId, url);
            entries.add(entry);
        });
        Collections.sort(entries);

        adapter.clear();
        adapter.addAll(entries);

        mksUrlsSection.removeAllViews();
        setupMksUrlListView(view);
    }

    private void setupMksUrlListView(View view)
    {
        final int count = adapter.getCount();
        for(int i = 0; i < count; i++)
        {
            // Rows are created with no view to recycle because they go into a plain LinearLayout,
            // not a list view; the fragment's root view is passed as the parent.
            final View convertView = adapter.getView(i, null, (ViewGroup)view);
            // The loop variable changes, so the lambda cannot capture it; this copy gives the
            // click handler the row's own index, which it forwards to adapter.onItemClick with a
            // null parent.
            final int position = i;
            //make whole view clickable
            convertView.setOnClickListener(__ ->
                adapter.onItemClick(null, convertView, position, convertView.getId()));

            mksUrlsSection.addView(convertView);
        }

        // An empty list hides the section entirely.
        mksUrlsSection.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void showToast(String message)
    {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Exposes private fields so tests can read the cache button and the biometrics settings and
     * can swap in their own adapter. onCreateView assigns its own adapter, so a replacement set
     * before it runs is overwritten.
     */
    static final class CallFromTestsOnly
    {
        private CallFromTestsOnly() {}

        public static AppCompatImageButton getClearCacheButton(SettingsFragment fragment)
        {
            return fragment.clearCacheButton;
        }
        
        public static BiometricsSettings getBiometricsSettings(SettingsFragment fragment)
        {
            return fragment.biometricsSettings;
        }

        public static void setAdapter(SettingsFragment fragment, MksUrlArrayAdapter adapter)
        {
            fragment.adapter = adapter;
        }
    }
}
