package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.SelectedBleKeyDatabase;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.blekey.BleKeyStandIn;

/** Forget: menu remove on the details of a paired key in range, with its confirmation; the key unpairs. */
@RunWith(RobolectricTestRunner.class)
public class KeyForgetTest {

    @Test
    public void pairedKeyIsUnpairedAndForgotten() {
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = new BleKeyStandIn(phone.app, "00:CC:11:22:33:44", "123456");
        key.advertise();
        phone.addKey(key);

        phone.openDetails(1);
        assertTrue(phone.menu(R.id.item_menu_actions_remove));
        // The remove action must open a confirmation before anything is removed.
        assertFalse(phone.dialogTexts().isEmpty());
        phone.pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits until the main screen is back on top and no row mentions KEY-0042, so the
        // assertions below run only after the removal has finished.
        phone.runUntil(() -> phone.top() instanceof MainActivity && !phone.rows().toString().contains("KEY-0042"));

        assertTrue(key.getReceived().contains("UNPAIR"));
        assertEquals(BluetoothDevice.BOND_NONE, key.getBondState());
        assertFalse(new SelectedBleKeyDatabase().contains(key.address()));
    }
}
