/* Stand-in for Flutter's BinaryMessenger: the host's byte channel between Dart and the platform. */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
  /** Sends a message from the platform to Dart on the named channel. */
  void send(String channel, ByteBuffer message);

  /** Registers the handler for messages that Dart sends on the named channel. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, BinaryReply reply);
  }

  interface BinaryReply {
    /** Answers one message; null means the channel did not handle it. */
    void reply(ByteBuffer reply);
  }
}
