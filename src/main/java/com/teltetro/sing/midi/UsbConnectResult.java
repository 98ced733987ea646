/*
 * Pairs connect's outcome with the device id; false with a null id means no such device was
 * attached.
 */
package com.teltetro.sing.midi;

/** The answer of UsbMidiManager.connect. */
public final class UsbConnectResult {
  public final boolean success;
  public final String deviceId;

  public UsbConnectResult(boolean success, String deviceId) {
    this.success = success;
    this.deviceId = deviceId;
  }
}
