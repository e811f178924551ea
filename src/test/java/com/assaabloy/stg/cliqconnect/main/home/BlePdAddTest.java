/*
 * A Robolectric test runs the add flow against a simulated BLE PD: it advertises, the add menu
 * opens discovery, and clicking the listed row must bring back MainActivity with the PD's row
 * offering Update. KeyJobsHost drives the screens and the passing time, and runUntil waits on a
 * condition instead of a fixed delay.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.SelectedBlePdDatabase;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;
import com.assaabloy.stg.cliqconnect.main.discovery.BleDeviceDiscoveryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.blepd.BlePdStandIn;

/** Add a BLE PD: the discovery screen lists it; selecting it keeps it, connects it and identifies its key. */
@RunWith(RobolectricTestRunner.class)
public class BlePdAddTest {

    @Test
    public void pdInRangeIsListedKeptAndConnected() {
        KeyJobsHost phone = new KeyJobsHost();
        BlePdStandIn pd = new BlePdStandIn(phone.app, "00:CC:11:22:33:66", "1.3.0", BlePdStandIn.standardKey());
        pd.advertise();

        phone.menu(R.id.item_menu_main_add);
        phone.runUntil(() -> !phone.rows().isEmpty());
        assertTrue(phone.top() instanceof BleDeviceDiscoveryActivity);
        // A discovery row reads as its type, then its address.
        assertEquals(List.of("PD", "00:CC:11:22:33:66"), phone.rows().get(0));

        phone.row(0).performClick();
        phone.runUntil(() -> phone.top() instanceof MainActivity
                && phone.rows().contains(List.of("PD", "00:CC:11:22:33:66", "Update")));

        assertTrue(new SelectedBlePdDatabase().contains("00:CC:11:22:33:66"));
        // The exact commands the PD received, in order; any extra, missing or reordered command
        // fails the test.
        assertEquals(List.of("INDICATION 3 2", "RD_MARKING", "REQ_PRES", "REQ_VER", "REQ_DIAG", "INDICATION 3 1"),
                pd.getReceived());
        // The connection LED must end at indication 1.
        assertEquals(1, pd.getIndication(BlePdStandIn.CONNECTION_LED));
    }
}
