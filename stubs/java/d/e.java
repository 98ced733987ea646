/* Replacement for the renamed AndroidX result registry's per-key container: a lifecycle and its observers. */
package d;

import java.util.ArrayList;

public final class e {
  public final androidx.lifecycle.o a;
  public final ArrayList<c_2> b = new ArrayList<>();

  public e(androidx.lifecycle.o a) { this.a = a; }
}
