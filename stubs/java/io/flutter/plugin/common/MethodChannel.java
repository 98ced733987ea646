/*
 * Stand-in for Flutter's MethodChannel: registers a handler on the messenger that decodes each call
 * with StandardMethodCodec, runs the handler and replies with the encoded envelope.
 */
package io.flutter.plugin.common;

public final class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(final MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
      // An exception thrown by the handler escapes in this stub, whereas Flutter's MethodChannel
      // catches it and replies with an error envelope.
      handler.onMethodCall(codec.decodeMethodCall(message), new Result() {
        @Override public void success(Object result) { reply.reply(codec.encodeSuccessEnvelope(result)); }

        @Override public void error(String code, String message, Object details) {
          reply.reply(codec.encodeErrorEnvelope(code, message, details));
        }

        @Override public void notImplemented() { reply.reply(null); }
      });
    });
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
