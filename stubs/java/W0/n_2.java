/* Replacement for the renamed Kotlin standard library Ref.IntRef: a mutable int, f. */
package W0;

public final class n_2 {
  public int f;
}
