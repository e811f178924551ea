package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.blekey.BleKeyStandIn;

/** Key update: the licence check refuses this app; the error dialog shows and the row recovers. */
@RunWith(RobolectricTestRunner.class)
public class KeyUpdateTest {

    @Test
    public void updateEndsAtTheLicenceRefusal() {
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = new BleKeyStandIn(phone.app, "00:CC:11:22:33:55", "123456");
        key.advertise();
        phone.addKey(key);

        phone.row(1).findViewById(R.id.constraintLayout_button_update).performClick();
        phone.runUntil(() -> phone.dialogTexts().contains("(AKUL0)"));

        assertTrue(phone.dialogTexts().contains(phone.app.getString(R.string.error_unknown)));
        assertEquals(List.of("RD_MARKING", "RD_KEY_STATUS"), key.getReceived());
        // Six seconds later the row must read Update again instead of showing the failure.
        phone.run(6000);
        assertTrue(phone.rows().get(1).toString(), phone.rows().get(1).contains("Update"));
    }
}
