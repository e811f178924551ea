package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.usbpd.UsbPdStandIn;

/** USB PD detach: the PD leaves the list. */
@RunWith(RobolectricTestRunner.class)
public class UsbPdDetachTest {

    @Test
    public void detachedPdLeavesTheList() {
        KeyJobsHost phone = new KeyJobsHost();
        UsbPdStandIn pd = UsbPdStandIn.attach(phone.app);
        phone.runUntil(() -> phone.rows().toString().contains("PD-0001"));

        pd.detach();
        phone.runUntil(() -> !phone.rows().toString().contains("PD-0001"));

        // The repository gives null for a serial number it no longer holds.
        assertNull(UsbPdRepositoryFactory.getRepository().get(pd.getSerialNumber()));
        assertFalse(phone.screenTexts().contains("PD-0001"));
    }
}
