/*
 * Robolectric tests of adding a BLE key from the main menu. With a simulated key advertising,
 * discovery lists it as CLIQ KEY, and selecting it bonds the key, reads it and stores its address.
 * With nothing in range, discovery stays empty and shows its empty text.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.SelectedBleKeyDatabase;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;
import com.assaabloy.stg.cliqconnect.main.discovery.BleDeviceDiscoveryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.blekey.BleKeyStandIn;

/** Add a key: menu add, the discovery screen lists it, selecting it pairs and keeps it. */
@RunWith(RobolectricTestRunner.class)
public class KeyAddTest {

    @Test
    public void keyInRangeIsListedPairedAndKept() {
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = new BleKeyStandIn(phone.app, "00:CC:11:22:33:44", "123456");
        key.advertise();

        phone.menu(R.id.item_menu_main_add);
        phone.runUntil(() -> !phone.rows().isEmpty());
        assertTrue(phone.top() instanceof BleDeviceDiscoveryActivity);
        // Column 1 of a discovery row is the device name.
        assertEquals("CLIQ KEY", phone.rows().get(0).get(1));

        phone.row(0).performClick();
        // After pairing and reading, the main list shows the key's name, KEY-0042.
        phone.runUntil(() -> phone.top() instanceof MainActivity && phone.rows().toString().contains("KEY-0042"));

        // Row 1 of the main list holds the key.
        List<String> row = phone.rows().get(1);
        assertEquals("KEY-0042", row.get(1));
        assertEquals(BluetoothDevice.BOND_BONDED, key.getBondState());
        // The key must receive exactly these two reads, in this order.
        assertEquals(List.of("RD_MARKING", "RD_KEY_STATUS"), key.getReceived());
        // The address is passed through MacAddress before the lookup, so the stored form must
        // match its toString.
        assertTrue(new SelectedBleKeyDatabase().contains(new MacAddress(key.address()).toString()));
    }

    @Test
    public void nothingInRangeSaysSo() {
        KeyJobsHost phone = new KeyJobsHost();

        phone.menu(R.id.item_menu_main_add);
        // A fixed run, since there is no row to wait for.
        phone.run(3000);

        assertTrue(phone.top() instanceof BleDeviceDiscoveryActivity);
        assertTrue(phone.rows().isEmpty());
        assertTrue(phone.screenTexts().contains(phone.app.getString(R.string.find_devices_empty)));
    }
}
