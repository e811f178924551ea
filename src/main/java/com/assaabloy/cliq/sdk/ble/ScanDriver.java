/*
 * Scan operations shared by ScanController and the driver it wraps.
 */
package com.assaabloy.cliq.sdk.ble;

import android.bluetooth.le.ScanFilter;

import java.util.Collection;

interface ScanDriver {

    void startScan(Collection<ScanFilter> scanFilters);

    void stopScan();

    void setIntensity(ScanIntensity newIntensity);
}
