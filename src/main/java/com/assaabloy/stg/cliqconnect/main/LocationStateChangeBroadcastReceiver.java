/*
 * Turns every broadcast it receives into an event-bus message about whether device location is on.
 * It ignores the intent's contents and asks the system LocationManager directly. If the GPS or the
 * network provider is enabled, it posts SystemLocationEnabled; otherwise it posts
 * SystemLocationDisabled.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.messages.SystemLocationDisabled;
import com.assaabloy.stg.cliqconnect.messages.SystemLocationEnabled;

import java.util.Objects;

/**
 * Let app know when location changes.
 */
public class LocationStateChangeBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "LocationStateChangeBroa";
    private final Logger logger = new Logger(this, TAG);

    /**
     * This is fetched from the application context when the receiver is constructed, so
     * ContextProvider must already be set up by then; requireNonNull throws at construction if the
     * service is missing.
     */
    private final LocationManager locationManager = Objects.requireNonNull((LocationManager) ContextProvider.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));

    @Override
    public void onReceive(final Context context, Intent intent) {
        logger.debug(String.format("onReceive(context=[%s], intent=[%s])", context, intent));
        // Either provider is enough: GPS off but network on still counts as enabled and posts
        // SystemLocationEnabled.
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (enabled) {
            logger.info("Location is turning on...");
            EventBusProvider.post(new SystemLocationEnabled());
        } else {
            logger.info("Location is turning off...");
            EventBusProvider.post(new SystemLocationDisabled());
        }
    }
}
