package com.teltetro.sing.midi;

import android.util.Log;

import com.teltetro.sing.NativeEnginePlugin;

/** A sink's connection-state callback (kind 0 BLE, 1 USB): forwards each state to the plugin. */
public final class h_2 {
  public final NativeEnginePlugin f;
  public final int g;

  public h_2(NativeEnginePlugin f, int g) {
    this.f = f;
    this.g = g;
  }

  public void d(String state, String deviceId, String name) {
    Log.i(g == 0 ? "BleMidi" : "UsbMidi", "state " + state + " device=" + deviceId);
    NativeEnginePlugin.postConnectionState(state, deviceId, f, name);
  }
}
