/*
 * Hosts the details screen for one key identified by a MAC address. onCreate installs the toolbar
 * with an up arrow and a title, and each onResume replaces the container's fragment with a new
 * KeyDetailsFragment carrying the MAC address copied from the launching intent. The inflated
 * actions menu's item holder is kept and exposed through getMenuActionsItemHolder, and up
 * navigation finishes the activity.
 */
package com.assaabloy.stg.cliqconnect.main.details;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.BaseActivity;
import com.assaabloy.stg.cliqconnect.main.KeyUiUtil;

public class KeyDetailsActivity extends BaseActivity {

    private static final String TAG = "KeyDetailsActivity";

    /**
     * This key differs from the BLE device screen's extra key, so callers launching this screen
     * must use this constant.
     */
    public static final String EXTRA_KEY_MAC_ADDRESS = "EXTRA_KEY_MAC_ADDRESS";

    private final Logger logger = new Logger(this, TAG);

    /**
     * Stays null until onCreateOptionsMenu has run, so any reader of the getter must handle null.
     */
    private KeyUiUtil.MenuActionsItemHolder menuActionsItemHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));

        setContentView(R.layout.activity_key_details);

        Toolbar toolbar = findViewById(R.id.toolbar_activity_details);
        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar so that the toolbar is the action bar being configured.
        setDisplayHomeAsUpEnabled(requireSupportActionBar());
        setTitle(getString(R.string.device_details_title));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        logger.debug(String.format("onCreateOptionsMenu(menu=[%s])", menu));

        getMenuInflater().inflate(R.menu.menu_actions, menu);
        menuActionsItemHolder = new KeyUiUtil.MenuActionsItemHolder(menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.debug("onResume()");

        Bundle bundle = new Bundle();
        // The extra is copied unchanged into the fragment arguments under the same key; if the
        // intent lacks it, null is passed.
        bundle.putSerializable(EXTRA_KEY_MAC_ADDRESS, getIntent().getSerializableExtra(EXTRA_KEY_MAC_ADDRESS));

        KeyDetailsFragment fragment = new KeyDetailsFragment();
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace drops any fragment already in the container, so each resume shows one freshly
        // created details fragment under the tag "KeyDetailsFragment".
        fragmentTransaction.replace(R.id.fragment_activity_details, fragment, "KeyDetailsFragment");
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.info(String.format("onOptionsItemSelected(item=[%s])", item));

        // Only the up arrow is handled here; every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    KeyUiUtil.MenuActionsItemHolder getMenuActionsItemHolder() {
        return menuActionsItemHolder;
    }

    /**
     * Shows the up arrow with the app's own indicator icon instead of the default one.
     */
    private void setDisplayHomeAsUpEnabled(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_navigate_up);
    }

}
