package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdConnectionManager;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.usbpd.UsbPdStandIn;

/** USB PD update: the licence check refuses this app; its error shows and the row leaves busy. */
@RunWith(RobolectricTestRunner.class)
public class UsbPdUpdateTest {

    @Test
    public void updateEndsAtTheLicenceCheck() {
        KeyJobsHost phone = new KeyJobsHost();
        UsbPdStandIn pd = UsbPdStandIn.attach(phone.app);
        phone.runUntil(() -> phone.rows().contains(List.of("PD", "PD-0001", "Update")));
        // Dialogs left over from the attach are dismissed, so the dialog read later holds only the
        // error the update raised.
        phone.screens.dialogs().forEach(android.app.Dialog::dismiss);

        phone.row(1).findViewById(R.id.constraintLayout_button_update).performClick();
        phone.runUntil(() -> phone.rows().contains(List.of("PD", "PD-0001", "Error!")));

        List<String> dialog = phone.dialogTexts();
        assertTrue(dialog.toString(), dialog.contains(phone.app.getString(R.string.error_unknown)));
        assertTrue(dialog.toString(), dialog.contains("(AXUU0)"));
        phone.runUntil(() -> phone.rows().contains(List.of("PD", "PD-0001", "Update")));
        // The connection manager looks up the PD's connection by its serial number.
        assertFalse(UsbCliqPdConnectionManager.getInstance().get(pd.getSerialNumber()).isOperationRunning());
    }
}
