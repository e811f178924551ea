/*
 * Checks that BleKeyContainerRepository, BlePdRepository and SelectedBleKeyDatabase keep the
 * selected devices in storage. Each test writes through one or more instances and reads through a
 * new repository, so only stored data, not an object's memory, can satisfy the assertions.
 * ContextProvider gets the Robolectric application before each test and is reset after each one,
 * so no test inherits another's setup.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliqconnect.android.domain.BleIdentity;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.PersistedBleKey;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.SelectedBleKeyDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The selected keys and PDs are persisted: a repository built later (as on the next start) reads
 * what an earlier one stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectedDevicesSurviveRestartTest {

    /**
     * The two key MACs differ only in the last byte; one key is selected and the other only added.
     */
    private static final MacAddress KEY_MAC = new MacAddress("00:11:22:33:44:55");
    private static final MacAddress OTHER_KEY_MAC = new MacAddress("00:11:22:33:44:66");
    private static final MacAddress PD_MAC = new MacAddress("AA:BB:CC:DD:EE:FF");

    @Before
    public void setUp() {
        // The repositories below are built after this call, and only while the application is set.
        ContextProvider.setApplication(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Clears the application again so that the next test starts from its own setUp.
        ContextProvider.CallFromTestsOnly.reset();
    }

    @Test
    public void selectedKeyIsRestoredWithNameAndPairingModeByANewRepository() {
        // The key is both added and selected; its pairing mode is given in the constructor, so it
        // can be checked after the restart.
        BleKeyContainerRepository before = new BleKeyContainerRepository();
        BleKeyContainer key = new BleKeyContainer(new BleIdentity(KEY_MAC, "KEY 123", -70), false,
                BleCliqPairingMode.CENTRAL_INIT);
        before.add(key);
        before.addSelected(key);
        // The second key is only added, never selected, so it must not be restored as selected.
        before.add(new BleKeyContainer(new BleIdentity(OTHER_KEY_MAC, "KEY 456", -70)));

        // A new instance, as at the next start, knows only what the first one stored.
        BleKeyContainerRepository after = new BleKeyContainerRepository();

        assertTrue(after.containsSelected(KEY_MAC));
        assertFalse(after.containsSelected(OTHER_KEY_MAC));
        // Exactly one selected entry, which shows that plain add does not change the stored
        // selection.
        assertEquals(1, after.listSelected().size());
        BleKeyContainer restored = after.nullSafeGetSelected(KEY_MAC);
        assertEquals("KEY 123", restored.getBleName());
        // The pairing mode comes back as it was given, so it is stored along with the name.
        assertEquals(BleCliqPairingMode.CENTRAL_INIT, restored.getPairingMode());
    }

    @Test
    public void keyRemovedFromSelectionStaysRemovedAfterRestart() {
        BleKeyContainerRepository before = new BleKeyContainerRepository();
        BleKeyContainer key = new BleKeyContainer(new BleIdentity(KEY_MAC, "KEY 123", -70));
        before.add(key);
        before.addSelected(key);
        // The removal goes through a third instance, which shows that removeSelected writes to
        // storage and not only to the instance that did the selecting.
        new BleKeyContainerRepository().removeSelected(KEY_MAC);

        BleKeyContainerRepository after = new BleKeyContainerRepository();

        assertFalse(after.containsSelected(KEY_MAC));
        // Removing the only selected key leaves the stored selection empty.
        assertTrue(after.isEmptySelection());
    }

    @Test
    public void putIfExistsRewritesOnlyAKeyThatIsAlreadySelected() {
        BleKeyContainerRepository before = new BleKeyContainerRepository();
        BleKeyContainer key = new BleKeyContainer(new BleIdentity(KEY_MAC, "KEY 123", -70));
        // The key is selected without an earlier add.
        before.addSelected(key);
        // Renaming the object changes only memory; the putIfExists call below is what writes the
        // new name.
        key.setBleName("KEY 999");
        // The entry is found by the MAC's string form; an existing entry is overwritten with the
        // new name.
        new SelectedBleKeyDatabase().putIfExists(KEY_MAC.toString(), new PersistedBleKey(key));
        // A MAC that was never selected is ignored, so putIfExists does not create entries.
        new SelectedBleKeyDatabase().putIfExists(OTHER_KEY_MAC.toString(),
                new PersistedBleKey(new BleKeyContainer(new BleIdentity(OTHER_KEY_MAC, "KEY 456", -70))));

        BleKeyContainerRepository after = new BleKeyContainerRepository();

        // The new name is read back after the restart, and the unselected key is still absent.
        assertEquals("KEY 999", after.nullSafeGetSelected(KEY_MAC).getBleName());
        assertFalse(after.containsSelected(OTHER_KEY_MAC));
    }

    @Test
    public void selectedPdIsRestoredWithNameByANewRepository() {
        BlePdRepository before = new BlePdRepository();
        BlePd pd = new BlePd(new BleIdentity(PD_MAC, "PD 789", -70));
        before.add(pd);
        // The PD is added and selected, as the keys are above.
        before.addSelected(pd);

        BlePdRepository after = new BlePdRepository();

        assertTrue(after.containsSelected(PD_MAC));
        assertEquals(1, after.listSelected().size());
        // The PD's name survives the restart along with its selection.
        assertEquals("PD 789", after.nullSafeGetSelected(PD_MAC).getBleName());
    }

    @Test
    public void pdRemovedFromSelectionStaysRemovedAfterRestart() {
        BlePdRepository before = new BlePdRepository();
        BlePd pd = new BlePd(new BleIdentity(PD_MAC, "PD 789", -70));
        before.add(pd);
        before.addSelected(pd);
        // The plain remove call, not removeSelected, also drops the PD from the stored selection.
        before.remove(PD_MAC);

        BlePdRepository after = new BlePdRepository();

        assertFalse(after.containsSelected(PD_MAC));
        // The selection is empty after the restart, since the only PD was removed.
        assertTrue(after.isEmptySelection());
    }
}
