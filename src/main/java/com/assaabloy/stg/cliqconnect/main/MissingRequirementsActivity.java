/*
 * Hosts MissingRequirementsFragment under a toolbar titled with the app name. It forwards
 * runtime-permission results to the shared LocationPermissionManager, so a location-permission
 * request started from the fragment gets its answer back. The fragment is added only on first
 * creation.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.permission.LocationPermissionManager;

public class MissingRequirementsActivity extends AppCompatActivity implements LocationPermissionManager.Delegate {

    private static final String TAG = "MissingRequirementsActi";
    private final Logger logger = new Logger(this, TAG);

    private LocationPermissionManager locationPermissionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));

        // Kept in a field so onRequestPermissionsResult can hand results to the same shared
        // manager the fragment uses to start the request.
        locationPermissionManager = LocationPermissionManager.getInstance();

        setContentView(R.layout.activity_missing_requirements);

        final Toolbar toolbar = findViewById(R.id.toolbar_activity_missing_requirements);
        setSupportActionBar(toolbar);

        setTitle(getString(R.string.app_name));

        // On recreation the fragment manager restores the existing fragment, so skipping this
        // keeps that instance rather than replacing it with a fresh one.
        if (savedInstanceState == null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Same value as MissingRequirementsFragment.TAG.
            final String fragmentName = "MissingRequirementsFrag";
            transaction.replace(R.id.fragment_activity_missing_requirements, new MissingRequirementsFragment(), fragmentName);
            transaction.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding, the manager would not get the grant result from this activity,
        // and the fragment would not be told how the location-permission request ended.
        locationPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
