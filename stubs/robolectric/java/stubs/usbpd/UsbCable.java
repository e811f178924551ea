/*
 * Stand-in for the USB cable under Robolectric, whose UsbDeviceConnection writes every bulk
 * transfer into one pipe: for a stand-in PD (UsbPdStandIn) the OUT endpoint carries the host's
 * bytes to the PD and the IN endpoint its replies back. Registered in robolectric.properties.
 */
package stubs.usbpd;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbCable extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection connection;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbPdStandIn pd = UsbPdStandIn.at(ReflectionHelpers.<UsbDevice>getField(connection, "mDevice"));
        if (pd == null) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN ? pd.read(buffer, length) : pd.write(buffer, length);
    }
}
