/*
 * Entry point for a launcher or a test: StandIns.bringUpNearby(context) brings the BLE device
 * stand-ins of stubs/ into range of the phone under Robolectric (call it after the app is
 * created): a BLE key (PIN 123456, deactivated, BLE firmware 2.4.0 so that the upgrade to the
 * shipped 2.5.0 image is offered) at 00:CC:11:22:33:44, and a BLE PD holding a key at 00:CC:11:22:33:66.
 */
package stubs;

import android.content.Context;

import stubs.blekey.BleKeyStandIn;
import stubs.blepd.BlePdStandIn;

public final class StandIns {

    private StandIns() {
    }

    public static BleKeyStandIn bringUpNearby(Context context) {
        BleKeyStandIn key = new BleKeyStandIn(context, "00:CC:11:22:33:44", "KEY-0042", "STANDINMKS", 12, 42,
                BleKeyStandIn.defaultKConnect(), "123456", false, 16, "10.2.7", "2.4.0");
        key.advertise();
        new BlePdStandIn(context, "00:CC:11:22:33:66", "1.3.0", BlePdStandIn.standardKey()).advertise();
        return key;
    }
}
