/*
 * Exercises the plugin's USB-MIDI path end to end on Robolectric's USB manager shadow: devices are
 * added to the shadow, and the plugin is driven by method names through host.call. Permission,
 * attach and detach are simulated by broadcasting intents. Results come back either as call return
 * values or as event maps collected in host.events, which states() drains between steps. Every
 * test except the listing one first needs a ready host, obtained from EngineTest.ready(), before
 * it calls connectDevice.
 */
package com.teltetro.sing;

import static com.teltetro.sing.EngineTest.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.teltetro.sing.midi.UsbMidiManager;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

/** USB-MIDI: list, connect, receive, send and disconnect, on Robolectric's USB shadows. */
@RunWith(RobolectricTestRunner.class)
public class UsbMidiTest {
  /**
   * The device path serves as both the deviceId sent to connectDevice and the id reported by
   * queryDevices.
   */
  static final String ID = "/dev/bus/usb/001/002";
  final Context app = RuntimeEnvironment.getApplication();
  /**
   * The second argument of addOrUpdateUsbDevice says whether the app already holds permission for
   * that device.
   */
  final ShadowUsbManager usb = shadowOf(app.getSystemService(UsbManager.class));

  /** A device with one interface: MIDI streaming with bulk IN and OUT endpoints, or a mass storage one. */
  static UsbDevice device(String name, boolean midi, String product) {
    // Interface class 1 with subclass 3 builds the MIDI streaming case; class 8 with subclass 6
    // builds the mass storage case named in the method comment.
    UsbInterface intf = new UsbInterface(0, 0, "if", midi ? 1 : 8, midi ? 3 : 6, 0);
    // Address 0x81 has the direction bit set, so it is the IN endpoint, and 0x02 is the OUT
    // endpoint; type 2 is bulk, and the IN endpoint's maximum packet size of 4 fits exactly one
    // USB-MIDI event.
    intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 4, 0), new UsbEndpoint(0x02, 2, 64, 0)});
    UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
    config.setInterfaces(new Parcelable[] {intf});
    // queryDevices must report this vendor and product pair back as vendorId and productId; a null
    // product gives the nameless device used in the listing test.
    return new UsbDevice.Builder(name, 0x0582, 0x012A, 0, 0, 0, "Maker", product, "1.0",
        new UsbConfiguration[] {config}, "SN", false, false, false, false, false).build(new IUsbSerialReader.Default());
  }

  void broadcast(String action, UsbDevice device, boolean granted) {
    // The intent is addressed to this app's own package and carries both the device and the grant
    // flag.
    app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
        .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    ExampleHost.idle();
  }

  /**
   * Each event is flattened to "event:state", for example "connectionState:connected"; an event
   * with no state gives "usbDeviceAttached:null". The list is then cleared, so the next call sees
   * only newer events.
   */
  static List<Object> states(ExampleHost host) {
    ExampleHost.idle();
    List<Object> states = new ArrayList<>();
    for (Object event : host.events) states.add(((Map<?, ?>) event).get("event") + ":" + ((Map<?, ?>) event).get("state"));
    host.events.clear();
    return states;
  }

  /** A ready host with the MIDI device attached and connected. */
  ExampleHost connected() {
    ExampleHost host = EngineTest.ready();
    // Permission is pre-granted, so connectDevice succeeds at once without any broadcast.
    usb.addOrUpdateUsbDevice(device(ID, true, "Keys"), true);
    assertEquals(args("success", true, "deviceId", ID), host.call("connectDevice", args("type", "usb", "deviceId", ID)));
    return host;
  }

  @Test
  public void queryDevicesListsOnlyMidiDevices() {
    ExampleHost host = ExampleHost.start();
    usb.addOrUpdateUsbDevice(device(ID, true, "Keys"), true);
    // Before initEngine runs, the attached MIDI device is not listed.
    assertEquals(Arrays.asList(), host.call("queryDevices", null));
    host.call("initEngine", null);
    usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", false, "Disk"), true);
    usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", true, null), true);
    List<?> devices = (List<?>) host.call("queryDevices", null);
    // The mass storage device is filtered out, which leaves the two MIDI devices.
    assertEquals(2, devices.size());
    assertEquals(args("id", ID, "name", "Keys", "type", "usb", "vendorId", 0x0582, "productId", 0x012A),
        devices.get(ID.equals(((Map<?, ?>) devices.get(0)).get("id")) ? 0 : 1));
    // A device with no product name is reported with its path as the name.
    assertEquals(true, devices.stream().anyMatch(d -> "/dev/bus/usb/001/004".equals(((Map<?, ?>) d).get("name"))));
  }

  @Test
  public void connectAsksForPermissionThenOpensTheDevice() {
    ExampleHost host = EngineTest.ready();
    UsbDevice keys = device(ID, true, "Keys");
    usb.addOrUpdateUsbDevice(keys, false);
    // Without permission, connectDevice answers success false and only connects once a grant
    // broadcast arrives.
    assertEquals(args("success", false, "deviceId", ID), host.call("connectDevice", args("type", "usb", "deviceId", ID)));
    broadcast(UsbMidiManager.ACTION_USB_PERMISSION, keys, false);
    assertEquals(Arrays.asList("connectionState:disconnected"), states(host));
    broadcast(UsbMidiManager.ACTION_USB_PERMISSION, keys, true);
    assertEquals(Arrays.asList("connectionState:connected"), states(host));
    assertEquals(ID, host.plugin.usbMidiSink.connectedDeviceId);
    // An unknown path fails with a null deviceId, a "ble" request reports success with a null
    // deviceId, and any other type is an INVALID_PARAMS error.
    assertEquals(args("success", false, "deviceId", null), host.call("connectDevice", args("type", "usb", "deviceId", "/dev/none")));
    assertEquals(args("success", true, "deviceId", null), host.call("connectDevice", args("type", "ble")));
    assertEquals("INVALID_PARAMS", EngineTest.error(host, "connectDevice", args("type", "serial")));
    broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device("/dev/bus/usb/001/009", true, "Pads"), false);
    broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, keys, false);
    // Detaching the connected device emits a disconnected state before the detach event and clears
    // the connection.
    assertEquals(Arrays.asList("usbDeviceAttached:null", "connectionState:disconnected", "usbDeviceDetached:null"), states(host));
    assertNull(host.plugin.usbMidiSink.connection);
  }

  @Test
  public void packetsFromTheInEndpointReachTheEngine() throws Exception {
    ExampleHost host = connected();
    // Draining the connect events here makes events.get(0) the trigger.
    states(host);
    // This is one USB-MIDI packet: header 0x09 means cable 0 with code index 9 (note on), followed
    // by note-on status 0x90, note 0x3C (60) and velocity 0x64 (100).
    shadowOf(host.plugin.usbMidiSink.connection).writeIncomingData(new byte[] {0x09, (byte) 0x90, 0x3C, 0x64});
    // The trigger shows up asynchronously, so the loop polls for up to five seconds.
    long deadline = System.currentTimeMillis() + 5000;
    while (host.events.isEmpty() && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
      ExampleHost.idle();
    }
    Map<?, ?> trigger = (Map<?, ?>) host.events.get(0);
    assertEquals(Arrays.asList("chordTrigger", 0, 0x3C, 0x64),
        Arrays.asList(trigger.get("event"), trigger.get("source"), trigger.get("note"), trigger.get("velocity")));
  }

  @Test
  public void sendMidiDataSendsUsbMidiPackets() throws Exception {
    ExampleHost host = connected();
    // The stream yields the bytes that the plugin writes to the OUT endpoint.
    DataInputStream out = new DataInputStream(shadowOf(host.plugin.usbMidiSink.connection).getOutgoingDataStream());
    assertEquals(true, host.call("sendMidiData", args("data", Arrays.asList(0x93, 0x3C, 0x64))));
    byte[] note = new byte[4];
    out.readFully(note);
    // The three MIDI bytes are prefixed with header 0x09 to form one packet.
    assertArrayEquals(new byte[] {0x09, (byte) 0x93, 0x3C, 0x64}, note);
    host.call("sendMidiData", args("data", Arrays.asList(0xF0, 0x43, 0x10, 0x4C, 0x00, 0x00, 0xF7)));
    byte[] sysex = new byte[12];
    out.readFully(sysex);
    // The 7-byte SysEx is split into 4-byte packets. The first two use code index 4 (start or
    // continue), carrying F0 43 10 and then 4C 00 00; the last uses code index 5, whose single
    // byte is F7, padded with two zeros, giving 12 bytes in all.
    assertArrayEquals(new byte[] {0x04, (byte) 0xF0, 0x43, 0x10, 0x04, 0x4C, 0x00, 0x00, 0x05, (byte) 0xF7, 0, 0}, sysex);
  }

  @Test
  public void disconnectDeviceReleasesTheConnectedDevice() {
    ExampleHost host = connected();
    states(host);
    assertEquals(true, host.call("disconnectDevice", args("deviceId", ID)));
    assertEquals(Arrays.asList("connectionState:disconnected"), states(host));
    assertNull(host.plugin.usbMidiSink.connection);
    // A second disconnect of the same id returns false, since nothing is connected any more.
    assertEquals(false, host.plugin.usbMidiSink.disconnect(ID));
  }
}
