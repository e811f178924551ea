package com.assaabloy.cliq.sdk.ble.communication;

import com.assaabloy.stg.android.util.ImmutableByteArray;

/**
 * Low level interface for communicating with the CLIQ device
 */
public interface BleCliqCommunicationReaderWriter {

    /**
     * reads CLIQ data from device
     *
     * @return true if ok
     *         false if something went wrong
     */
    boolean readCliqData();

    /**
     * Write CLIQ command data to peripheral
     *
     * @param cliqCommand the command
     * @return true if ok
     *         false if something went wrong
     */
    boolean writeCliqData(ImmutableByteArray cliqCommand);
}
