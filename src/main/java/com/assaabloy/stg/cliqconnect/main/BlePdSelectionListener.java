/*
 * Callback that is handed a BlePd in order to show its key details.
 */
package com.assaabloy.stg.cliqconnect.main;

import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;

public interface BlePdSelectionListener
{
    void showKeyDetails(BlePd blePd);
}
