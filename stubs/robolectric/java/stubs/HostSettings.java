/*
 * Stand-in for the phone's system settings and prompts under Robolectric: the user turns Bluetooth
 * or location on or off (the state changes and the system broadcast goes out), and answers the
 * system's location permission prompt (the grants are kept and the result goes to the activity).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

public final class HostSettings {

    private HostSettings() {
    }

    /** The phone as the app needs it: Bluetooth and location on, location permission granted. */
    public static void ready() {
        bluetooth(true);
        location(true);
        permission(android.Manifest.permission.ACCESS_FINE_LOCATION, true);
    }

    /** Turns Bluetooth on or off as the quick settings do. */
    public static void bluetooth(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /** Turns location on or off as the quick settings do (the shadow broadcasts each provider's change). */
    public static void location(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** Grants or takes back permissions in the app's settings page. */
    public static void permission(String permission, boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        }
    }

    /** Answers the permission prompt that the activity raised last: only the given ones are granted. */
    public static void answerPermissionPrompt(Activity activity, String... granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        List<String> grantedList = Arrays.asList(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean grant = grantedList.contains(request.requestedPermissions[i]);
            permission(request.requestedPermissions[i], grant);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
