/* Replacement for the renamed Kotlin standard library String.toIntOrNull. */
package d1;

public final class h_2 {
  private h_2() {}

  public static Integer b0(String text) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
