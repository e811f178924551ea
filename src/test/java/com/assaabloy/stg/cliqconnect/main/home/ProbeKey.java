package com.assaabloy.stg.cliqconnect.main.home;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.StandIns;
import stubs.blekey.BleKeyStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProbeKey {

    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = StandIns.bringUpNearby(phone.app);
        phone.addKey(key);
        System.out.println("PROBE upgrade offered " + phone.rowMenu(1, R.id.item_menu_actions_upgrade_ble_fw));
        System.out.println("PROBE dialogs " + phone.dialogTexts());
        phone.pressDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 20; i++) {
            phone.run(500);
            System.out.println("PROBE " + i + " dialogs " + phone.dialogTexts() + " rows " + phone.rows() + " fw " + key.getBleFirmwareVersion());
        }
    }
}
