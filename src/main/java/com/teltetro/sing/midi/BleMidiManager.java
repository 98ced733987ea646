/*
 * Finds, links and reads one BLE-MIDI device at a time. startScan runs an LE scan filtered on
 * SERVICE and reports each new address to deviceCallback. Once a gatt reports its connected state,
 * the link goes through service discovery, enabling notifications and an MTU request, and only
 * then counts as connected and is reported. Each notification passes through the stateful parser
 * and is split between the SysEx sink and the MIDI sink, while gatt and midiCharacteristic stay
 * available for writes. disconnect resets the link state that the callbacks and the connect time
 * limit check.
 */
package com.teltetro.sing.midi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The BLE-MIDI sink: scans for the BLE-MIDI service, links one device at a time, decodes its
 * notifications for the engine and holds what the plugin needs to write to it.
 */
public final class BleMidiManager {
  public static final UUID SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
  public static final UUID CHARACTERISTIC = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");
  public static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public final Context context;
  public final long handle;
  /**
   * Keeps the running status and any SysEx that spans notifications, so it must see one device's
   * packets in order.
   */
  public final f_2 parser;
  public final o sysExSink;
  public final n_2 midiSink;
  public final g_2 deviceCallback;
  public final h_2 stateCallback;

  /**
   * Started by the constructor; its looper backs workerHandler, which runs work off the main
   * thread.
   */
  public final HandlerThread workerThread = new HandlerThread("BleMidiWorker");
  public final Handler workerHandler;
  /**
   * Bound to the main looper; disconnect and the first MTU change clear every callback on it, and
   * that is how a pending connect time limit is cancelled.
   */
  public final Handler timeoutHandler = new Handler(Looper.getMainLooper());

  public volatile BluetoothLeScanner scanner;
  public volatile boolean scanning;
  /** Devices found by the scan, and their names, by address. */
  public final LinkedHashMap<String, BluetoothDevice> scannedDevices = new LinkedHashMap<>();
  public final LinkedHashMap<String, String> deviceNames = new LinkedHashMap<>();

  public volatile BluetoothGatt gatt;
  public volatile BluetoothGattCharacteristic midiCharacteristic;
  public volatile boolean connected;
  public volatile String deviceId;
  public volatile String deviceName;
  /**
   * 23 is the default BLE ATT MTU; disconnect sets it back, and onMtuChanged raises it only on
   * success.
   */
  public volatile int mtu = 23;

  public final ScanCallback scanCallback = new ScanCallback() {
    @Override public void onScanResult(int callbackType, ScanResult result) {
      BluetoothDevice device = result.getDevice();
      String address = device.getAddress();
      // A repeat result for an address already listed is dropped, so deviceCallback hears about an
      // address once while it stays listed.
      if (scannedDevices.containsKey(address)) return;
      String name = null;
      try {
        name = device.getName();
      } catch (SecurityException e) {
        Log.w("BleMidi", "no permission to read the name of " + address);
      }
      // Falls back to the advertised name when the device name is unreadable or unknown; the name
      // can still be null.
      if (name == null && result.getScanRecord() != null) name = result.getScanRecord().getDeviceName();
      scannedDevices.put(address, device);
      deviceNames.put(address, name);
      deviceCallback.a(address, name);
    }

    @Override public void onScanFailed(int errorCode) {
      Log.w("BleMidi", "scan failed " + errorCode);
      // Clearing the flag lets a later startScan try again.
      scanning = false;
    }
  };

  public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      // Callbacks from a gatt that is no longer the current one are ignored.
      if (g != gatt) return;
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        g.discoverServices();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        // The id and name are read before disconnect clears the link, and disconnect reports
        // nothing itself, so the report is made here.
        String id = deviceId;
        String name = deviceName;
        disconnect();
        stateCallback.d("disconnected", id, name);
      }
    }

    @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
      if (g != gatt) return;
      BluetoothGattService service = g.getService(SERVICE);
      BluetoothGattCharacteristic ch = service != null ? service.getCharacteristic(CHARACTERISTIC) : null;
      // When the characteristic is missing or notifications cannot be enabled, the link is
      // dropped; the disconnected state change that follows then reports it.
      if (ch == null || !g.setCharacteristicNotification(ch, true)) {
        Log.w("BleMidi", "no BLE-MIDI characteristic on " + deviceId);
        g.disconnect();
        return;
      }
      midiCharacteristic = ch;
      BluetoothGattDescriptor descriptor = ch.getDescriptor(NOTIFY_DESCRIPTOR);
      // When there is no notify descriptor, the descriptor write is skipped and the MTU request
      // goes out at once; otherwise onDescriptorWrite sends it.
      if (descriptor == null) {
        g.requestMtu(517);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      } else {
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        g.writeDescriptor(descriptor);
      }
    }

    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
      if (g == gatt && NOTIFY_DESCRIPTOR.equals(d.getUuid())) g.requestMtu(517);
    }

    @Override public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
      if (g != gatt) return;
      // A failed MTU request still completes the connect and keeps the previous mtu.
      if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu;
      // Only the first MTU change reports connected and cancels the time limit; later ones only
      // update mtu.
      if (!connected) {
        connected = true;
        timeoutHandler.removeCallbacksAndMessages(null);
        stateCallback.d("connected", deviceId, deviceName);
      }
    }

    // API 33 passes the value directly; the overload below serves older releases, where the value
    // is read from the characteristic.
    @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch,
        byte[] value) {
      if (CHARACTERISTIC.equals(ch.getUuid())) handleNotification(value);
    }

    @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
      if (CHARACTERISTIC.equals(ch.getUuid())) handleNotification(ch.getValue());
    }
  };

  public BleMidiManager(Context context, long handle, f_2 parser, o sysExSink, n_2 midiSink,
      g_2 deviceCallback, h_2 stateCallback) {
    this.context = context;
    this.handle = handle;
    this.parser = parser;
    this.sysExSink = sysExSink;
    this.midiSink = midiSink;
    this.deviceCallback = deviceCallback;
    this.stateCallback = stateCallback;
    workerThread.start();
    workerHandler = new Handler(workerThread.getLooper());
  }

  /** Scans for devices that offer the BLE-MIDI service. */
  public void startScan() {
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
    if (adapter != null) scanner = adapter.getBluetoothLeScanner();
    if (scanner == null) {
      Log.w("BleMidi", "no BLE scanner");
      return;
    }
    // The scanner is looked up again on each call, but a scan that is already running is not
    // restarted.
    if (scanning) return;
    ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build();
    ScanSettings settings = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    // Set before starting so that a refused permission can clear it again.
    scanning = true;
    try {
      scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
    } catch (SecurityException e) {
      scanning = false;
      Log.w("BleMidi", "scan not permitted: " + e.getMessage());
    }
  }

  /** Cancels the time limit and drops any link; reports nothing itself. */
  public void disconnect() {
    // Removes every callback on the main-looper handler, including a pending time limit.
    timeoutHandler.removeCallbacksAndMessages(null);
    BluetoothGatt g = gatt;
    // The fields are cleared before closing, so callbacks that still arrive fail the g != gatt
    // check.
    gatt = null;
    midiCharacteristic = null;
    connected = false;
    mtu = 23;
    if (g != null) {
      g.disconnect();
      g.close();
    }
  }

  /**
   * Hands each complete message of a notification on: a standard SysEx reply
   * F0 dd 30 aa pg mm cc pp payload... F7 to the SysEx sink, every other message to the engine.
   */
  public void handleNotification(byte[] packet) {
    // A BLE-MIDI packet needs a header byte and at least one more byte; null or shorter input is
    // ignored.
    if (packet == null || packet.length < 2) return;
    for (byte[] m : parser.a(packet)) {
      // Example: F0 41 30 01 02 03 04 05 AA BB F7 has 11 bytes, so the payload is AA BB (indices 8
      // to 9) and the sink receives 0x41, 0x03, 0x04, 0x01, 0x02, 0x05, which are dd, mm, cc, aa,
      // pg, pp in that order.
      if (m.length >= 9 && (m[0] & 0xFF) == 0xF0 && m[2] == 0x30 && (m[m.length - 1] & 0xFF) == 0xF7) {
        byte[] payload = java.util.Arrays.copyOfRange(m, 8, m.length - 1);
        sysExSink.a(m[1] & 0xFF, m[5] & 0xFF, m[6] & 0xFF, m[3] & 0xFF, m[4] & 0xFF, m[7] & 0xFF,
            payload);
      } else {
        // Every other message goes whole to the MIDI sink with the handle, including a SysEx
        // without 0x30 as its third byte or one shorter than nine bytes.
        midiSink.a(handle, m);
      }
    }
  }
}
