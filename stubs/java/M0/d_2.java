/* Replacement for the renamed Kotlin standard library collection-to-array helpers. */
package M0;

import java.util.Collection;

public final class d_2 {
  private d_2() {}

  public static int[] e0(Collection<Integer> values) {
    int[] out = new int[values.size()];
    int i = 0;
    for (Integer value : values) out[i++] = value;
    return out;
  }

  public static byte[] c0(Collection<Byte> values) {
    byte[] out = new byte[values.size()];
    int i = 0;
    for (Byte value : values) out[i++] = value;
    return out;
  }
}
