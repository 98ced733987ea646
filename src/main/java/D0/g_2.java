/* The event sink of the event channel: sends each event to Dart as a success envelope. */
package D0;

import io.flutter.plugin.common.StandardMethodCodec;

public final class g_2 {
  public final C0.b_2 f;

  public g_2(C0.b_2 f) { this.f = f; }

  public void a(Object event) {
    f.g.send(f.h_3, StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(event));
  }
}
