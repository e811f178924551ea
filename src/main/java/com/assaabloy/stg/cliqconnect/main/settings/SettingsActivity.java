/*
 * Hosts either the general settings screen or the developer options screen in one container,
 * chosen by a boolean intent extra. onCreate sets up the toolbar with an up arrow and the title.
 * onResume then swaps in a new instance of the chosen fragment.
 */
package com.assaabloy.stg.cliqconnect.main.settings;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.BaseActivity;

public class SettingsActivity extends BaseActivity
{
    private static final String TAG = "SettingsActivity";

    /**
     * Resolves to "SettingsActivity.EXTRA_DEVELOPER_OPTIONS". When the extra is absent it reads as
     * false, and the normal settings are shown.
     */
    public static final String EXTRA_DEVELOPER_OPTIONS = String.format("%s.EXTRA_DEVELOPER_OPTIONS", TAG);

    private final Logger logger = new Logger(this, TAG);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger.verbose(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));

        setContentView(R.layout.activity_settings);

        final Toolbar toolbar = findViewById(R.id.toolbar_activity_settings);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = requireSupportActionBar();
        setDisplayHomeAsUpEnabled(actionBar);

        setTitle(getResources().getString(R.string.generic_settings));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        logger.verbose("onResume()");

        Fragment fragment;
        String tag;

        // Runs on every resume, so each return to the activity replaces the fragment with a fresh
        // one, which rebuilds its view and rereads all settings.
        if (isDeveloperOptions())
        {
            fragment = new DeveloperOptionsFragment();
            tag = "DeveloperOptionsFragment";
        }
        else
        {
            fragment = new SettingsFragment();
            tag = SettingsFragment.TAG;
        }

        // replace removes whatever fragment already sits in the container, so the two screens are
        // never stacked there.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_activity_settings, fragment, tag);
        transaction.commit();
    }

    private boolean isDeveloperOptions()
    {
        return getIntent().getBooleanExtra(EXTRA_DEVELOPER_OPTIONS, false);
    }

    private void setDisplayHomeAsUpEnabled(final ActionBar actionBar)
    {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_navigate_up);
    }
}
