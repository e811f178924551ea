package com.assaabloy.cliq.sdk.ble.key.firmwareupgrade;

import com.assaabloy.stg.android.util.Version;

/**
 * Static information about the key firmware file.
 */
public final class BleCliqKeyFirmwareFileInfo {


    private final static Version version = new Version(2, 5, Integer.valueOf(0));
    private final static Version supportedStackVersion = new Version(2, 1);

    private BleCliqKeyFirmwareFileInfo() {

    }


    /**
     * Returns the version of the key firmware file used.
     *
     * @return the version
     */
    public static Version getVersion() {
        return version;
    }


    /**
     * Returns {@code true} if the provided stack version is supported.
     *
     * @return {@code true} if supported
     */
    public static boolean isStackVersionSupported(Version stackVersion) {
        // Compares major and minor only. 2.1 passes whatever follows it, while 2.2 does not. A
        // null argument throws NullPointerException.
        return stackVersion.getMajor() == supportedStackVersion.getMajor() && stackVersion.getMinor() == supportedStackVersion.getMinor();
    }


}
