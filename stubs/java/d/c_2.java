/* Replacement for the renamed AndroidX result registry observer: hands a parsed result to its callback. */
package d;

import java.util.Map;
import java.util.function.Consumer;

public final class c_2 {
  public final b.j_2 f;
  public final String g;
  public final Consumer<Map<String, Boolean>> h;
  public final P.K i;

  public c_2(b.j_2 f, String g, Consumer<Map<String, Boolean>> h, P.K i) {
    this.f = f;
    this.g = g;
    this.h = h;
    this.i = i;
  }

  public void a(String[] permissions, int[] grantResults) {
    h.accept(i.a(permissions, grantResults));
  }
}
