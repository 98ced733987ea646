/* Formats a byte as two hex digits for the plugin's log lines (kinds 2 and 3 share the body). */
package c1;

import java.util.function.Function;

public final class g_2 implements Function<Byte, String> {
  public final int f;

  public g_2(int f) { this.f = f; }

  @Override
  public String apply(Byte value) {
    return String.format("%02X", value & 0xFF);
  }
}
