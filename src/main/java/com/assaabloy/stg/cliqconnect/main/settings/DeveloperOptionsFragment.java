/*
 * Developer screen that switches the directory service between production, staging and reference
 * endpoints, and can make selected BLE keys report an older firmware version. onCreateView binds
 * three radio buttons and a button, checks each radio whose URL matches the config's current URL,
 * and sends every click to onClick. Choosing a URL updates the live DirectoryServiceConfig and
 * also stores it through GeneralSettings.
 */
package com.assaabloy.stg.cliqconnect.main.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.assaabloy.cliq.sdk.core.backend.directoryservice.DirectoryServiceConfig;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;

public class DeveloperOptionsFragment extends Fragment implements View.OnClickListener
{
    public static final String TAG = "DeveloperOptionsFragment";
    static final String DIRECTORY_SERVICE_REF_URL = "https://directory.example:443/";
    static final String DIRECTORY_SERVICE_STAGING_URL = "https://staging-directory.example:443/";
    /**
     * Shown in the button label and written to every selected BLE key when the button is pressed.
     */
    static final Version OLD_KEY_BLE_FIRMWARE_VERSION = new Version(0, 5, 0);

    private final Logger logger = new Logger(this, TAG);
    private final GeneralSettings generalSettings;
    private final DirectoryServiceConfig directoryServiceConfig;
    private final UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> selectionRepository;
    private RadioButton dsProd;
    private RadioButton dsStaging;
    private RadioButton dsRef;
    private Button bleFwButton;


    /**
     * Takes its collaborators as arguments so they can be replaced. The public no-argument
     * constructor wires in the app-wide instances, and Android needs that constructor to recreate
     * the fragment.
     */
    DeveloperOptionsFragment(GeneralSettings generalSettings, DirectoryServiceConfig directoryServiceConfig, UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> selectionRepository)
    {
        this.generalSettings = generalSettings;
        this.selectionRepository = selectionRepository;
        this.directoryServiceConfig = directoryServiceConfig;
    }


    public DeveloperOptionsFragment()
    {
        this(new GeneralSettings(), DirectoryServiceConfig.getInstance(), BleKeyContainerRepositoryFactory.getSelectionRepository());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_developer_options, container, false);

        dsProd = v.findViewById(R.id.radioButton_fragment_developer_options_ds_prod);
        dsStaging = v.findViewById(R.id.radioButton_fragment_developer_options_ds_staging);
        dsRef = v.findViewById(R.id.radioButton_fragment_developer_options_ds_ref);
        bleFwButton = v.findViewById(R.id.appCompatButton_fragment_developer_options_fw);

        String prodUrl = directoryServiceConfig.getProductionUrl();
        // Each radio is set on its own, so if the current URL matches none of the three, all start
        // unchecked.
        boolean isProd = directoryServiceConfig.isCurrentUrl(prodUrl);
        boolean isRef = directoryServiceConfig.isCurrentUrl(DIRECTORY_SERVICE_REF_URL);
        boolean isStaging = directoryServiceConfig.isCurrentUrl(DIRECTORY_SERVICE_STAGING_URL);

        dsProd.setChecked(isProd);
        dsStaging.setChecked(isStaging);
        dsRef.setChecked(isRef);
        bleFwButton.setText(String.format("Apply (%s)", OLD_KEY_BLE_FIRMWARE_VERSION));

        // One listener handles all four views; onClick tells them apart by identity.
        dsProd.setOnClickListener(this);
        dsStaging.setOnClickListener(this);
        dsRef.setOnClickListener(this);
        bleFwButton.setOnClickListener(this);

        return v;
    }


    @Override
    public void onClick(View view)
    {
        logger.info("onClick(view=[hidden])");

        // Each radio branch sets all three buttons explicitly, so exactly one stays checked after
        // a click.
        if (view == dsProd)
        {
            dsProd.setChecked(true);
            dsStaging.setChecked(false);
            dsRef.setChecked(false);
            updateDirectoryServiceUrlSelection(directoryServiceConfig.getProductionUrl());
        }
        else if (view == dsStaging)
        {
            dsProd.setChecked(false);
            dsStaging.setChecked(true);
            dsRef.setChecked(false);
            updateDirectoryServiceUrlSelection(DIRECTORY_SERVICE_STAGING_URL);
        }
        else if (view == dsRef)
        {
            dsProd.setChecked(false);
            dsStaging.setChecked(false);
            dsRef.setChecked(true);
            updateDirectoryServiceUrlSelection(DIRECTORY_SERVICE_REF_URL);
        }
        else if (view == bleFwButton)
        {
            setKeyBleFwToOlderVersion();
        }
        else
        {
            logger.warning("Ignoring click on view: " + view);
        }
    }


    private void updateDirectoryServiceUrlSelection(String newUrl)
    {
        // Both steps are needed: the config switches the endpoint in use now, and GeneralSettings
        // keeps the choice in preferences.
        directoryServiceConfig.setCurrentUrl(newUrl);
        generalSettings.setDsUrl(newUrl);
    }


    private void setKeyBleFwToOlderVersion()
    {
        // Only keys in the selection are changed; with none selected nothing changes, but the
        // toast still appears.
        for (BleKeyContainer keyContainer : selectionRepository.listSelected())
        {
            keyContainer.setBleFirmwareVersion(OLD_KEY_BLE_FIRMWARE_VERSION);
        }

        Toast.makeText(getActivity(), String.format("Key BLE FW version set to %s", OLD_KEY_BLE_FIRMWARE_VERSION), Toast.LENGTH_SHORT).show();
    }

}
