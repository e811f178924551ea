package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertNull;

import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.usbpd.UsbPdStandIn;

/** A USB PD with no key in it is listed asking for one; inserting the key identifies it. */
@RunWith(RobolectricTestRunner.class)
public class UsbPdWithoutKeyTest {

    @Test
    public void pdWithoutKeyAsksForOne() {
        KeyJobsHost phone = new KeyJobsHost();
        UsbPdStandIn pd = new UsbPdStandIn(phone.app, "PD-0002", new Version(3, 4, 2), null, true);
        pd.attach();

        phone.runUntil(() -> phone.rows().contains(List.of("PD", "PD-0002", "Insert key...")));
        assertNull(UsbPdRepositoryFactory.getRepository().get("PD-0002").getCliqKey());

        // Inserting the key must fill in the existing repository entry for PD-0002 rather than
        // need a new attach.
        pd.insertKey(UsbPdStandIn.standardKey());
        phone.runUntil(() -> UsbPdRepositoryFactory.getRepository().get("PD-0002").getCliqKey() != null);
    }
}
