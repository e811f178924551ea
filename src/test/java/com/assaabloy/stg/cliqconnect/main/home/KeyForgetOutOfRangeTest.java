package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.SelectedBleKeyDatabase;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.blekey.BleKeyStandIn;

/** Forget a key that is not connected (out of range): it leaves the list without being asked to unpair. */
@RunWith(RobolectricTestRunner.class)
public class KeyForgetOutOfRangeTest {

    @Test
    public void keyOutOfRangeIsForgotten() {
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = new BleKeyStandIn(phone.app, "00:CC:11:22:33:45", "123456");
        key.advertise();
        phone.addKey(key);
        key.leaveRange();
        phone.run(10000);

        phone.openDetails(1);
        assertTrue(phone.menu(R.id.item_menu_actions_remove));
        phone.pressDialog(DialogInterface.BUTTON_POSITIVE);
        // The second confirmation: the key cannot be told, it must be unpaired on the key too.
        phone.runUntil(() -> String.join(" ", phone.dialogTexts()).contains("not connected"));
        phone.pressDialog(DialogInterface.BUTTON_POSITIVE);
        phone.runUntil(() -> phone.top() instanceof MainActivity && phone.rows().size() < 2);

        assertFalse(key.getReceived().contains("UNPAIR"));
        assertFalse(new SelectedBleKeyDatabase().contains(key.address()));
    }
}
