package com.teltetro.sing.midi;

import android.bluetooth.BluetoothGatt;

/**
 * The 15 s time limit of a BLE connect attempt: if that gatt is still the sink's and not
 * connected, the sink drops it and reports the device disconnected.
 */
public final class b_2 implements Runnable {
  public final BluetoothGatt f;
  public final BleMidiManager g;

  public b_2(BluetoothGatt f, BleMidiManager g) {
    this.f = f;
    this.g = g;
  }

  @Override
  public void run() {
    if (g.gatt != f || g.connected) return;
    String id = g.deviceId;
    String name = g.deviceName;
    android.util.Log.w("BleMidi", "connect: " + id + " timed out");
    g.disconnect();
    g.stateCallback.d("disconnected", id, name);
  }
}
