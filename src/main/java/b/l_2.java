/*
 * Runnables the plugin posts. Kind 1 (chunks, 1, sink) writes each chunk to the BLE-MIDI
 * characteristic without response, on the sink's worker thread. Kind 5 (plugin, 5, bytes) sends
 * a rawSysEx event to Dart on the main thread.
 */
package b;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import com.teltetro.sing.NativeEnginePlugin;
import com.teltetro.sing.midi.BleMidiManager;

import java.util.List;

public final class l_2 implements Runnable {
  public final Object f;
  public final int g;
  public final Object h;

  public l_2(Object f, int g, Object h) {
    this.f = f;
    this.g = g;
    this.h = h;
  }

  @Override
  public void run() {
    if (g == 5) {
      D0.g_2 bus = ((NativeEnginePlugin) f).messageBus;
      if (bus != null) bus.a(M0.o.Y(new L0.c_2("event", "rawSysEx"), new L0.c_2("bytes", h)));
      return;
    }
    BleMidiManager sink = (BleMidiManager) h;
    BluetoothGatt gatt = sink.gatt;
    BluetoothGattCharacteristic ch = sink.midiCharacteristic;
    if (gatt == null || ch == null) return;
    for (Object chunk : (List<?>) f) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        gatt.writeCharacteristic(ch, (byte[]) chunk,
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
      } else {
        ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        ch.setValue((byte[]) chunk);
        gatt.writeCharacteristic(ch);
      }
    }
  }
}
