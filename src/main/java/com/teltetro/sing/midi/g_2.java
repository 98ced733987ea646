package com.teltetro.sing.midi;

import android.os.Handler;
import android.os.Looper;

import com.teltetro.sing.NativeEnginePlugin;

/**
 * A sink's device callback: kind 0 reports a BLE device found by the scan, kinds 1 and 2 a USB
 * device attached or detached, each as an event to Dart on the main thread.
 */
public final class g_2 {
  public final NativeEnginePlugin f;
  public final int g;

  public g_2(NativeEnginePlugin f, int g) {
    this.f = f;
    this.g = g;
  }

  public void a(String deviceId, String name) {
    final String event = g == 0 ? "bleDeviceFound" : g == 1 ? "usbDeviceAttached" : "usbDeviceDetached";
    new Handler(Looper.getMainLooper()).post(() -> {
      D0.g_2 bus = f.messageBus;
      if (bus != null) {
        bus.a(M0.o.Y(new L0.c_2("event", event), new L0.c_2("deviceId", deviceId),
            new L0.c_2("name", name)));
      }
    });
  }
}
