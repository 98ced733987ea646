/* Replacement for the renamed Kotlin standard library class Pair: two values, f and g. */
package L0;

public final class c_2 {
  public final Object f;
  public final Object g;

  public c_2(Object f, Object g) {
    this.f = f;
    this.g = g;
  }
}
