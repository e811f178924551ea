package com.assaabloy.stg.cliqconnect.main;

import android.app.ActivityManager;
import android.content.Context;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;

/**
 * AppService util
 */
public class ServiceUtil {

    private ServiceUtil() {
    }

    /**
     * Check whether a service is running in the foreground
     *
     * @param serviceClass service to query.
     * @return true if running in the foreground.
     */
    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = ContextProvider.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the size limit. A match needs the exact class name and
        // foreground state, so a service that has started but is not yet in the foreground reports
        // false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) && service.foreground) {
                return true;
            }
        }
        return false;
    }
}
