/*
 * Replacement for the renamed AndroidX ComponentActivity that a Flutter host activity extends: its
 * lifecycle f (moved by its own callbacks), the key counter m and the result registry n.
 */
package b;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.h_2;

import java.util.concurrent.atomic.AtomicInteger;

public class m_2 extends Activity {
  public final androidx.lifecycle.o f = new androidx.lifecycle.o();
  public final AtomicInteger m = new AtomicInteger();
  public final j_2 n = new j_2(this);

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    f.c = h_2.CREATED;
  }

  @Override protected void onStart() {
    super.onStart();
    f.c = h_2.STARTED;
  }

  @Override protected void onResume() {
    super.onResume();
    f.c = h_2.RESUMED;
  }

  @Override protected void onPause() {
    f.c = h_2.STARTED;
    super.onPause();
  }

  @Override protected void onStop() {
    f.c = h_2.CREATED;
    super.onStop();
  }

  @Override protected void onDestroy() {
    f.c = h_2.DESTROYED;
    super.onDestroy();
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    if (!n.a(requestCode, permissions, grantResults)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
