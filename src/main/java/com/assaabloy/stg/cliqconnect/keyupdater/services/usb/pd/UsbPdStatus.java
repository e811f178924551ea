package com.assaabloy.stg.cliqconnect.keyupdater.services.usb.pd;

/**
 * Enum containing the different stages in which a USB PD can live.
 */
public enum UsbPdStatus {
  
  /**
   * In UsbPdService, DISCONNECTED has the same effect as CONNECTING.
   */
  DISCONNECTED,
  CONNECTING,
  IDENTIFYING,
  UPDATING
  
}
