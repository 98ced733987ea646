/*
 * Robolectric tests of the BLE-MIDI sink, driven through the plugin's method channel and the
 * Bluetooth shadows. The helpers grant permissions, feed scan results, play a GATT connection that
 * offers the MIDI service and push notifications, and events() drains the Dart events after idling
 * the main looper. The tests cover scan reporting and permission gating, the connection states and
 * the 15-second connect timeout, the decoding of notification packets into SysEx replies and
 * engine MIDI, and the splitting of writes by the MTU on the send path.
 */
package com.teltetro.sing;

import static com.teltetro.sing.EngineTest.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.teltetro.sing.midi.BleMidiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** BLE-MIDI: scan and permissions, connect, receive and send, on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleMidiTest {
  /**
   * A fixed address for the shadow device; connected() and the timeout test connect by this id.
   */
  static final String ADDRESS = "00:11:22:33:44:55";
  final ExampleHost host = EngineTest.ready();
  /**
   * Read once after initEngine, so each test works on the sink that ready() created.
   */
  final BleMidiManager sink = host.plugin.bleMidiSink;

  /**
   * Grants both runtime permissions that startBleScan requests, so the scan starts without a
   * request.
   */
  static void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
  }

  static ShadowBluetoothLeScanner scanner() {
    return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
  }

  /** The device the scan finds. */
  void found() {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
    shadowOf(device).setName("Keys");
    // The same result is delivered twice so the tests can check that a device is reported only
    // once.
    for (int i = 0; i < 2; i++) {
      scanner().getScanCallbacks().iterator().next().onScanResult(1, new ScanResult(device, null, -50, 0));
    }
  }

  /**
   * Runs the posted main-thread work first, because events reach Dart through Handler posts. It
   * then returns the value under the given key from each event and clears the list, so the next
   * call sees only new events.
   */
  List<Object> events(String key) {
    ExampleHost.idle();
    List<Object> values = new ArrayList<>();
    for (Object event : host.events) values.add(((Map<?, ?>) event).get(key));
    host.events.clear();
    return values;
  }

  /** Scans, connects and lets the device offer the BLE-MIDI service. */
  BluetoothGattCharacteristic connected() {
    grant();
    host.call("startBleScan", null);
    found();
    host.call("connectBleDevice", args("deviceId", ADDRESS));
    // A service with the MIDI characteristic (write without response, notify) and its notify
    // descriptor, so that service discovery finds it and notifications can be enabled.
    BluetoothGattService service = new BluetoothGattService(BleMidiManager.SERVICE, 0);
    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(BleMidiManager.CHARACTERISTIC,
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    ch.addDescriptor(new BluetoothGattDescriptor(BleMidiManager.NOTIFY_DESCRIPTOR, 0));
    service.addCharacteristic(ch);
    // These steps act on the shadow of the gatt the sink opened, so connectBleDevice must run
    // before them.
    shadowOf(sink.gatt).addDiscoverableService(service);
    shadowOf(sink.gatt).allowCharacteristicNotification(ch);
    // This connection change moves the sink from connecting to connected.
    shadowOf(sink.gatt).notifyConnection(ADDRESS);
    return ch;
  }

  /**
   * Takes ints so that values from 0x80 up need no casts, then delivers them through
   * onCharacteristicChanged as a notification would arrive.
   */
  void notify(BluetoothGattCharacteristic ch, int... packet) {
    byte[] bytes = new byte[packet.length];
    for (int i = 0; i < packet.length; i++) bytes[i] = (byte) packet[i];
    shadowOf(sink.gatt).getGattCallback().onCharacteristicChanged(sink.gatt, ch, bytes);
  }

  @Test
  public void scanWithPermissionsReportsEachDeviceOnce() {
    grant();
    assertEquals(true, host.call("startBleScan", null));
    found();
    // Two scan results for one address yield a single bleDeviceFound event.
    assertEquals(Arrays.asList("bleDeviceFound"), new ArrayList<>(events("event")));
    assertEquals(true, host.call("stopBleScan", null));
    // Stopping the scan removes its callback from the scanner.
    assertTrue(scanner().getScanCallbacks().isEmpty());
  }

  @Test
  public void missingPermissionsAreAskedAndOnlyAFullGrantScans() {
    ShadowActivity activity = shadowOf(host.activity.get());
    host.call("startBleScan", null);
    ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
    assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
        Arrays.asList(request.requestedPermissions));
    // Before the grant no scan starts; the request lists BLUETOOTH_SCAN and then
    // BLUETOOTH_CONNECT.
    assertTrue(scanner().getScanCallbacks().isEmpty());
    // A partial grant, with scan granted and connect denied, still leaves the scanner idle.
    host.activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertTrue(scanner().getScanCallbacks().isEmpty());
    // A second request granted in full starts exactly one scan.
    host.call("startBleScan", null);
    request = activity.getLastRequestedPermission();
    host.activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    assertEquals(1, scanner().getScanCallbacks().size());
  }

  @Test
  public void withoutAnActivityTheScanStartsAtOnce() {
    // Once detached from the activity, startBleScan starts the scan at once, with no request and
    // no grant.
    host.plugin.onDetachedFromActivity();
    host.call("startBleScan", null);
    assertEquals(1, scanner().getScanCallbacks().size());
  }

  @Test
  public void connectReportsEachStateAndDisconnectClearsTheSpeaker() {
    // Connecting to an address the scan never found reports disconnected straight away.
    host.call("connectBleDevice", args("deviceId", "AA:BB:CC:DD:EE:FF"));
    assertEquals(Arrays.asList("disconnected"), events("state"));
    connected();
    // The first value is null because the bleDeviceFound event has no state key; connecting and
    // connected follow.
    assertEquals(Arrays.asList(null, "connecting", "connected"), events("state"));
    assertTrue(sink.connected);
    // The sink ends up with an MTU of 517 once connected.
    assertEquals(517, sink.mtu);
    host.call("setSpeakerConnected", args("connected", true));
    // Disconnecting also clears the speaker flag set just before.
    assertEquals(true, host.call("disconnectBle", null));
    assertEquals(Arrays.asList("disconnected"), events("state"));
    assertFalse(host.plugin.speakerConnected);
    // A call with no deviceId is rejected with INVALID_PARAMS.
    assertEquals("INVALID_PARAMS", EngineTest.error(host, "connectBleDevice", args()));
  }

  @Test
  public void anAttemptWithNoLinkIsDroppedAfter15Seconds() {
    grant();
    host.call("startBleScan", null);
    found();
    host.call("connectBleDevice", args("deviceId", ADDRESS));
    BluetoothGatt gatt = sink.gatt;
    // At 14 s the attempt is still pending, and only connecting has been reported after the found
    // event.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
    assertEquals(Arrays.asList(null, "connecting"), events("state"));
    // One more second crosses the 15 s limit: one event carrying the address arrives, and the gatt
    // that was opened is closed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(Arrays.asList(ADDRESS), events("deviceId"));
    assertTrue(shadowOf(gatt).isClosed());
    // A later attempt still connects, and disconnectDevice by address clears sink.gatt.
    connected();
    host.call("disconnectDevice", args("deviceId", ADDRESS));
    assertEquals(null, sink.gatt);
  }

  @Test
  public void notificationsAreDecodedIntoSysExRepliesAndEngineMidi() {
    BluetoothGattCharacteristic ch = connected();
    // Drains the scan and connection events so that later reads see only the decoded output.
    events("event");
    // The packet holds a header byte, a timestamp byte, a complete SysEx, and a timestamp before
    // F7. The reply reaches Dart as 10 bytes from F0 to F7, with the header and both timestamps
    // stripped.
    notify(ch, 0x80, 0x80, 0xF0, 0x11, 0x30, 0x01, 0x02, 0x10, 0x20, 0x04, 0x01, 0x80, 0xF7);
    // This reply, whose byte before F7 is 0x01, sets speakerConnected; the split reply below, with
    // 0x00 in that place, clears it.
    assertTrue(host.plugin.speakerConnected);
    assertArrayEquals(new byte[] {(byte) 0xF0, 0x11, 0x30, 0x01, 0x02, 0x10, 0x20, 0x04, 0x01, (byte) 0xF7},
        (byte[]) events("bytes").get(0));
    // A SysEx split over two packets: the second packet's header 0x81 and the timestamp before F7
    // are dropped and the pieces joined, again giving 10 bytes.
    notify(ch, 0x80, 0x80, 0xF0, 0x05, 0x30, 0x01, 0x02);
    notify(ch, 0x81, 0x10, 0x20, 0x04, 0x00, 0x81, 0xF7);
    assertFalse(host.plugin.speakerConnected);
    assertEquals(10, ((byte[]) events("bytes").get(0)).length);
    // Note-ons using running status, a further timestamped message and 0xFE yield two engine
    // events, both with source 1.
    notify(ch, 0x80, 0x80, 0x90, 0x3C, 0x64, 0x3E, 0x50, 0x81, 0x40, 0x00, 0x80, 0xFE);
    assertEquals(Arrays.asList(1, 1), events("source"));
    // The same note-ons alone report notes 0x3C and 0x3E, the second carried by running status.
    notify(ch, 0x80, 0x80, 0x90, 0x3C, 0x64, 0x3E, 0x50);
    assertEquals(Arrays.asList(0x3C, 0x3E), events("note"));
  }

  @Test
  public void sendMidiDataWritesPacketsSplitByTheMtu() throws Exception {
    // Before a connection exists the call answers false.
    assertEquals(false, host.call("sendMidiData", args("data", Arrays.asList(0x90, 0x3C, 0x64))));
    connected();
    assertEquals(true, host.call("sendMidiData", args("data", Arrays.asList(0x90, 0x3C, 0x64))));
    // A short message goes out as one packet behind a 0x80 header and a 0x80 timestamp.
    waitForWrite(new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x90, 0x3C, 0x64});
    // Lowering the MTU to 23 changes how the next message is split.
    shadowOf(sink.gatt).getGattCallback().onMtuChanged(sink.gatt, 23, BluetoothGatt.GATT_SUCCESS);
    List<Object> sysex = new ArrayList<>(Arrays.asList(0xF0));
    for (int i = 1; i < 49; i++) sysex.add(i);
    sysex.add(0xF7);
    // The 50-byte SysEx is split so that the final write is exactly 23 bytes: header, timestamp,
    // data 30 to 48, a timestamp, then F7.
    host.call("sendMidiData", args("data", sysex));
    byte[] tail = new byte[23];
    tail[0] = tail[1] = tail[21] = (byte) 0x80;
    for (int i = 0; i < 19; i++) tail[i + 2] = (byte) (30 + i);
    tail[22] = (byte) 0xF7;
    waitForWrite(tail);
    // An empty data list is rejected.
    assertEquals("INVALID_PARAMS", EngineTest.error(host, "sendMidiData", args("data", Arrays.asList())));
  }

  /**
   * Writes finish asynchronously, so the shadow's latest written bytes are polled every 10 ms for
   * up to 5 s before the final assert.
   */
  void waitForWrite(byte[] expected) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 5000;
    while (!Arrays.equals(expected, shadowOf(sink.gatt).getLatestWrittenBytes())
        && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
    }
    assertArrayEquals(expected, shadowOf(sink.gatt).getLatestWrittenBytes());
  }
}
