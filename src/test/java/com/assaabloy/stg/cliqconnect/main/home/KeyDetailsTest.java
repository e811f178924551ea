/*
 * A Robolectric test creates a simulated key with distinct values, adds it, opens its details by
 * clicking the top of its list row and checks that each reported value appears among the screen's
 * texts.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;
import com.assaabloy.stg.cliqconnect.main.details.KeyDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.blekey.BleKeyStandIn;

/** Key details: the screen shows what the key reported. */
@RunWith(RobolectricTestRunner.class)
public class KeyDetailsTest {

    @Test
    public void detailsShowWhatTheKeyReported() {
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = new BleKeyStandIn(phone.app, "00:CC:11:22:33:77", "KEY-7", "DETAILMKS", 3, 77,
                BleKeyStandIn.defaultKConnect(), "123456", false, 12, "10.3.9", "2.5.0");
        key.advertise();
        phone.addKey(key);

        // The click goes to the row's top container, which opens the details.
        phone.row(1).findViewById(R.id.listrow_detailed_key_container_top).performClick();
        // A fixed 500 ms run, not a wait on a condition.
        phone.run(500);

        assertTrue(phone.top() instanceof KeyDetailsActivity);
        List<String> texts = phone.screenTexts();
        // Several texts map onto constructor arguments: 3 and 77 give 3:77, 77 gives SN77, and
        // 10.3.9 and 2.5.0 are the two firmware versions.
        assertTrue(texts.toString(), texts.containsAll(List.of("KEY-7", "2.5.0 (SN77)", "10.3.9", "1:DETAILMKS", "3:77", "80%")));
    }
}
