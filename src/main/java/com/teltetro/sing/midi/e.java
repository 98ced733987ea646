/*
 * Delivers one hardware chord trigger to Dart on the main thread. It logs the time since the
 * trigger's nanoTime mark, then sends a chordTrigger event with source, note, index, velocity,
 * requested and resulting beats and timestamp when Dart is listening.
 */
package com.teltetro.sing.midi;

import android.util.Log;

import com.teltetro.sing.NativeEnginePlugin;

/**
 * Sends a chordTrigger event to Dart; posted on the main thread by onChordTrigger, it logs the
 * latency from the trigger to the event.
 */
public final class e implements Runnable {
  public final long f;
  public final int g;
  public final int h;
  public final int i;
  public final long j;
  public final NativeEnginePlugin k;
  public final int l;
  public final int m;
  public final W0.n_2 n;

  public e(long f, int g, int h, int i, long j, NativeEnginePlugin k, int l, int m, W0.n_2 n) {
    this.f = f;
    this.g = g;
    this.h = h;
    this.i = i;
    this.j = j;
    this.k = k;
    this.l = l;
    this.m = m;
    this.n = n;
  }

  @Override
  public void run() {
    // f is the System.nanoTime() mark taken at the trigger; for example, 2,500,000 ns later this
    // gives 2500 µs.
    long elapsedMicros = (System.nanoTime() - f) / 1000;
    Log.i("NativeEngine", "ChordLatency kotlin hardware-event index=" + h + " beats=" + n.f
        + " elapsedUs=" + elapsedMicros);
    D0.g_2 bus = k.messageBus;
    // With no listener the event is dropped, though the latency is still logged.
    if (bus == null) return;
    bus.a(M0.o.Y(new L0.c_2("event", "chordTrigger"), new L0.c_2("source", g),
        new L0.c_2("note", l), new L0.c_2("index", h), new L0.c_2("velocity", i),
        new L0.c_2("requestedBeats", m), new L0.c_2("beats", n.f), new L0.c_2("timestamp", j)));
  }
}
