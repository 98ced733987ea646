/* Replacement for the renamed Kotlin standard library empty map. */
package M0;

import java.util.Collections;
import java.util.Map;

public final class m_2 {
  public static final Map<Object, Object> f = Collections.emptyMap();

  private m_2() {}
}
