/* Replacement for the renamed Kotlin standard library maps helpers (mapOf, toMap). */
package M0;

import java.util.LinkedHashMap;
import java.util.Map;

public final class o {
  private o() {}

  /** A map of the pairs, in their order. */
  public static Map<Object, Object> Y(L0.c_2... pairs) {
    return a0(java.util.Arrays.asList(pairs));
  }

  /** A map of the pairs, in their order; a later pair with the same key wins. */
  public static Map<Object, Object> a0(Iterable<L0.c_2> pairs) {
    LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
    for (L0.c_2 pair : pairs) map.put(pair.f, pair.g);
    return map;
  }
}
