/*
 * Receives scan started, stopped and failed events, and each scan result.
 */
package com.assaabloy.cliq.sdk.ble;

import android.bluetooth.le.ScanResult;

interface ScanStateListener {

    void onScanStopped();

    void onScanStarted();

    void onScanResult(ScanResult result);

    void onScanFailed(int errCode);

}
