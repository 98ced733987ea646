/* The answer to the BLE permission request: starts the scan when every permission was granted. */
package C0;

import com.teltetro.sing.NativeEnginePlugin;
import com.teltetro.sing.midi.BleMidiManager;

import java.util.Map;
import java.util.function.Consumer;

public final class d_2 implements Consumer<Map<String, Boolean>> {
  public final NativeEnginePlugin f;

  public d_2(NativeEnginePlugin f) { this.f = f; }

  @Override
  public void accept(Map<String, Boolean> granted) {
    if (granted.containsValue(Boolean.FALSE)) {
      android.util.Log.w("NativeEngine", "BLE permissions denied: " + granted);
      return;
    }
    BleMidiManager sink = f.bleMidiSink;
    if (sink != null) sink.startScan();
  }
}
