/*
 * Connects one USB-MIDI device at a time and passes its input to the engine. connect looks the
 * device up and checks permission; when permission is missing it requests it, and the answer
 * reaches receiver, which then calls open. open claims the MIDI streaming interface, keeps the
 * bulk OUT endpoint and starts a reader thread that unpacks 4-byte USB-MIDI packets; disconnect
 * stops that reader and releases everything. open and disconnect are synchronized on the manager,
 * so a detach cannot interleave with a connect.
 */
package com.teltetro.sing.midi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The USB-MIDI sink: connects one USB-MIDI device at a time, reads its USB-MIDI packets back into
 * MIDI bytes for the engine, and holds the connection and OUT endpoint the plugin writes to. Its
 * receiver handles the permission answer and device attach and detach.
 */
public final class UsbMidiManager {
  public static final String ACTION_USB_PERMISSION = "com.teltetro.sing.USB_PERMISSION";
  /** MIDI bytes carried by a USB-MIDI packet, by Code Index Number. */
  private static final int[] CIN_LENGTHS = {0, 0, 2, 3, 3, 1, 2, 3, 3, 3, 3, 3, 2, 2, 3, 1};

  public final Context context;
  public final long handle;
  public final n_2 midiSink;
  public final h_2 stateCallback;
  public final g_2 attachedCallback;
  public final g_2 detachedCallback;
  public final UsbManager usbManager;

  /**
   * These three are read by other threads without the lock, and disconnect clears them together.
   */
  public volatile UsbDeviceConnection connection;
  public volatile UsbEndpoint outEndpoint;
  public volatile String connectedDeviceId;
  public UsbInterface claimedInterface;
  public UsbRequest request;
  public Thread readerThread;

  public final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context ctx, Intent intent) {
      // API 33 added the typed getParcelableExtra; older releases use the untyped one.
      UsbDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          ? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class)
          : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      if (device == null) return;
      String id = device.getDeviceName();
      String action = intent.getAction();
      if (ACTION_USB_PERMISSION.equals(action)) {
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
          open(device);
        } else {
          // A refused permission is reported as disconnected, with the product name.
          stateCallback.d("disconnected", id, device.getProductName());
        }
      } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
        attachedCallback.a(id, device.getProductName());
      } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
        // disconnect reports only if this was the connected device; the detached callback fires
        // either way.
        disconnect(id);
        detachedCallback.a(id, device.getProductName());
      }
    }
  };

  public UsbMidiManager(Context context, long handle, n_2 midiSink, h_2 stateCallback,
      g_2 attachedCallback, g_2 detachedCallback) {
    this.context = context;
    this.handle = handle;
    this.midiSink = midiSink;
    this.stateCallback = stateCallback;
    this.attachedCallback = attachedCallback;
    this.detachedCallback = detachedCallback;
    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    // On API 33 and later the receiver is registered as not exported; the permission intent names
    // this package so that it still arrives.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(receiver, filter);
    }
  }

  /** The first interface of class audio, subclass MIDI streaming, or null. */
  public static UsbInterface findMidiInterface(UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface intf = device.getInterface(i);
      // Subclass 3 is MIDI streaming.
      if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && intf.getInterfaceSubclass() == 3) {
        return intf;
      }
    }
    return null;
  }

  /** Connects the attached device with this id, asking for permission first when it is missing. */
  public UsbConnectResult connect(String id) {
    UsbDevice device = id != null ? usbManager.getDeviceList().get(id) : null;
    // An unknown or null id gives (false, null); a known device without permission gives (false,
    // id), and the real outcome comes later through receiver.
    if (device == null) return new UsbConnectResult(false, null);
    if (!usbManager.hasPermission(device)) {
      Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
      // From API 31 a PendingIntent must state its mutability; mutable lets the system add the
      // device and grant extras that receiver reads.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
      usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
      return new UsbConnectResult(false, id);
    }
    return new UsbConnectResult(open(device), id);
  }

  /**
   * Opens the device, claims its MIDI interface, takes its bulk endpoints, starts the reader and
   * reports it connected; a different connected device is dropped first.
   */
  public synchronized boolean open(UsbDevice device) {
    String id = device.getDeviceName();
    // Opening the device that is already connected succeeds without doing anything.
    if (id.equals(connectedDeviceId)) return true;
    if (connectedDeviceId != null) disconnect(connectedDeviceId);
    UsbInterface intf = findMidiInterface(device);
    // When there is no MIDI interface or the open fails, the result is false, and any previous
    // device has already been dropped.
    UsbDeviceConnection conn = intf != null ? usbManager.openDevice(device) : null;
    if (conn == null) return false;
    if (!conn.claimInterface(intf, true)) {
      conn.close();
      return false;
    }
    UsbEndpoint in = null;
    UsbEndpoint out = null;
    for (int i = 0; i < intf.getEndpointCount(); i++) {
      UsbEndpoint ep = intf.getEndpoint(i);
      // Only bulk endpoints count; when several share a direction, the last one wins.
      if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
      if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
      else out = ep;
    }
    connection = conn;
    claimedInterface = intf;
    outEndpoint = out;
    connectedDeviceId = id;
    // When there is no bulk IN endpoint, or the request fails to initialize, no reader runs, yet
    // the device is still reported connected.
    if (in != null) {
      final UsbRequest req = new UsbRequest();
      if (req.initialize(conn, in)) {
        // At least 4 bytes, so the buffer holds one whole packet.
        final int size = Math.max(4, in.getMaxPacketSize());
        request = req;
        readerThread = new Thread(() -> readPackets(conn, req, size), "UsbMidiReader");
        readerThread.start();
      }
    }
    stateCallback.d("connected", id, device.getProductName());
    return true;
  }

  /** Reads USB-MIDI packets until the device is dropped and hands their MIDI bytes on. */
  private void readPackets(UsbDeviceConnection conn, UsbRequest req, int size) {
    ByteBuffer buffer = ByteBuffer.allocate(size);
    try {
      while (!Thread.currentThread().isInterrupted()) {
        buffer.clear();
        // The loop ends when queueing fails or the wait returns something other than this request,
        // as happens once disconnect closes the connection.
        if (!req.queue(buffer) || conn.requestWait() != req) break;
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        byte[] data = buffer.array();
        // Only whole 4-byte packets below the buffer's position are read; for example, 09 90 3C 64
        // has CIN 9 and yields 90 3C 64, while a trailing partial packet is skipped.
        for (int p = 0; p + 3 < buffer.position(); p += 4) {
          midi.write(data, p + 1, CIN_LENGTHS[data[p] & 0x0F]);
        }
        // Empty transfers, and packets with only CIN 0 or 1, send nothing.
        if (midi.size() > 0) midiSink.a(handle, midi.toByteArray());
      }
    } catch (RuntimeException e) {
      Log.w("UsbMidi", "reader stopped: " + e);
    }
  }

  /** Drops the connected device if it has this id; false when it is not the connected one. */
  public synchronized boolean disconnect(String id) {
    // A null id, or one that is not the connected device, changes nothing and reports nothing.
    if (id == null || !id.equals(connectedDeviceId)) return false;
    // The interrupt ends the loop at its next check; closing the connection and request below
    // frees a reader that is blocked in requestWait.
    if (readerThread != null) readerThread.interrupt();
    UsbDeviceConnection conn = connection;
    connection = null;
    outEndpoint = null;
    connectedDeviceId = null;
    conn.releaseInterface(claimedInterface);
    conn.close();
    if (request != null) request.close();
    request = null;
    readerThread = null;
    claimedInterface = null;
    // The device name is not kept, so the report carries null for it.
    stateCallback.d("disconnected", id, null);
    return true;
  }
}
