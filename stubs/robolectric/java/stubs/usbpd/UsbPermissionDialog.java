/*
 * Stand-in for Android's USB permission dialog under Robolectric, whose UsbManager ignores
 * requestPermission: a request for a stand-in PD is put to its user (UsbPdStandIn), who answers
 * through the app's PendingIntent. Registered in robolectric.properties.
 */
package stubs.usbpd;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbPermissionDialog extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        UsbPdStandIn pd = UsbPdStandIn.at(device);
        if (pd != null) {
            pd.askUser(pendingIntent);
        }
    }
}
