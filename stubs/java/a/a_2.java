/* Replacement for the renamed Kotlin standard library helpers listOf(x) and createFailure(t). */
package a;

import java.util.Collections;
import java.util.List;

public final class a_2 {
  private a_2() {}

  public static <T> List<T> E(T item) {
    return Collections.singletonList(item);
  }

  /** The failure value of a caught throwable. */
  public static Object o(Throwable t) {
    return new Failure(t);
  }

  static final class Failure {
    final Throwable exception;

    Failure(Throwable exception) { this.exception = exception; }
  }
}
