/*
 * Holds the fields of one engine event until the main thread runs it, then hands them to the
 * message bus as one map, with the two ints keyed arg1 and arg2.
 */
package com.teltetro.sing.midi;

import com.teltetro.sing.NativeEnginePlugin;

/** Sends a nativeEvent event to Dart; posted on the main thread by onNativeEvent. */
public final class k_2 implements Runnable {
  public final String f;
  public final int g;
  public final int h;
  public final String i;
  public final double j;
  public final NativeEnginePlugin k;

  /**
   * The arguments come in the order name, arg1, arg2, message, value, plugin; the map puts message
   * before the ints.
   */
  public k_2(String f, int g, int h, String i, double j, NativeEnginePlugin k) {
    this.f = f;
    this.g = g;
    this.h = h;
    this.i = i;
    this.j = j;
    this.k = k;
  }

  @Override
  public void run() {
    D0.g_2 bus = k.messageBus;
    // With no bus set, the event is dropped, not kept for later.
    if (bus == null) return;
    bus.a(M0.o.Y(new L0.c_2("event", "nativeEvent"), new L0.c_2("name", f),
        new L0.c_2("message", i), new L0.c_2("arg1", g), new L0.c_2("arg2", h),
        new L0.c_2("value", j)));
  }
}
