/*
 * The event channel "teltetro.engine/events" (built from a messenger: g is the messenger, h_3 the
 * channel name) and its message handler (built from a channel and the plugin): Dart's "listen"
 * gives the plugin an event sink, "cancel" takes it away.
 */
package C0;

import com.teltetro.sing.NativeEnginePlugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;

public final class b_2 implements BinaryMessenger.BinaryMessageHandler {
  public final BinaryMessenger g;
  public final String h_3;
  public final b_2 i;
  public final NativeEnginePlugin j;

  public b_2(BinaryMessenger messenger) {
    g = messenger;
    h_3 = "teltetro.engine/events";
    i = null;
    j = null;
  }

  public b_2(b_2 channel, NativeEnginePlugin plugin) {
    g = channel.g;
    h_3 = channel.h_3;
    i = channel;
    j = plugin;
  }

  @Override
  public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
    StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
    MethodCall call = codec.decodeMethodCall(message);
    if ("listen".equals(call.method)) {
      j.messageBus = new D0.g_2(i);
    } else if ("cancel".equals(call.method)) {
      j.messageBus = null;
    } else {
      reply.reply(null);
      return;
    }
    reply.reply(codec.encodeSuccessEnvelope(null));
  }
}
