/*
 * Reports whether a firmware version is at least 2.5.0; 2.5.0 itself passes, while any 2.4.x
 * version fails.
 */
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.stg.android.util.Version;

final class FirmwareVersionChecks {

    private static final Version MIN_FEATURE_VERSION = new Version(2, 5, 0);

    static boolean isVersionSupported(final Version version) {
        return version.compareTo(MIN_FEATURE_VERSION) >= 0;
    }

}
