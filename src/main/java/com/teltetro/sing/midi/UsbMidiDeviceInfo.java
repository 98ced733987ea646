package com.teltetro.sing.midi;

/** An attached USB-MIDI device as Dart sees it: id is the system device name. */
public final class UsbMidiDeviceInfo {
  public final String id;
  public final String name;
  public final int vendorId;
  public final int productId;

  public UsbMidiDeviceInfo(int vendorId, int productId, String deviceName, String productName) {
    this.id = deviceName;
    this.name = productName;
    this.vendorId = vendorId;
    this.productId = productId;
  }
}
