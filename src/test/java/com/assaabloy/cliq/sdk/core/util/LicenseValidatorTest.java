/*
 * Checks LicenseValidator.isValid for a package name and an MKS id under Robolectric.
 */
package com.assaabloy.cliq.sdk.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.cliq.sdk.core.model.MksName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseValidatorTest {

    /**
     * An MKS with number 12 and name "ABC", which this test expects to be unknown to the
     * validator.
     */
    private final MksId unknownMks = new MksId(12, MksName.fromString("ABC"));

    @Test
    public void refusesThisAppsPackageWithAnUnknownMks() {
        // The Robolectric application's package name, the package that this app itself runs under.
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        assertFalse(LicenseValidator.isValid(packageName, unknownMks));
    }

    @Test
    public void acceptsAListedPackageWhateverTheMks() {
        // A null MKS is still accepted for this package, so for it the result does not depend on
        // the MKS.
        assertTrue(LicenseValidator.isValid("com.assaabloy.cliq.sdk.testapp", null));
    }
}
