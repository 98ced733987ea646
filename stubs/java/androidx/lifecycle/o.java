/* Replacement for the renamed AndroidX LifecycleRegistry: the state c and the observers added. */
package androidx.lifecycle;

import java.util.ArrayList;

public final class o {
  public volatile h_2 c = h_2.INITIALIZED;
  public final ArrayList<Object> b = new ArrayList<>();

  public void a(Object observer) {
    b.add(observer);
  }
}
