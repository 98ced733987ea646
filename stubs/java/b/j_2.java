/*
 * Replacement for the renamed AndroidX ActivityResultRegistry of a host activity: request codes by
 * key (b), containers by key (c), launched keys (d). It asks the activity for permissions and
 * hands the answer to the observers of the key while the lifecycle is at least STARTED.
 */
package b;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class j_2 {
  public final m_2 a;
  public final LinkedHashMap<String, Integer> b = new LinkedHashMap<>();
  public final LinkedHashMap<String, d.e> c = new LinkedHashMap<>();
  public final ArrayList<String> d = new ArrayList<>();

  public j_2(m_2 a) { this.a = a; }

  /** Gives the key a request code unless it has one. */
  public void d(String key) {
    if (!b.containsKey(key)) b.put(key, 0x100 + b.size());
  }

  /** Asks the activity for the permissions in input under the request code. */
  public void b(int requestCode, P.K contract, Object input) {
    a.requestPermissions((String[]) input, requestCode);
  }

  /** The activity's answer; false when the request code is not one of this registry's. */
  public boolean a(int requestCode, String[] permissions, int[] grantResults) {
    for (java.util.Map.Entry<String, Integer> entry : b.entrySet()) {
      if (entry.getValue() != requestCode) continue;
      String key = entry.getKey();
      d.remove(key);
      d.e container = c.get(key);
      if (container != null && container.a.c.compareTo(androidx.lifecycle.h_2.STARTED) >= 0) {
        for (d.c_2 observer : container.b) observer.a(permissions, grantResults);
      }
      return true;
    }
    return false;
  }
}
