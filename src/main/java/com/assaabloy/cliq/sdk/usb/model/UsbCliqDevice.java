package com.assaabloy.cliq.sdk.usb.model;

import com.assaabloy.stg.android.util.Version;

import java.io.Serializable;

 /**
  * Extends Serializable, so implementations must keep all their fields serializable.
  */
 public interface UsbCliqDevice extends Serializable
{

    /**
     * Returns the PD firmware version.
     * @return the PD firmware version.
     */
    Version getFirmwareVersion();
}
