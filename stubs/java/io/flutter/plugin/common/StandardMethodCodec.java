/*
 * Stand-in for Flutter's StandardMethodCodec. Instead of Flutter's wire format it serializes the
 * Java values the channels carry (Integer, Double, Boolean, String, byte[], List, Map) with Java
 * serialization: a call is [method, arguments], a success envelope [true, result], an error
 * envelope [false, code, message, details].
 */
package io.flutter.plugin.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

public final class StandardMethodCodec {
  public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

  private StandardMethodCodec() {}

  public ByteBuffer encodeMethodCall(MethodCall call) {
    return encode(new Object[] {call.method, call.arguments});
  }

  public MethodCall decodeMethodCall(ByteBuffer message) {
    Object[] parts = decode(message);
    return new MethodCall((String) parts[0], parts[1]);
  }

  public ByteBuffer encodeSuccessEnvelope(Object result) {
    return encode(new Object[] {Boolean.TRUE, result});
  }

  public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
    return encode(new Object[] {Boolean.FALSE, code, message, details});
  }

  /** Returns the result of a success envelope; throws FlutterException for an error envelope. */
  public Object decodeEnvelope(ByteBuffer envelope) {
    Object[] parts = decode(envelope);
    if ((Boolean) parts[0]) return parts[1];
    throw new FlutterException((String) parts[1], (String) parts[2], parts[3]);
  }

  private static ByteBuffer encode(Object[] parts) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(parts);
    } catch (IOException e) {
      throw new IllegalArgumentException("Value not supported by the codec", e);
    }
    ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size());
    buffer.put(bytes.toByteArray()).flip();
    return buffer;
  }

  private static Object[] decode(ByteBuffer buffer) {
    byte[] bytes = new byte[buffer.remaining()];
    buffer.duplicate().get(bytes);
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return (Object[]) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalArgumentException("Message corrupted", e);
    }
  }
}
