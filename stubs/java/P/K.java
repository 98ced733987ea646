/* Replacement for the renamed AndroidX contract RequestMultiplePermissions (kind 1). */
package P;

import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class K {
  public final int f;

  public K(int f) { this.f = f; }

  /** Turns the permissions asked for and their grant results into permission -> granted. */
  public Map<String, Boolean> a(String[] permissions, int[] grantResults) {
    LinkedHashMap<String, Boolean> out = new LinkedHashMap<>();
    for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
      out.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
    }
    return out;
  }

  @Override public String toString() { return "RequestMultiplePermissions"; }
}
