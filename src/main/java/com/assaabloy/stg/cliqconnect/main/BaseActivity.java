/*
 * Base for screens that must send the user to MissingRequirementsActivity whenever Bluetooth,
 * location or the device service checked by MissingRequirementsUtil is unavailable. Between
 * onResume and onPause the activity is registered on the event bus. Events for Bluetooth off,
 * location off and the service stopping open the requirements screen on the main thread, and
 * Bluetooth on posts a scan request. onResume also checks all three requirements directly, because
 * a change made while the activity was paused produced no event that it received.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy;
import com.assaabloy.stg.cliqconnect.messages.CliqDeviceServiceStopped;
import com.assaabloy.stg.cliqconnect.messages.SystemBluetoothDisabled;
import com.assaabloy.stg.cliqconnect.messages.SystemBluetoothEnabled;
import com.assaabloy.stg.cliqconnect.messages.SystemLocationDisabled;

import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity
{
    private static final String TAG = BaseActivity.class.getSimpleName();

    private final Logger logger = new Logger(this, TAG);

    /**
     * Set in onCreate, which the lifecycle always runs before onResume reads it.
     */
    private MissingRequirementsUtil missingRequirementsUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        missingRequirementsUtil = new MissingRequirementsUtil();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SystemBluetoothDisabled event)
    {
        logger.debug(String.format("onEvent(event=[%s])", event));
        launchMissingRequirementsActivity();
    }

    /**
     * BACKGROUND mode keeps this handler off the main thread when the event is posted from there,
     * which is enough because it only posts a new request and does not touch the UI.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(SystemBluetoothEnabled event)
    {
        logger.debug(String.format("onEvent(event=[%s])", event));
        EventBusProvider.post(new RequestStartScanningIfNotBusy());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CliqDeviceServiceStopped event)
    {
        logger.debug(String.format("onEvent(event=[%s])", event));
        launchMissingRequirementsActivity();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SystemLocationDisabled event)
    {
        logger.debug(String.format("onEvent(event=[%s])", event));
        launchMissingRequirementsActivity();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        logger.verbose("onResume()");
        // Paired with unregisterIfRegistered in onPause, so the handlers above run only while this
        // activity is in the foreground.
        EventBusProvider.registerIfNotRegistered(this);

        boolean isBluetoothMissing = !missingRequirementsUtil.isBluetoothOk();
        boolean isLocationMissing = !missingRequirementsUtil.isLocationOk();
        boolean isCliqDeviceServiceMissing = !missingRequirementsUtil.isCliqDeviceServiceOk();

        // A single missing requirement is enough: with Bluetooth on but location off, the screen
        // is still launched.
        if (isBluetoothMissing || isLocationMissing || isCliqDeviceServiceMissing)
        {
            launchMissingRequirementsActivity();
        }
    }

    /**
     * Throws NullPointerException instead of returning null when the activity has no support
     * action bar.
     */
    public ActionBar requireSupportActionBar()
    {
        return Objects.requireNonNull(getSupportActionBar());
    }

    private void launchMissingRequirementsActivity()
    {
        Intent intent = new Intent(this, MissingRequirementsActivity.class);
        // Each call starts the activity anew. Nothing here checks whether it is already showing,
        // so several events in a row each call startActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onPause()
    {
        logger.verbose("onPause()");
        // Unregisters before super.onPause, so no event reaches the activity after it stops being
        // resumed.
        EventBusProvider.unregisterIfRegistered(this);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        logger.debug("onDestroy()");
        super.onDestroy();
    }
}
