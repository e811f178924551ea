package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.usbpd.UsbPdStandIn;

/** USB access refused: the PD's serial number stays unread, so it is neither opened nor listed. */
@RunWith(RobolectricTestRunner.class)
public class UsbPdAccessRefusedTest {

    @Test
    public void refusedPdIsNotListed() {
        KeyJobsHost phone = new KeyJobsHost();
        UsbPdStandIn pd = new UsbPdStandIn(phone.app, "PD-0003", new Version(3, 4, 2), UsbPdStandIn.standardKey(), false);
        pd.attach();

        phone.runUntil(() -> pd.getPermissionRequests() == 1);
        // Two more seconds give any follow-up to the refusal time to happen before the checks.
        phone.run(2000);

        assertTrue(UsbPdRepositoryFactory.getRepository().listAll().isEmpty());
        assertFalse(phone.rows().toString().contains("PD-0003"));
        assertEquals(0, pd.getReceived().size());
    }
}
