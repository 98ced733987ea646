/* Replacement for the renamed Kotlin standard library empty list. */
package M0;

import java.util.Collections;
import java.util.List;

public final class l_2 {
  public static final List<Object> f = Collections.emptyList();

  private l_2() {}
}
