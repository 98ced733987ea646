/* Replacement for the renamed Kotlin standard library array helpers (asList, copyOfRange, plus, joinToString). */
package M0;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public final class c_2 {
  private c_2() {}

  public static List<Object> c0(Object[] values) {
    return Arrays.asList(values);
  }

  public static byte[] Z(byte[] bytes, int from, int to) {
    return Arrays.copyOfRange(bytes, from, to);
  }

  public static byte[] b0(byte[] first, byte[] second) {
    byte[] out = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, out, first.length, second.length);
    return out;
  }

  /**
   * Joins the bytes as text. Bit 0 of mask means the separator took its default ", ", bits 1 and
   * 2 that the prefix and postfix took theirs (none); a null prefix or postfix also means none.
   */
  public static String a0(byte[] bytes, CharSequence separator, CharSequence prefix,
      CharSequence postfix, Function<Byte, String> transform, int mask) {
    if ((mask & 1) != 0) separator = ", ";
    if ((mask & 2) != 0 || prefix == null) prefix = "";
    if ((mask & 4) != 0 || postfix == null) postfix = "";
    StringBuilder out = new StringBuilder(prefix);
    for (int i = 0; i < bytes.length; i++) {
      if (i > 0) out.append(separator);
      out.append(transform != null ? transform.apply(bytes[i]) : String.valueOf(bytes[i]));
    }
    return out.append(postfix).toString();
  }
}
