package com.teltetro.sing.midi;

import java.lang.reflect.Method;

/**
 * A reference to one of the plugin's native dispatch methods (arity, receiver, owner, name, JVM
 * signature, flags, ..., kind: 0 USB, 1 BLE): the sinks hand it each complete MIDI message they
 * receive with the engine handle.
 */
public final class n_2 {
  public final Object f;
  public final Method g;

  public n_2(int arity, Object receiver, Class<?> owner, String name, String signature, int flags,
      int x, int kind) {
    f = receiver;
    g = o.b(owner, name, signature);
  }

  public void a(long handle, byte[] data) {
    o.c(f, g, handle, data);
  }
}
