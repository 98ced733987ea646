package com.teltetro.sing.midi;

import com.teltetro.sing.NativeEnginePlugin;

/** Sends a connectionState event to Dart; posted on the main thread by postConnectionState. */
public final class j_2 implements Runnable {
  public final String f;
  public final String g;
  public final String h;
  public final NativeEnginePlugin i;

  public j_2(String f, String g, String h, NativeEnginePlugin i) {
    this.f = f;
    this.g = g;
    this.h = h;
    this.i = i;
  }

  @Override
  public void run() {
    D0.g_2 bus = i.messageBus;
    if (bus == null) return;
    bus.a(M0.o.Y(new L0.c_2("event", "connectionState"), new L0.c_2("state", f),
        new L0.c_2("deviceId", g), new L0.c_2("name", h)));
  }
}
