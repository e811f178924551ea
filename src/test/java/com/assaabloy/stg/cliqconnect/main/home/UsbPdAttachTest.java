package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;

import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.usbpd.UsbPdStandIn;

/** USB PD attach: USB access is asked for and given, and the PD is listed with the key in it. */
@RunWith(RobolectricTestRunner.class)
public class UsbPdAttachTest {

    @Test
    public void attachedPdIsListedWithTheKeyInIt() {
        KeyJobsHost phone = new KeyJobsHost();

        UsbPdStandIn pd = UsbPdStandIn.attach(phone.app);
        phone.runUntil(() -> phone.rows().contains(List.of("PD", "PD-0001", "Update")));

        assertEquals(1, pd.getPermissionRequests());
        // Only the first three commands are checked, and in this order; any later commands are
        // not.
        assertEquals(List.of("REQ_VER", "RD_MARKING", "RD_KEY_STATUS"), pd.getReceived().subList(0, 3));
        CliqKey key = keyIn(pd);
        assertEquals("KEY-0007", key.getMarking());
        assertEquals(12, key.getCliqIdentity().getGr());
        assertEquals(7, key.getCliqIdentity().getUid());
    }

    /**
     * Looks the PD up by serial number in the repository and gives null when it is not there.
     */
    private static CliqKey keyIn(UsbPdStandIn pd) {
        UsbPd usbPd = UsbPdRepositoryFactory.getRepository().get(pd.getSerialNumber());
        return usbPd == null ? null : usbPd.getCliqKey();
    }
}
