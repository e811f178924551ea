/*
 * A Robolectric test adds the standard BLE PD through KeyJobsHost, opens the details of list row 1
 * and checks that the screen's texts include each listed value.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;
import com.assaabloy.stg.cliqconnect.main.details.BlePdDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** BLE PD details: the screen shows the PD's BLE firmware and the key in it. */
@RunWith(RobolectricTestRunner.class)
public class BlePdDetailsTest {

    @Test
    public void detailsShowThePdAndItsKey() {
        KeyJobsHost phone = new KeyJobsHost();
        phone.addBlePd();

        phone.openDetails(1);

        assertTrue(phone.top() instanceof BlePdDetailsActivity);
        List<String> texts = phone.screenTexts();
        // containsAll ignores order and extra texts; the full list is printed in the failure
        // message.
        assertTrue(texts.toString(), texts.containsAll(List.of("00:CC:11:22:33:66", "1.3.0", "10.2.7", "12:STANDINMKS", "12:9", "KEY-0009", "95%")));
    }
}
