package com.teltetro.sing.midi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A reference to a plugin method (arity, receiver, owner, name, JVM signature, flags): the BLE
 * sink hands each standard SysEx reply to it as (deviceIndex, model, command, address, portGroup,
 * port, payload). The owner's declared method is looked up by name and descriptor when the
 * reference is built, so a renamed or changed method fails as soon as the sink is wired.
 */
public final class o {
  public final Object f;
  public final Method g;

  public o(int arity, Object receiver, Class<?> owner, String name, String signature, int flags,
      int x) {
    f = receiver;
    g = b(owner, name, signature);
  }

  public void a(int deviceIndex, int model, int command, int address, int portGroup, int port,
      byte[] payload) {
    c(f, g, deviceIndex, model, command, address, portGroup, port, payload);
  }

  /** The declared method of owner whose name and descriptor spell signature. */
  static Method b(Class<?> owner, String name, String signature) {
    for (Method m : owner.getDeclaredMethods()) {
      StringBuilder d = new StringBuilder(m.getName()).append('(');
      for (Class<?> p : m.getParameterTypes()) d.append(descriptor(p));
      d.append(')').append(descriptor(m.getReturnType()));
      if (m.getName().equals(name) && d.toString().equals(signature)) {
        m.setAccessible(true);
        return m;
      }
    }
    throw new IllegalStateException("No method " + signature + " in " + owner.getName());
  }

  static void c(Object receiver, Method method, Object... args) {
    try {
      method.invoke(receiver, args);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String descriptor(Class<?> type) {
    if (type.isArray()) return type.getName().replace('.', '/');
    if (!type.isPrimitive()) return "L" + type.getName().replace('.', '/') + ";";
    if (type == boolean.class) return "Z";
    if (type == long.class) return "J";
    if (type == void.class) return "V";
    return String.valueOf(Character.toUpperCase(type.getName().charAt(0)));
  }
}
