/*
 * A Robolectric test adds a simulated BLE PD created with no key and checks that the app asks for
 * presence but not for the version and offers no Update. It then inserts the standard key and
 * expects the version request, the Update row and a different connection LED.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.blepd.BlePdStandIn;

/** A BLE PD with no key: it is not identified (no update offered) until a key is inserted. */
@RunWith(RobolectricTestRunner.class)
public class BlePdWithoutKeyTest {

    @Test
    public void identifiedOnlyOnceAKeyIsIn() {
        KeyJobsHost phone = new KeyJobsHost();
        BlePdStandIn pd = new BlePdStandIn(phone.app, "00:CC:11:22:33:66", "1.3.0", null);
        pd.advertise();
        phone.menu(R.id.item_menu_main_add);
        phone.runUntil(() -> !phone.rows().isEmpty());
        phone.row(0).performClick();
        // Waiting for REQ_PRES proves the app reached the presence check before the fixed run
        // below.
        phone.runUntil(() -> pd.getReceived().contains("REQ_PRES"));
        // 5000 more ms give the app room to send REQ_VER, so its absence below means something.
        phone.run(5000);

        assertFalse(phone.rows().toString(), phone.rows().toString().contains("Update"));
        assertFalse(pd.getReceived().contains("REQ_VER"));
        // Without a key the connection LED is at indication 2; after insertion it must move to 1.
        assertEquals(2, pd.getIndication(BlePdStandIn.CONNECTION_LED));

        pd.insertKey(BlePdStandIn.standardKey());
        phone.runUntil(() -> phone.rows().contains(List.of("PD", "00:CC:11:22:33:66", "Update")));
        assertTrue(pd.getReceived().contains("REQ_VER"));
        assertEquals(1, pd.getIndication(BlePdStandIn.CONNECTION_LED));
    }
}
