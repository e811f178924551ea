/*
 * Stand-in for the phone's hardware under Robolectric: before the app is created, the host
 * reports Bluetooth LE and USB host support, as a phone that runs this app has them.
 */
package stubs;

import android.content.pm.PackageManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowApplicationPackageManager;

public class HostPhone implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ShadowApplicationPackageManager packageManager = new ShadowApplicationPackageManager();
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        packageManager.setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        HostServices.reset();
        AndroidKeyStoreProvider.install();
        stubs.usbpd.UsbPdStandIn.reset();
    }
}
