package com.assaabloy.stg.cliqconnect.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.Validate;

/**
 * Requests location permissions, tracks outstanding request codes and posts one
 * PermissionAccessFineLocationResponse on the event bus per answered request. The subclass is
 * picked by Android version.
 */
public abstract class LocationPermissionManager {

    /**
     * Cut to 23 characters, the longest log tag older Android versions accept.
     */
    public static final String TAG = "LocationPermissionManag";

    private final AtomicInteger requestCodeCounter = new AtomicInteger(0);
    /**
     * Codes handed out by requestPermission and not yet answered. A result is posted only for a
     * code found here.
     */
    private final Set<Integer> waitingRequests = new HashSet<>();
    private final Logger logger = new Logger(this, TAG);
    private final RequestedPermissionDatabase requestedPermissionDatabase;

    private static LocationPermissionManager instance;

    LocationPermissionManager(final RequestedPermissionDatabase requestedPermissionDatabase) {
        this.requestedPermissionDatabase = requestedPermissionDatabase;
    }

    public static synchronized LocationPermissionManager getInstance() {
        if (instance == null) {
            // API level 29 is Android 10, where background location became a separate permission.
            instance = Build.VERSION.SDK_INT >= 29 ?
                new LocationPermissionManagerImpl() : new PreAndroid10LocationPermissionManagerImpl();
        }
        return instance;
    }

    /**
     * Checks the current permission.
     *
     * @return true if permission is granted, otherwise false.
     */
    public boolean hasPermissionAccessFineLocation(final Context context) {
        return hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean hasPermission(final Context context, final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Indicates if all the location permissions were ever requested during the app use.
     */
    public boolean isPermissionAccessFineLocationEverRequested() {
        // True only if every permission of the subclass is flagged in the database. On Android 10+
        // the background flag is set only on grant or through confirmLimitedLocationPermission.
        return arePermissionsEverRequested(getManifestBluetoothPermissions());
    }

    private boolean arePermissionsEverRequested(final String[] permissions) {
        for (final String permission : permissions) {
            if (!isPermissionEverRequested(permission)) {
                return false;
            }
        }
        return true;
    }

    private boolean isPermissionEverRequested(final String permission) {
        return requestedPermissionDatabase.isPermissionRequested(permission);
    }

    public int requestPermissionAccessFineLocation(final AppCompatActivity activity) {
        return requestPermission(activity, getManifestBluetoothPermissions());
    }

    private int requestPermission(final AppCompatActivity activity, final String[] permission) {
        logger.debug(String.format(Locale.ROOT, "requestPermission(activity=[%s], permission=[%s])",
            activity, Arrays.toString(permission)));

        // Throws IllegalArgumentException unless the activity implements Delegate, the marker that
        // it forwards results to onRequestPermissionsResult.
        Validate.isInstanceOf(Delegate.class, activity,
            "The class must delegate onRequestPermissionsResult to the PermissionManager " +
                "(indicated by the PermissionManager.Delegate interface).");

        // Codes start at 0 and increase per call, so each pending request is distinct.
        final int requestCode = requestCodeCounter.getAndIncrement();
        waitingRequests.add(requestCode);
        // The answer arrives later through onRequestPermissionsResult. Callers match the returned
        // code against the posted response.
        ActivityCompat.requestPermissions(activity, permission, requestCode); // Asynchronous
        return requestCode;
    }

    /**
     * The method is meant to be called as a delegate from an activity or a fragment.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        logger.debug(String.format(Locale.ROOT, "onRequestPermissionsResult(requestCode=[%d], " +
                "permissions=[%s], grantResults=[%s])", requestCode, Arrays.toString(permissions),
            Arrays.toString(grantResults)));

        // Removing the code means a second result for the same code is logged as unknown instead
        // of posted twice.
        final boolean waiting = waitingRequests.remove(requestCode);
        // An interrupted request delivers empty arrays, which the result mapping reports as
        // DENIED. Any length mismatch is reported as CANCELLED before results are indexed.
        if (waiting && grantResults.length != permissions.length) { // Incomplete results count as cancelled
            EventBusProvider.post(getPermissionMessage(permissions, requestCode, PermissionMessage.Result.CANCELLED));
        } else if (waiting) {
            final PermissionMessage.Result result = getPermissionMessageResult(permissions, grantResults);
            EventBusProvider.post(getPermissionMessage(permissions, requestCode, result));
        } else {
            logger.warning(String.format(Locale.ROOT, "Received result of unknown permission request (requestCode=%d).", requestCode));
        }
    }

    public abstract void confirmLimitedLocationPermission();

    abstract String[] getManifestBluetoothPermissions();

    /**
     * Throws IllegalStateException if the result names a permission outside this subclass's set.
     * The response carries only the code and result.
     */
    private PermissionMessage getPermissionMessage(final String[] permissions, final int requestCode,
                                                   final PermissionMessage.Result result) {
        final Set<String> supportedPermissions = new HashSet<>(Arrays.asList(getManifestBluetoothPermissions()));
        for (final String permission : permissions) {
            if (!supportedPermissions.contains(permission)) {
                throw new IllegalStateException("Unexpected permission response.");
            }
        }
        return new PermissionAccessFineLocationResponse(requestCode, result);
    }

    protected abstract PermissionMessage.Result getPermissionMessageResult(final String[] permissions,
                                                                           final int[] grantResults);

    public interface Delegate {
    }

    /**
     * This class provides some functions that can only be necessary for the unit tests,
     * which is separated from the main code with the intention to explicitly express that these
     * functions are not intended to be used from the main code (making the code more readable).
     */
    public static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        /**
         * Creates a new instance matching the current Android version, using the given database.
         */
        static LocationPermissionManager newInstance(final RequestedPermissionDatabase requestedPermissionDatabase) {
            return Build.VERSION.SDK_INT >= 29 ?
                new LocationPermissionManagerImpl(requestedPermissionDatabase) : new PreAndroid10LocationPermissionManagerImpl(requestedPermissionDatabase);
        }

        public static void setInstance(LocationPermissionManager instance) {
            LocationPermissionManager.instance = instance;
        }

        public static void resetInstance() {
            instance = null;
        }
    }
}
