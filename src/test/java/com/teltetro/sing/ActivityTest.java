/*
 * Robolectric tests of how the plugin follows the activity lifecycle. Each attach to an activity
 * registers the permission launcher with it, and a detach for a configuration change drops the
 * launcher. setScreenAwake toggles FLAG_KEEP_SCREEN_ON only while an activity is attached.
 * Detaching from the engine stops the BLE worker, closes the USB connection, unregisters the USB
 * receiver and leaves calls failing as they do before initEngine.
 */
package com.teltetro.sing;

import static com.teltetro.sing.EngineTest.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbManager;
import android.view.WindowManager;

import com.teltetro.sing.midi.BleMidiManager;
import com.teltetro.sing.midi.UsbMidiManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activity binding, the screen wake lock and teardown. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
  /**
   * Each test gets its own host; no engine is initialised until a test calls initEngine itself.
   */
  final ExampleHost host = ExampleHost.start();

  @Test
  public void eachAttachRegistersALauncherWithTheHostsRegistry() {
    b.m_2 first = host.activity.get();
    // The first launcher's key must be activity_rq#0 and must be present in the attached
    // activity's map.
    assertEquals("activity_rq#0", host.plugin.permissionLauncher.h);
    assertTrue(first.n.b.containsKey("activity_rq#0"));
    // A detach for a configuration change drops the launcher instead of keeping it for the next
    // activity.
    host.plugin.onDetachedFromActivityForConfigChanges();
    assertNull(host.plugin.permissionLauncher);
    b.m_2 second = Robolectric.buildActivity(b.m_2.class).create().get();
    // Reattaching to a new activity builds a new launcher, and the test looks its key up rather
    // than assuming #0.
    host.plugin.onReattachedToActivityForConfigChanges(() -> second);
    assertSame(second.n, host.plugin.permissionLauncher.g);
    assertEquals(1, second.m.get());
    assertTrue(second.n.b.containsKey(host.plugin.permissionLauncher.h));
    // After a full detach the activity is cleared, and attaching a plain Activity is expected to
    // leave no launcher.
    host.plugin.onDetachedFromActivity();
    assertNull(host.plugin.activity);
    host.plugin.onAttachedToActivity(() -> Robolectric.buildActivity(Activity.class).create().get());
    assertNull(host.plugin.permissionLauncher);
    // Attaching the first activity again is expected to throw IllegalStateException.
    assertThrows(IllegalStateException.class, () -> host.plugin.onAttachedToActivity(() -> first));
  }

  @Test
  public void setScreenAwakeKeepsTheScreenOnWhileEnabled() {
    int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    // The flag is checked by masking, since the window carries other flags too.
    assertEquals(true, host.call("setScreenAwake", args("enabled", true)));
    assertEquals(flags, host.activity.get().getWindow().getAttributes().flags & flags);
    // A missing enabled argument clears the flag, and the call still answers true.
    assertEquals(true, host.call("setScreenAwake", args()));
    assertEquals(0, host.activity.get().getWindow().getAttributes().flags & flags);
    host.plugin.onDetachedFromActivity();
    // With no activity attached the call answers false instead of failing.
    assertEquals(false, host.call("setScreenAwake", args("enabled", true)));
  }

  @Test
  public void detachingFromTheEngineReleasesEverything() throws Exception {
    // The engine is initialised and a USB device connected first, so there is a live connection,
    // receiver and BLE worker to tear down.
    host.call("initEngine", null);
    // The second argument grants USB permission up front, so connectDevice can open the device.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
        .addOrUpdateUsbDevice(UsbMidiTest.device(UsbMidiTest.ID, true, "Keys"), true);
    host.call("connectDevice", args("type", "usb", "deviceId", UsbMidiTest.ID));
    // The sinks are read before detaching because teardown nulls the plugin's bleMidiSink field.
    BleMidiManager ble = host.plugin.bleMidiSink;
    UsbMidiManager usb = host.plugin.usbMidiSink;
    host.plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), host));
    // The BLE worker thread is joined for up to 5 s and must have exited, not just been signalled.
    ble.workerThread.join(5000);
    assertFalse(ble.workerThread.isAlive());
    assertNull(usb.connection);
    // The USB sink's broadcast receiver must no longer be registered with the application.
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
        .noneMatch(wrapper -> wrapper.broadcastReceiver == usb.receiver));
    assertNull(host.plugin.bleMidiSink);
    // After teardown, start reports ENGINE_NOT_INIT and noteOn INVALID_PARAMS, the same codes as
    // before initEngine.
    assertEquals("ENGINE_NOT_INIT", EngineTest.error(host, "start", null));
    assertEquals("INVALID_PARAMS", EngineTest.error(host, "noteOn", args("channel", 0, "note", 60, "velocity", 90)));
  }
}
