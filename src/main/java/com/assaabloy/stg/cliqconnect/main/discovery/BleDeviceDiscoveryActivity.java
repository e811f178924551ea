/*
 * Hosts the BLE device discovery screen. onCreate inflates the layout, installs the toolbar as the
 * action bar with an up indicator and a title, and checks the device for Bluetooth Low Energy
 * support. It then places a BleDeviceDiscoveryFragment in the content container. The options menu
 * offers up navigation, which closes the activity, and a help entry that opens a HelpDialog; any
 * other item goes to the base class.
 */
package com.assaabloy.stg.cliqconnect.main.discovery;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.BaseActivity;

public class BleDeviceDiscoveryActivity extends BaseActivity {
    private static final String TAG = "BleDeviceDiscoveryActiv";

    private final Logger logger = new Logger(this, TAG);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));

        // The layout must be set before findViewById, because both the toolbar and the fragment
        // container ids live in it.
        setContentView(R.layout.activity_add_devices);

        Toolbar toolbar = findViewById(R.id.toolbar_activity_add_devices);
        // The toolbar has to become the support action bar before requireSupportActionBar is
        // called just below.
        setSupportActionBar(toolbar);

        ActionBar ab = requireSupportActionBar();
        {
            setDisplayHomeAsUpEnabled(ab);

            setTitle(getString(R.string.find_devices_title));
        }

        PackageManager packageManager = getPackageManager();

        // hasSystemFeature reports whether the device declares the Bluetooth LE feature.
        if (!hasSystemFeature(packageManager, PackageManager.FEATURE_BLUETOOTH_LE)) {
            // BLE is required here: warn the user and close the activity.
            Toast.makeText(this, R.string.error_ble_unavailable, Toast.LENGTH_SHORT).show();

            finish();
        }

        // The tag lets the fragment be looked up again by BleDeviceDiscoveryFragment.TAG.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_activity_add_devices, new BleDeviceDiscoveryFragment(), BleDeviceDiscoveryFragment.TAG)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflate(inflater, menu, R.menu.menu_ble_device_discovery);

        // Returning true is what makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.info(String.format("onOptionsItemSelected(item=[%s])", item));

        switch (item.getItemId()) {
            // The action bar sends android.R.id.home when the up button enabled in
            // setDisplayHomeAsUpEnabled is tapped.
            case android.R.id.home:
                finish();

                return true;
            case R.id.menu_action_help:
                new HelpDialog().show(getSupportFragmentManager(), "HelpDialog");

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void inflate(MenuInflater inflater, Menu menu, int menuResourceId) {
        inflater.inflate(menuResourceId, menu);
    }

    private void setDisplayHomeAsUpEnabled(ActionBar ab) {
        ab.setDisplayHomeAsUpEnabled(true);
        // Replaces the default up arrow with the app's own drawable.
        ab.setHomeAsUpIndicator(R.drawable.ic_navigate_up);
    }

    private boolean hasSystemFeature(PackageManager packageManager, String feature) {
        return packageManager.hasSystemFeature(feature);
    }
}
