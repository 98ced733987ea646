/* Replacement for the renamed AndroidX ActivityResultLauncher: the registry, key and contract. */
package d;

public final class f_2 {
  public final b.j_2 g;
  public final String h;
  public final P.K i;

  public f_2(b.j_2 g, String h, P.K i) {
    this.g = g;
    this.h = h;
    this.i = i;
  }
}
