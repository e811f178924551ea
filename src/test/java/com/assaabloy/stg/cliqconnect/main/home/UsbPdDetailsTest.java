package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;
import com.assaabloy.stg.cliqconnect.main.details.UsbPdDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.usbpd.UsbPdStandIn;

/** USB PD details: the screen shows the PD's firmware and the key in it. */
@RunWith(RobolectricTestRunner.class)
public class UsbPdDetailsTest {

    @Test
    public void detailsShowThePdAndItsKey() {
        KeyJobsHost phone = new KeyJobsHost();
        UsbPdStandIn.attach(phone.app);
        phone.runUntil(() -> phone.rows().contains(List.of("PD", "PD-0001", "Update")));

        phone.row(1).findViewById(R.id.listrow_detailed_key_container_top).performClick();
        phone.run(500);

        assertTrue(phone.top() instanceof UsbPdDetailsActivity);
        List<String> texts = phone.screenTexts();
        // containsAll ignores order and extra texts, and on failure the message lists every text
        // found on the screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("PD-0001", "3.4.2", "10.2.7", "12:STANDINMKS", "12:7", "KEY-0007", "80%")));
    }
}
