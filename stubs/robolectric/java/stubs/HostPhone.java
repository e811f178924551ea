/*
 * Stand-in for the phone's hardware under Robolectric: before the app is created, the host
 * reports Bluetooth LE and USB host support, as a phone that runs this app has them.
 */
package stubs;

import android.content.pm.PackageManager;

import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdConnectionManager;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;

import org.greenrobot.eventbus.EventBus;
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
        // Each test is a new app process: no event bus subscribers, USB registry or USB PDs of the last one.
        EventBusProvider.CallFromTestsOnly.setEventBus(new EventBus());
        UsbCliqPdConnectionManager.getInstance().deinit();
        UsbPdRepositoryFactory.CallFromTestsOnly.resetInstance();
    }
}
