/*
 * Hosts the details screen for a device: it sets the layout, a toolbar with an up arrow and the
 * title. On each resume it builds a new UsbPdDetailsFragment carrying the serial number from the
 * launching intent and puts it in the fragment container. The options menu is wrapped in a holder
 * that fragments can fetch through getMenuActionsItemHolder, and the up arrow closes the activity.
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

/**
 * This class is responsible for allowing the user to view a specific device's details
 */
public class UsbPdDetailsActivity extends BaseActivity {
    public static final String EXTRA_SERIAL_NUMBER = "EXTRA_SERIAL_NUMBER";
    private static final String TAG = "UsbPdDetailsActivity";
    private final Logger logger = new Logger(this, TAG);
    private KeyUiUtil.MenuActionsItemHolder menuActionsItemHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));
        setContentView(R.layout.activity_key_details);
        setSupportActionBar(findViewById(R.id.toolbar_activity_details));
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
        // A new fragment is built on every resume, so its state always comes from the intent; the
        // serial number is null if the intent lacks the extra.
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SERIAL_NUMBER, getIntent().getStringExtra(EXTRA_SERIAL_NUMBER));
        UsbPdDetailsFragment usbPdDetailsFragment = new UsbPdDetailsFragment();
        usbPdDetailsFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes the fragment the container already held, so repeated resumes do not
        // stack fragments.
        fragmentTransaction.replace(R.id.fragment_activity_details, usbPdDetailsFragment, "BlePdDetailsFragment");
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.info(String.format("onOptionsItemSelected(item=[%s])", item));
        // The home id is the up arrow enabled in setDisplayHomeAsUpEnabled; finishing returns to
        // the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null until onCreateOptionsMenu has run.
     */
    KeyUiUtil.MenuActionsItemHolder getMenuActionsItemHolder() {
        return menuActionsItemHolder;
    }

    private void setDisplayHomeAsUpEnabled(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_navigate_up);
    }
}
