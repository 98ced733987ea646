/* Replacement for the renamed AndroidX helper ContextCompat.checkSelfPermission. */
package androidx.datastore.preferences.protobuf;

import android.content.Context;
import android.os.Process;

public final class k0_2 {
  private k0_2() {}

  /** The context's permission check for this process. */
  public static int f(Context context, String permission) {
    return context.checkPermission(permission, Process.myPid(), Process.myUid());
  }
}
