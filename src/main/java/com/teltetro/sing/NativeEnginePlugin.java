/*
 * Bridges a Flutter method channel to a native audio and MIDI engine reached through JNI, and
 * links that engine to BLE-MIDI and USB-MIDI hardware. The "initEngine" call creates the engine on
 * a background thread and stores its handle in engineHandle. It then builds the BLE and USB sinks
 * with that handle and finally answers every queued init result on the main thread. Every other
 * handler reads engineHandle and refuses to call native code while it is 0, so "initEngine" must
 * complete first. Native code calls back into onChordTrigger, onStandardSysEx, sendPlaybackMidi
 * and onNativeEvent, and their results reach Dart through main-thread posts. Shared state is split
 * by lock: pendingLock guards the init queue and triggerLock guards the chord-trigger map and beat
 * settings. engineHandle, speakerConnected and the sink references are volatile, so the init
 * thread, the JNI threads and the main thread all see their latest values.
 */
package com.teltetro.sing;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.datastore.preferences.protobuf.k0_2;

import com.teltetro.sing.midi.BleMidiManager;
import com.teltetro.sing.midi.ChordTrigger;
import com.teltetro.sing.midi.UsbConnectResult;
import com.teltetro.sing.midi.UsbMidiDeviceInfo;
import com.teltetro.sing.midi.UsbMidiManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import D0.g_2;

import M0.c_2;

import P.K;

import d.f_2;

import d1.h_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Flutter plugin that bridges the native audio engine, BLE-MIDI and USB-MIDI.
 */
public final class NativeEnginePlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
  static { System.loadLibrary("teltetro_engine"); }

  // ---- Native lifecycle ---------------------------------------------------
  private native long nativeCreateEngine(int sampleRate, int channels, int bufferSizeFrames);
  /**
   * Frees a handle from nativeCreateEngine. Detach calls it after nativeStop, and the init thread
   * calls it alone when nativeInitEngine fails. engineHandle is cleared afterwards so no handler
   * passes a destroyed handle on.
   */
  private native void nativeDestroy(long handle);
  /**
   * Reached only through the "start" channel method, which returns this boolean to Dart unchanged.
   * It is separate from nativeSchedulerPlay, which sits behind "play".
   */
  private native boolean nativeStart(long handle);
  private native void   nativeStop(long handle);
  /**
   * The second step after creation. A false return makes the init thread destroy the new handle
   * and fail every waiting init result with ENGINE_INIT_FAILED.
   */
  private native boolean nativeInitEngine(long handle);

  // ---- Raw MIDI ----------------------------------------------------------
  private native void   nativeNoteOn(long handle, int channel, int note, int velocity);
  /**
   * Unlike note-on, the handler does not gate this on speakerConnected, so a note started before
   * the flag changed can still be released.
   */
  private native void   nativeNoteOff(long handle, int channel, int note);
  private native void   nativeAllNoteOff(long handle, int channel);
  private native void   nativeAllSoundOff(long handle, int channel);

  // ---- Mixer controls ----------------------------------------------------
  private native void   nativeSetSpeakerConnected(boolean connected);
  private native void   nativeSetTranspose(long handle, int semitones);
  private native void   nativeSetLocalSynthEnabled(long handle, boolean enabled);
  private native void   nativeSetVolume(long handle, float volume);
  private native void   nativeSetChannelVolume(long handle, int channel, float volume);
  private native void   nativeSetReverbMix(long handle, float mix);
  private native void   nativeSetOutputGain(long handle, float gainDb);

  // ---- SoundFont ---------------------------------------------------------
  private native boolean nativeLoadSoundFont(long handle, String path, String key);
  private native boolean nativeRemoveSoundFont(long handle, String key);
  private native boolean nativeSetSoundFontChannel(long handle, int channel, String key);

  // ---- Scheduled pattern playback ----------------------------------------
  private native boolean nativeLoadMidiPattern(long handle, String playerId, String midiFilePath,
      double tempo, int ticksPerBeat, int[] sourceChannels, int[] targetChannels);
  /**
   * playerId must name a pattern loaded earlier with nativeLoadMidiPattern. The handler defaults
   * loop to false and startTick to 0 when Dart omits them.
   */
  private native boolean nativeStartMidiPattern(long handle, String playerId, boolean loop, int startTick);
  private native boolean nativeStopMidiPattern(long handle, String playerId);
  /**
   * Per-player transpose. playHardwareChord also calls it on the "drum" player before every
   * hardware-triggered chord.
   */
  private native boolean nativeSetMidiPatternTranspose(long handle, String playerId, int semitones);
  private native boolean nativeSetMidiPatternTrackMute(long handle, String playerId, String trackName, boolean muted);
  /**
   * The handler rejects an empty name array, so native code always gets at least one track name
   * here.
   */
  private native boolean nativeSetMidiPatternActiveTracks(long handle, String playerId, String[] trackNames);
  /**
   * The Dart keys differ from these parameter names. "trackNames" fills fTrackNames,
   * "resumeTrackNames" fills sTrackNames, and the boolean comes from "stopAfter".
   */
  private native boolean nativePlayMidiPatternOneShot(long handle, String playerId, String[] fTrackNames,
      String[] sTrackNames, boolean resume);
  /**
   * Section-based chord playback. handlePlayChordPattern uses it only when effectiveBeats is
   * missing or not positive.
   */
  private native boolean nativePlayChordPattern(long handle, String chordPlayerId,
      int chordIdx, String chordTail, String section, boolean fullMeasure, int halfBarTicks,
      int tone, int velocity, int outputChannel);
  /**
   * Beat-based chord playback. Hardware triggers always use it, and the channel handler uses it
   * whenever effectiveBeats is greater than 0.
   */
  private native boolean nativePlayChordPatternForBeats(long handle, String chordPlayerId,
      int chordIdx, String chordTail, boolean splitSections, int beats, int startBeat,
      int firstSectionBeats, int ticksPerBeat, int tone, int velocity, int outputChannel);

  // ---- Auto-accompaniment: chord marker extraction -----------------------
  private native void nativeSetTempo(long handle, double bpm);
  /**
   * Returns the native boolean straight to Dart; the handler only checks that playerId and tick
   * are present.
   */
  private native boolean nativeSeekMidiPattern(long handle, String playerId, int tick);

  /**
   * Both marker getters return arrays of maps. The channel handler passes each array through
   * c_2.c0 before replying, and any exception becomes a GET_*_MARKERS_FAILED error.
   */
  private native Map<String, Object>[] nativeGetChordMarkers(long handle);
  private native Map<String, Object>[] nativeGetDrumMarkers(long handle);

  // ---- Song loading -------------------------------------------------------
  private native boolean nativeLoadSong(long handle, String midiFilePath, double tempo, int ticksPerBeat);

  // ---- Built-in transport ------------------------------------------------
  private native boolean nativeSchedulerPlay(long handle);
  private native boolean nativeSchedulerPause(long handle);
  private native boolean nativeSchedulerStop(long handle);
  /**
   * Paired with nativeCancelPauseAtTick. Both return the native boolean unchanged through
   * "pauseAtTick" and "cancelPauseAtTick".
   */
  private native boolean nativePauseAtTick(long handle, int tick);
  private native boolean nativeCancelPauseAtTick(long handle);
  private native void nativeSeekToTick(long handle, int tick);

  // ---- Raw MIDI dispatch --------------------------------------------------
  private native void nativeDispatchRawMidi(long handle, byte[] data);
  /**
   * Its name and JVM descriptor are also written as strings where the BLE sink is built in
   * initEngine. A rename or signature change here must be matched there, and the same holds for
   * nativeDispatchRawMidi and the USB sink.
   */
  private native void nativeDispatchBleMidi(long handle, byte[] data);

  // ---- Fields ------------------------------------------------------------
  public volatile long engineHandle = 0;
  /**
   * Maps a hardware trigger index to its chord settings. handleConfigureChordTriggers replaces it
   * wholesale under triggerLock, and onChordTrigger reads it under the same lock.
   */
  public final HashMap<Integer, ChordTrigger> chordTriggers =
      new HashMap<>();
  /**
   * Written only inside triggerLock. It is volatile as well, so a reader outside the lock still
   * sees the latest value.
   */
  public volatile boolean triggersEnabled = true;
  /**
   * Guards chordTriggers, triggersEnabled and the four beat fields below, so a trigger never plays
   * with half-updated settings.
   */
  public final Object triggerLock = new Object();
  /**
   * Used when a trigger asks for fewer than 1 or more than maxBeats beats. Configuration keeps it
   * at 1 or more.
   */
  public int defaultBeats = 2;
  /**
   * Configuration clamps it between defaultBeats and firstSectionBeats + secondSectionBeats. With
   * defaults 2, 2 and 2 and a requested 8, it becomes max(2, 8) = 8 and then min(8, 4) = 4.
   */
  public int maxBeats = 4;
  public int firstSectionBeats = 2;
  /**
   * Read only to cap maxBeats. The native chord call receives firstSectionBeats but not this
   * value.
   */
  public int secondSectionBeats = 2;
  /**
   * Tick resolution for hardware-triggered chords only. Channel calls to playChordPattern send
   * their own value, which defaults to 480.
   */
  public int ticksPerBeat = 480;
  /**
   * While true, handleNoteOn skips the native note-on but still reports success. Dart sets it,
   * SysEx replies set it, and a "disconnected" state clears it.
   */
  public volatile boolean speakerConnected;

  /**
   * The application context from the plugin binding. It supplies the audio service, the files
   * directory and the APK assets, and it outlives any single activity.
   */
  public Context appContext;
  /**
   * Null between activity detach and reattach. BLE scanning and the screen-awake handler both
   * check it before using it.
   */
  public Activity activity;
  public g_2 messageBus;
  /**
   * Built lazily on the init thread and read on the main thread, hence volatile. Detach shuts it
   * down and sets it back to null.
   */
  public volatile BleMidiManager bleMidiSink;
  public volatile UsbMidiManager usbMidiSink;
  /**
   * Null when the activity is not a b.m_2 host or when no activity is attached. In that case
   * startBleScan cannot ask for permissions.
   */
  public f_2 permissionLauncher;

  // ---- FlutterPlugin lifecycle --------------------------------------------
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    // Only the context and the channels are set up here. The native engine is not created until
    // Dart calls "initEngine".
    appContext = binding.getApplicationContext();

    // Method channel
    BinaryMessenger messenger = binding.getBinaryMessenger();
    // Dart must use exactly this channel name to reach onMethodCall.
    MethodChannel methodChannel =
        new MethodChannel(messenger, "teltetro.engine");
    methodChannel.setMethodCallHandler(this);

    // Second channel on the same messenger, handled by this plugin.
    C0.b_2 eventChannel = new C0.b_2(messenger);
    // The name and messenger for the second channel are read back from the b_2 instance. A handler
    // built from that instance and this plugin is then registered directly on the messenger under
    // that name.
    String channelName = eventChannel.h_3;
    eventChannel.g.setMessageHandler(channelName, new C0.b_2(eventChannel, this));
  }

  /**
   * Teardown order matters. Both MIDI sinks were built with the raw engine handle, so they are
   * disconnected and dropped before the engine is stopped and destroyed.
   */
  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Reads the volatile reference once, so a concurrent write cannot turn it null between the
    // check and the calls.
    final BleMidiManager ble = bleMidiSink;
    if (ble != null) {
      ble.disconnect();
      ble.workerThread.quitSafely();
    }
    bleMidiSink = null;
    final UsbMidiManager usb = usbMidiSink;
    if (usb != null) {
      final String connectedId = usb.connectedDeviceId;
      if (connectedId != null) usb.disconnect(connectedId);
      // unregisterReceiver throws if the receiver is not registered. Catching Throwable, which is
      // passed to a.a_2.o, lets teardown go on to the engine.
      try {
        usb.context.unregisterReceiver(usb.receiver);
      } catch (Throwable t) {
        a.a_2.o(t);
      }
    }
    usbMidiSink = null;
    // The engine is stopped before it is destroyed. Zeroing the field afterwards makes later
    // handler calls answer NOT_READY or INVALID_PARAMS instead of reaching native code.
    if (engineHandle != 0) {
      nativeStop(engineHandle);
      nativeDestroy(engineHandle);
      engineHandle = 0;
    }
  }

  // ---- ActivityAware ------------------------------------------------------
  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    // registerPermissionLauncher throws IllegalStateException once the activity's lifecycle has
    // reached STARTED, so this relies on attachment coming before that point.
    activity = binding.getActivity();
    permissionLauncher = registerPermissionLauncher(activity);
  }

  /**
   * Clearing both fields sends startBleScan down its no-activity path, where it scans without
   * asking for permissions.
   */
  @Override public void onDetachedFromActivity() { activity = null; permissionLauncher = null; }
  @Override public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // Each registration takes a new key from the host's counter, so the launcher made before the
    // configuration change is replaced rather than reused.
    activity = binding.getActivity();
    permissionLauncher = registerPermissionLauncher(activity);
  }
  @Override public void onDetachedFromActivityForConfigChanges() { activity = null; permissionLauncher = null; }

  // ---- Pending init results -----------------------------------------------
  public final Object pendingLock = new Object();
  /**
   * Results of every "initEngine" call made while creation is running. The init thread's success
   * post or failPendingInit answers them all at once, so no caller is left waiting.
   */
  public final ArrayList<Result> pendingInitResults =
      new ArrayList<>();
  /**
   * True from the call that starts the init thread until the completion post on the main thread
   * clears it. It is read and written only under pendingLock.
   */
  public boolean initPending;

  // ---- MethodChannel handler ----------------------------------------------
  @Override
  public void onMethodCall(MethodCall call, Result result) {
    // A call without a method name is answered as not implemented instead of reaching the switch.
    final String method = call.method;
    if (method == null) {
      result.notImplemented();
      return;
    }
    switch (method) {
      case "initEngine":
        // Fast path without the lock. Because engineHandle is volatile, a finished init is seen
        // here without taking pendingLock.
        if (engineHandle != 0) { result.success(true); break; }
        // Only one background thread creates the engine;
        // other callers just wait for the same result.
        synchronized (pendingLock) {
          // Checked again under the lock, because the init thread may have set the handle since
          // the unlocked check. The break leaves both the synchronized block and the switch.
          if (engineHandle != 0) { result.success(true); break; }
          // A second caller only joins the queue. It gets the same answer as the first caller and
          // does not start another thread.
          if (initPending) {
            pendingInitResults.add(result);
            break;
          }
          // The caller that starts the thread also queues its own result, so success and failure
          // answer every caller the same way.
          initPending = true;
          pendingInitResults.add(result);
        }
        {
          // Flutter expects results on the platform thread. Every reply from the worker thread is
          // therefore posted through this handler.
          final Handler mainHandler = new Handler(Looper.getMainLooper());
          // Engine creation and init run off the main thread, so blocking native setup does not
          // stall the UI.
          new Thread(() -> {
            // Use the device's native output rate, falling back to 48000 Hz.
            Object audioService = appContext.getSystemService(Context.AUDIO_SERVICE);
            AudioManager audioManager = audioService instanceof AudioManager
                ? (AudioManager) audioService : null;
            String rateProperty = audioManager != null
                ? audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) : null;
            // Any null or non-positive outcome falls back. With no AudioManager, rateProperty is
            // null, parsedRate is null and sr becomes 48000.
            Integer parsedRate = rateProperty != null ? h_2.b0(rateProperty) : null;
            final int sr = parsedRate != null && parsedRate > 0 ? parsedRate : 48000;
            Log.i("NativeEngine", "Creating engine sampleRate=" + sr + " bufferFrames=256");
            // Always stereo with a 256-frame buffer; only the sample rate depends on the device.
            long h = nativeCreateEngine(sr, 2, 256);
            // A zero handle means creation failed. Nothing has been published yet, so the waiters
            // are failed and engineHandle stays 0.
            if (h == 0) {
              mainHandler.post(() ->
                  failPendingInit("ENGINE_INIT_FAILED", "Engine create failed"));
              return;
            }
            if (!nativeInitEngine(h)) {
              // The handle was never stored in engineHandle, so it is destroyed here; otherwise
              // nothing else would free it.
              nativeDestroy(h);
              mainHandler.post(() ->
                  failPendingInit("ENGINE_INIT_FAILED", "Engine init failed"));
              return;
            }
            // The handle is published before the sinks are built. A caller that takes the fast
            // path in this window gets success while bleMidiSink or usbMidiSink may still be null,
            // and the handlers that use the sinks check for null.
            engineHandle = h;
            Log.i("NativeEngine", "Engine initialized");
            // Wire the native BLE-MIDI sink (lazily).
            if (bleMidiSink == null) {
              // The sink gets the raw handle h rather than the field, along with callback objects
              // built from this plugin. Two of them carry the names and JVM descriptors of
              // onStandardSysEx and nativeDispatchBleMidi, and those strings must follow any
              // change to those methods.
              bleMidiSink = new BleMidiManager(
                  appContext,
                  h,
                  new com.teltetro.sing.midi.f_2(),
                  new com.teltetro.sing.midi.o(7, this,
                      NativeEnginePlugin.class,
                      "onStandardSysEx",
                      "onStandardSysEx(IIIIII[B)V", 0, 0),
                  new com.teltetro.sing.midi.n_2(2, this,
                      NativeEnginePlugin.class,
                      "nativeDispatchBleMidi",
                      "nativeDispatchBleMidi(J[B)V", 0, 0, 1),
                  new com.teltetro.sing.midi.g_2(this, 0),
                  new com.teltetro.sing.midi.h_2(this, 0));
              Log.i("NativeEngine", "BLE-MIDI native sink wired");
            }
            // Wire the native USB-MIDI sink (lazily).
            if (usbMidiSink == null) {
              // Built the same way as the BLE sink. The callback holding the
              // "nativeDispatchRawMidi" name and descriptor must stay in step with that native
              // method.
              usbMidiSink = new UsbMidiManager(
                  appContext,
                  h,
                  new com.teltetro.sing.midi.n_2(2, this,
                      NativeEnginePlugin.class,
                      "nativeDispatchRawMidi",
                      "nativeDispatchRawMidi(J[B)V", 0, 0, 0),
                  new com.teltetro.sing.midi.h_2(this, 1),
                  new com.teltetro.sing.midi.g_2(this, 1),
                  new com.teltetro.sing.midi.g_2(this, 2));
              Log.i("NativeEngine", "USB-MIDI native sink wired");
            }
            // Deliver success to all waiters.
            mainHandler.post(() -> {
              final ArrayList<Result> results;
              synchronized (pendingLock) {
                initPending = false;
                results = new ArrayList<>(pendingInitResults);
                pendingInitResults.clear();
              }
              for (Result r : results) {
                r.success(true);
              }
            });
          }).start();
          break;
        }
      case "noteOn":
        handleNoteOn(call, result);
        break;
      case "noteOff":
        handleNoteOff(call, result);
        break;
      case "allNoteOff":
        handleAllNoteOff(call, result);
        break;
      case "allSoundOff":
        handleAllSoundOff(call, result);
        break;
      case "setSpeakerConnected":
        handleSetSpeakerConnected(call, result);
        break;
      case "setVolume":
        handleSetVolume(call, result);
        break;
      case "setChannelVolume":
        handleSetChannelVolume(call, result);
        break;
      case "setReverbMix":
        handleSetReverbMix(call, result);
        break;
      case "setTempo":
        handleSetTempo(call, result);
        break;
      case "loadMidiPattern":
        handleLoadMidiPattern(call, result);
        break;
      case "startMidiPattern":
        handleStartMidiPattern(call, result);
        break;
      case "stopMidiPattern":
        handleStopMidiPattern(call, result);
        break;
      case "setMidiPatternTranspose":
        handleSetMidiPatternTranspose(call, result);
        break;
      case "setMidiPatternTrackMute":
        handleSetTrackMute(call, result);
        break;
      case "setMidiPatternActiveTracks":
        handleSetMidiPatternActiveTracks(call, result);
        break;
      case "playMidiPatternOneShot":
        handlePlayMidiPatternOneShot(call, result);
        break;
      case "playChordPattern":
        handlePlayChordPattern(call, result);
        break;
      case "seekMidiPattern":
        handleSeekMidiPattern(call, result);
        break;
      case "seekToTick":
        handleSeekToTick(call, result);
        break;
      case "getChordMarkers":
        // Checked here instead of in a helper, because a zero handle must not reach the native
        // marker getters.
        if (engineHandle == 0) {
          result.error("NOT_READY", "Playback engine not initialized", null);
          break;
        }
        try {
          result.success(c_2.c0(nativeGetChordMarkers(engineHandle)));
        } catch (Exception e) {
          result.error("GET_CHORD_MARKERS_FAILED", e.getMessage(), null);
        }
        break;
      case "getDrumMarkers":
        if (engineHandle == 0) {
          result.error("NOT_READY", "Playback engine not initialized", null);
          break;
        }
        try {
          result.success(c_2.c0(nativeGetDrumMarkers(engineHandle)));
        } catch (Exception e) {
          result.error("GET_DRUM_MARKERS_FAILED", e.getMessage(), null);
        }
        break;
      case "loadSong":
        handleLoadSong(call, result);
        break;
      // Starts the engine itself through nativeStart. "play", "pause" and "stop" below drive the
      // built-in scheduler instead.
      case "start":
        if (engineHandle == 0) {
          result.error("ENGINE_NOT_INIT", "Engine not initialized", null);
          break;
        }
        result.success(nativeStart(engineHandle));
        break;
      case "play":
        if (engineHandle == 0) {
          result.error("ENGINE_NOT_INIT", "Engine not initialized", null);
          break;
        }
        result.success(nativeSchedulerPlay(engineHandle));
        break;
      case "pause":
        if (engineHandle == 0) {
          result.error("ENGINE_NOT_INIT", "Engine not initialized", null);
          break;
        }
        result.success(nativeSchedulerPause(engineHandle));
        break;
      case "pauseAtTick":
        handlePauseAtTick(call, result);
        break;
      case "cancelPauseAtTick":
        if (engineHandle == 0) {
          result.error("ENGINE_NOT_INIT", "Engine not initialized", null);
          break;
        }
        result.success(nativeCancelPauseAtTick(engineHandle));
        break;
      case "stop":
        if (engineHandle == 0) {
          result.error("ENGINE_NOT_INIT", "Engine not initialized", null);
          break;
        }
        result.success(nativeSchedulerStop(engineHandle));
        break;
      case "loadSoundFont":
        handleLoadSoundFont(call, result);
        break;
      // The same INVALID_PARAMS error is returned when the engine is not ready, even though the
      // message names only channel and key.
      case "setSoundFontChannel": {
        Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
        Integer channel = args != null && args.get("channel") instanceof Integer
            ? (Integer) args.get("channel") : null;
        String key = args != null && args.get("key") instanceof String
            ? (String) args.get("key") : null;
        if (channel == null || key == null || engineHandle == 0) {
          result.error("INVALID_PARAMS", "Missing channel or key", null);
          break;
        }
        result.success(nativeSetSoundFontChannel(engineHandle, channel, key));
        break;
      }
      // BLE MIDI bridge ------------------------------------------------
      case "startBleScan": {
        // Without an activity no permission request can be made, so scanning starts with whatever
        // permissions the app already holds.
        Activity act = activity;
        if (act == null) {
          Log.w("NativeEngine", "No Activity attached; cannot request BLE permissions");
          BleMidiManager sink = bleMidiSink;
          if (sink != null) sink.startScan();
        } else {
          // On Android 12 (API 31, S) and later, scanning needs BLUETOOTH_SCAN and
          // BLUETOOTH_CONNECT. Earlier versions need ACCESS_FINE_LOCATION instead.
          String[] perms = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
              ? new String[] { android.Manifest.permission.BLUETOOTH_SCAN,
                               android.Manifest.permission.BLUETOOTH_CONNECT }
              : new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION };
          ArrayList<String> missing = new ArrayList<>();
          for (String p : perms) {
            if (k0_2.f(act, p) != PackageManager.PERMISSION_GRANTED) {
              missing.add(p);
            }
          }
          // The scan starts immediately only when nothing is missing. On the request path no scan
          // is started here, and the user's answer goes to the callback registered in
          // registerPermissionLauncher.
          if (missing.isEmpty()) {
            BleMidiManager sink = bleMidiSink;
            if (sink != null) sink.startScan();
          } else {
            Log.i("NativeEngine", "Requesting BLE permissions: " + missing);
            // A null launcher means the host could not register one. The call then does nothing
            // further but still reports success.
            f_2 launcher = permissionLauncher;
            if (launcher != null) {
              // Launch the registered permission request through the result registry.
              Object[] input = missing.toArray(new String[0]);
              b.j_2 registry = launcher.g;
              LinkedHashMap<String, Integer> requestCodes = registry.b;
              ArrayList<String> launchedKeys = registry.d;
              String key = launcher.h;
              Integer requestCode = requestCodes.get(key);
              K contract = launcher.i;
              // A launcher whose key has no request code in the registry was never registered or
              // has been cleared. This throws out of onMethodCall instead of answering the result.
              if (requestCode == null) {
                throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract "
                    + contract + " and input " + input
                    + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
              }
              // The key is recorded as launched before the request is made and removed again if
              // launching throws. The registry therefore never keeps a key whose request never
              // started, and the exception is rethrown.
              launchedKeys.add(key);
              try {
                registry.b(requestCode, contract, input);
              } catch (Exception e) {
                launchedKeys.remove(key);
                throw e;
              }
            }
          }
        }
        // Reports only that the call was handled. Scan results and permission outcomes arrive
        // through other callbacks.
        result.success(true);
        break;
      }
      case "disconnectBle": {
        BleMidiManager sink = bleMidiSink;
        if (sink != null) {
          sink.disconnect();
          // The state is reported with null id and name, because disconnect() does not say which
          // device was dropped.
          sink.stateCallback.d("disconnected", null, null);
        }
        result.success(true);
        break;
      }
      case "configureHardwareChordTriggers":
        handleConfigureChordTriggers(call, result);
        break;
      case "stopBleScan": {
        BleMidiManager sink = bleMidiSink;
        // The flag is cleared before stopScan, so a repeated "stopBleScan" does nothing. A null
        // scanner is skipped.
        if (sink != null && sink.scanning) {
          sink.scanning = false;
          final BluetoothLeScanner s = sink.scanner;
          if (s != null) s.stopScan(sink.scanCallback);
        }
        result.success(true);
        break;
      }
      case "connectBleDevice": {
        Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
        Object deviceId = args != null ? args.get("deviceId") : null;
        // Checked before the sink, so a missing or non-string deviceId is an error even when no
        // BLE sink exists.
        if (!(deviceId instanceof String)) {
          result.error("INVALID_PARAMS", "Missing deviceId", null);
          break;
        }
        BleMidiManager sink = bleMidiSink;
        if (sink != null) {
          final String id = (String) deviceId;
          final LinkedHashMap<String, String> names = sink.deviceNames;
          final com.teltetro.sing.midi.h_2 state = sink.stateCallback;
          BluetoothDevice dev = sink.scannedDevices.get(id);
          // Only devices found by an earlier scan can be connected. An unknown id is reported as
          // "disconnected" for that id, not as a channel error.
          if (dev == null) {
            Log.w("BleMidi", "connect: " + id + " not in scan results");
            state.d("disconnected", id, null);
          } else {
            // Any running scan is stopped and any existing link is dropped before connecting. The
            // sink then tracks a single device at a time.
            if (sink.scanning) {
              sink.scanning = false;
              final BluetoothLeScanner s = sink.scanner;
              if (s != null) s.stopScan(sink.scanCallback);
            }
            sink.disconnect();
            state.d("connecting", id, names.get(id));
            sink.deviceId = id;
            sink.deviceName = names.get(id);
            // The id and name are recorded now, but connected stays false until the GATT callback
            // reports the link.
            sink.connected = false;
            // autoConnect is false, so this is a direct connection attempt rather than a
            // background reconnect.
            BluetoothGatt gatt = sink.gatt = dev.connectGatt(
                sink.context, false, sink.gattCallback);
            // The runnable built from this gatt and sink is scheduled 15000 ms later. This is the
            // only time limit set for the attempt.
            sink.timeoutHandler.postDelayed(new com.teltetro.sing.midi.b_2(gatt, sink), 15000);
          }
        }
        // Success here means only that the attempt was made. The actual outcome reaches Dart
        // through the state callback.
        result.success(true);
        break;
      }
      case "disconnectDevice": {
        Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
        Object deviceId = args != null ? args.get("deviceId") : null;
        if (!(deviceId instanceof String)) {
          result.error("INVALID_PARAMS", "Missing deviceId", null);
          break;
        }
        boolean usbHandled = false;
        final UsbMidiManager usb = usbMidiSink;
        if (usb != null) {
          // USB is tried first. If the USB sink does not take the id, the BLE link is dropped
          // whatever id was passed.
          usbHandled = usb.disconnect((String) deviceId);
        }
        if (!usbHandled) {
          BleMidiManager sink = bleMidiSink;
          if (sink != null) {
            sink.disconnect();
            sink.stateCallback.d("disconnected", null, null);
          }
        }
        result.success(true);
        break;
      }
      case "queryDevices":
        handleQueryDevices(result);
        break;
      case "connectDevice":
        handleConnectDevice(call, result);
        break;
      case "sendMidiData":
        handleSendMidiData(call, result);
        break;
      case "setLocalSynthEnabled":
        handleSetLocalSynthEnabled(call, result);
        break;
      case "setScreenAwake":
        handleSetScreenAwake(call, result);
        break;
      case "setOutputGain":
        handleSetOutputGain(call, result);
        break;
      case "setTranspose":
        handleSetTranspose(call, result);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  // ---- Method handlers ----------------------------------------------------

  public final void failPendingInit(String code, String message) {
    final ArrayList<Result> results;
    synchronized (pendingLock) {
      initPending = false;
      results = new ArrayList<>(pendingInitResults);
      pendingInitResults.clear();
    }
    for (Result r : results) {
      r.error(code, message, null);
    }
  }

  public final void handleNoteOn(MethodCall call, Result result) {
    // Every handler below reads its arguments the same way. A value of the wrong boxed type counts
    // as missing, and a zero engineHandle gets the same INVALID_PARAMS error as a missing
    // argument.
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Integer channel = args != null && args.get("channel") instanceof Integer
        ? (Integer) args.get("channel") : null;
    Integer note = args != null && args.get("note") instanceof Integer
        ? (Integer) args.get("note") : null;
    Integer velocity = args != null && args.get("velocity") instanceof Integer
        ? (Integer) args.get("velocity") : null;

    if (channel == null || note == null || velocity == null
        || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing channel/note/velocity", null);
      return;
    }
    // While a speaker is connected, the local note is skipped but Dart still gets success, so
    // callers cannot tell the two cases apart.
    if (!speakerConnected) {
      nativeNoteOn(engineHandle, channel, note, velocity);
    }
    result.success(true);
  }

  private void handleNoteOff(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Integer channel = args != null && args.get("channel") instanceof Integer
        ? (Integer) args.get("channel") : null;
    Integer note = args != null && args.get("note") instanceof Integer
        ? (Integer) args.get("note") : null;
    if (channel == null || note == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing channel or note", null);
      return;
    }
    nativeNoteOff(engineHandle, channel, note);
    result.success(true);
  }

  public final void handleAllNoteOff(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Integer channel = args != null && args.get("channel") instanceof Integer
        ? (Integer) args.get("channel") : null;
    if (channel == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing channel", null);
      return;
    }
    nativeAllNoteOff(engineHandle, channel);
    result.success(true);
  }

  private void handleAllSoundOff(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Integer channel = args != null && args.get("channel") instanceof Integer
        ? (Integer) args.get("channel") : null;
    if (channel == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing channel", null);
      return;
    }
    nativeAllSoundOff(engineHandle, channel);
    result.success(true);
  }

  private void handleSetSpeakerConnected(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    // The only handler here that does not need the engine. The flag and the native setting can be
    // changed before "initEngine".
    Boolean connected = args != null && args.get("connected") instanceof Boolean
        ? (Boolean) args.get("connected") : null;
    if (connected == null) {
      result.error("INVALID_PARAMS", "Missing connected", null);
      return;
    }
    speakerConnected = connected;
    nativeSetSpeakerConnected(connected);
    result.success(true);
  }

  private void handleSetVolume(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    // Only a Double is accepted. A whole number from Dart arrives as an Integer and is rejected,
    // unlike "setTempo", which takes any Number.
    Double volume = args != null && args.get("volume") instanceof Double
        ? (Double) args.get("volume") : null;
    if (volume == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing volume", null);
      return;
    }
    nativeSetVolume(engineHandle, volume.floatValue());
    result.success(true);
  }

  public final void handleSetChannelVolume(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Integer channel = args != null && args.get("channel") instanceof Integer
        ? (Integer) args.get("channel") : null;
    Double volume = args != null && args.get("volume") instanceof Double
        ? (Double) args.get("volume") : null;
    if (channel == null || volume == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing channel or volume", null);
      return;
    }
    nativeSetChannelVolume(engineHandle, channel, volume.floatValue());
    result.success(true);
  }

  private void handleSetReverbMix(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Double mix = args != null && args.get("mix") instanceof Double
        ? (Double) args.get("mix") : null;
    if (mix == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing mix", null);
      return;
    }
    nativeSetReverbMix(engineHandle, mix.floatValue());
    result.success(true);
  }

  private void handleSetTempo(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Number bpmRaw = args != null && args.get("bpm") instanceof Number
        ? (Number) args.get("bpm") : null;
    // Any Number is accepted. An integer 120 from Dart becomes 120.0 bpm.
    Double bpm = bpmRaw != null ? bpmRaw.doubleValue() : null;
    if (bpm == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing bpm or engine not initialized", null);
      return;
    }
    nativeSetTempo(engineHandle, bpm);
    result.success(true);
  }

  private void handleStartMidiPattern(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String playerId = args != null && args.get("playerId") instanceof String
        ? (String) args.get("playerId") : null;
    // Both are optional. A missing or non-Boolean "loop" plays once, and a missing "startTick"
    // starts at tick 0.
    boolean loop = args != null && args.get("loop") instanceof Boolean
        ? (Boolean) args.get("loop") : false;
    int startTick = args != null && args.get("startTick") instanceof Integer
        ? (Integer) args.get("startTick") : 0;
    if (playerId == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing playerId or engine not initialized", null);
      return;
    }
    boolean ok = nativeStartMidiPattern(engineHandle, playerId, loop, startTick);
    result.success(ok);
  }

  private void handleStopMidiPattern(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String playerId = args != null && args.get("playerId") instanceof String
        ? (String) args.get("playerId") : null;
    if (playerId == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing playerId or engine not initialized", null);
      return;
    }
    boolean ok = nativeStopMidiPattern(engineHandle, playerId);
    result.success(ok);
  }

  private void handleSetMidiPatternTranspose(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String playerId = args != null && args.get("playerId") instanceof String
        ? (String) args.get("playerId") : null;
    Number semitonesRaw = args != null && args.get("semitones") instanceof Number
        ? (Number) args.get("semitones") : null;
    // intValue truncates toward zero, so 2.7 semitones becomes 2 and -2.7 becomes -2.
    Integer semitones = semitonesRaw != null ? semitonesRaw.intValue() : null;
    if (playerId == null || semitones == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing playerId/semitones or engine not initialized", null);
      return;
    }
    boolean ok = nativeSetMidiPatternTranspose(engineHandle, playerId, semitones);
    result.success(ok);
  }

  public final void handleSetTrackMute(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String playerId = args != null && args.get("playerId") instanceof String
        ? (String) args.get("playerId") : null;
    String trackName = args != null && args.get("trackName") instanceof String
        ? (String) args.get("trackName") : null;
    Boolean muted = args != null && args.get("muted") instanceof Boolean
        ? (Boolean) args.get("muted") : null;
    if (playerId == null || trackName == null || muted == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing playerId/trackName/muted or engine not initialized", null);
      return;
    }
    boolean ok = nativeSetMidiPatternTrackMute(engineHandle, playerId, trackName, muted);
    result.success(ok);
  }

  private void handleSetMidiPatternActiveTracks(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String playerId = args != null && args.get("playerId") instanceof String
        ? (String) args.get("playerId") : null;
    String[] trackNames = null;
    // Non-string entries are dropped. A list made only of such entries ends up empty and is
    // rejected below.
    if (args != null && args.get("trackNames") instanceof List<?>) {
      ArrayList<String> names = new ArrayList<>();
      for (Object value : (List<?>) args.get("trackNames")) {
        if (value instanceof String) names.add((String) value);
      }
      trackNames = names.toArray(new String[0]);
    }
    if (playerId == null || trackNames == null || trackNames.length == 0 || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing playerId/trackNames or engine not initialized", null);
      return;
    }
    boolean ok = nativeSetMidiPatternActiveTracks(engineHandle, playerId, trackNames);
    result.success(ok);
  }

  private void handlePlayMidiPatternOneShot(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String playerId = args != null && args.get("playerId") instanceof String
        ? (String) args.get("playerId") : null;
    // The first list must be non-empty. The "resumeTrackNames" list only has to be present and may
    // be empty.
    String[] fTrackNames = null;
    if (args != null && args.get("trackNames") instanceof List<?>) {
      ArrayList<String> names = new ArrayList<>();
      for (Object value : (List<?>) args.get("trackNames")) {
        if (value instanceof String) names.add((String) value);
      }
      fTrackNames = names.toArray(new String[0]);
    }
    String[] sTrackNames = null;
    if (args != null && args.get("resumeTrackNames") instanceof List<?>) {
      ArrayList<String> names = new ArrayList<>();
      for (Object value : (List<?>) args.get("resumeTrackNames")) {
        if (value instanceof String) names.add((String) value);
      }
      sTrackNames = names.toArray(new String[0]);
    }
    Boolean resume = args != null && args.get("stopAfter") instanceof Boolean
        ? (Boolean) args.get("stopAfter") : null;
    if (playerId == null || fTrackNames == null || fTrackNames.length == 0
        || sTrackNames == null || resume == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing one-shot pattern params or engine not initialized", null);
      return;
    }
    boolean ok = nativePlayMidiPatternOneShot(engineHandle, playerId,
        fTrackNames, sTrackNames, resume);
    result.success(ok);
  }

  private void handlePlayChordPattern(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String chordPlayerId = args != null && args.get("playerId") instanceof String
        ? (String) args.get("playerId") : null;
    Integer chordIdx = args != null && args.get("chordIdx") instanceof Integer
        ? (Integer) args.get("chordIdx") : null;
    String chordTail = args != null && args.get("chordTail") instanceof String
        ? (String) args.get("chordTail") : null;
    // The optional fields default to an empty section, not full measure, 0 half-bar ticks, start
    // beat 0, split sections on, 2 first-section beats, 480 ticks per beat, tone 0, velocity 80
    // and output channel -1.
    String section = args != null && args.get("section") instanceof String
        ? (String) args.get("section") : "";
    boolean fullMeasure = args != null && args.get("fullMeasure") instanceof Boolean
        ? (Boolean) args.get("fullMeasure") : false;
    int halfBarTicks = args != null && args.get("halfBarTicks") instanceof Integer
        ? (Integer) args.get("halfBarTicks") : 0;
    // Any Number is accepted and truncated. A missing value, 0 or a negative value selects the
    // section-based native call below.
    Number effectiveBeatsRaw = args != null && args.get("effectiveBeats") instanceof Number
        ? (Number) args.get("effectiveBeats") : null;
    Integer effectiveBeats = effectiveBeatsRaw != null ? effectiveBeatsRaw.intValue() : null;
    Number startBeatRaw = args != null && args.get("startBeat") instanceof Number
        ? (Number) args.get("startBeat") : null;
    int startBeat = startBeatRaw != null ? startBeatRaw.intValue() : 0;
    boolean splitSections = args != null && args.get("splitSections") instanceof Boolean
        ? (Boolean) args.get("splitSections") : true;
    Number firstSectionBeatsRaw = args != null && args.get("fSectionBeats") instanceof Number
        ? (Number) args.get("fSectionBeats") : null;
    int firstSectionBeats = firstSectionBeatsRaw != null
        ? firstSectionBeatsRaw.intValue() : 2;
    Number ticksPerBeatRaw = args != null && args.get("ticksPerBeat") instanceof Number
        ? (Number) args.get("ticksPerBeat") : null;
    int ticksPerBeat = ticksPerBeatRaw != null ? ticksPerBeatRaw.intValue() : 480;
    int tone = args != null && args.get("tone") instanceof Integer
        ? (Integer) args.get("tone") : 0;
    int velocity = args != null && args.get("velocity") instanceof Integer
        ? (Integer) args.get("velocity") : 80;
    int outputChannel = args != null && args.get("outputChannel") instanceof Integer
        ? (Integer) args.get("outputChannel") : -1;
    // Only the player id, chord index and chord tail are required. Everything else falls back to
    // the defaults above.
    if (chordPlayerId == null || chordIdx == null || chordTail == null
        || engineHandle == 0) {
      Log.e("NativeEngine", "playChordPattern invalid args=" + call.arguments);
      result.error("INVALID_PARAMS", "Missing chord pattern params or engine not initialized", null);
      return;
    }
    long handleStartNanos = System.nanoTime();
    Log.i("NativeEngine", "ChordLatency kotlin playChordPattern recv chordIdx=" + chordIdx
        + " section=" + section + " tone=" + tone);
    // effectiveBeats 3 takes the beat-based call with splitSections, startBeat, first-section
    // beats and ticks per beat. effectiveBeats 0 or absent takes the section-based call with
    // section, fullMeasure and halfBarTicks.
    boolean ok = effectiveBeats != null && effectiveBeats > 0
        ? nativePlayChordPatternForBeats(engineHandle, chordPlayerId,
            chordIdx, chordTail, splitSections, effectiveBeats, startBeat,
            firstSectionBeats, ticksPerBeat, tone, velocity, outputChannel)
        : nativePlayChordPattern(engineHandle, chordPlayerId,
            chordIdx, chordTail, section, fullMeasure, halfBarTicks, tone,
            velocity, outputChannel);
    // Measures only the native call, from receipt to return, in microseconds, for the
    // "ChordLatency" log line.
    long elapsedMicros = (System.nanoTime() - handleStartNanos) / 1000;
    Log.i("NativeEngine", "ChordLatency kotlin playChordPattern return ok=" + ok
        + " elapsedUs=" + elapsedMicros);
    result.success(ok);
  }

  public final void handleSeekMidiPattern(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String playerId = args != null && args.get("playerId") instanceof String
        ? (String) args.get("playerId") : null;
    Integer tick = args != null && args.get("tick") instanceof Integer
        ? (Integer) args.get("tick") : null;
    if (playerId == null || tick == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing playerId/tick or engine not initialized", null);
      return;
    }
    boolean ok = nativeSeekMidiPattern(engineHandle, playerId, tick);
    result.success(ok);
  }

  public final void handleSeekToTick(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Integer tick = args != null && args.get("tick") instanceof Integer
        ? (Integer) args.get("tick") : null;
    if (tick == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing tick or engine not initialized", null);
      return;
    }
    nativeSeekToTick(engineHandle, tick);
    result.success(true);
  }

  private void handlePauseAtTick(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Integer tick = args != null && args.get("tick") instanceof Integer
        ? (Integer) args.get("tick") : null;
    if (tick == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing tick or engine not initialized", null);
      return;
    }
    boolean ok = nativePauseAtTick(engineHandle, tick);
    result.success(ok);
  }

  public final void handleLoadMidiPattern(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String playerId = args != null && args.get("playerId") instanceof String
        ? (String) args.get("playerId") : null;
    String filePath = args != null && args.get("filePath") instanceof String
        ? (String) args.get("filePath") : null;
    Number tempoRaw = args != null && args.get("tempo") instanceof Number
        ? (Number) args.get("tempo") : null;
    // A missing tempo defaults to 120.0 and missing ticks per beat to 480. Only playerId and
    // filePath are required.
    double tempo = tempoRaw != null ? tempoRaw.doubleValue() : 120.0;
    Number ticksPerBeatRaw = args != null && args.get("ticksPerBeat") instanceof Number
        ? (Number) args.get("ticksPerBeat") : null;
    int ticksPerBeat = ticksPerBeatRaw != null ? ticksPerBeatRaw.intValue() : 480;

    // Source channel -> target channel; entries with an invalid channel are skipped.
    Map channelMap;
    Object rawChannelMap = args != null ? args.get("channelMap") : null;
    if (rawChannelMap instanceof Map<?, ?>) {
      ArrayList<L0.c_2> pairs = new ArrayList<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) rawChannelMap).entrySet()) {
        // Keys and values both go through parseMidiChannel, so string keys from a Dart map are
        // accepted too. A pair with either side outside 0–15 is dropped: {9: 10, 16: 3} keeps only
        // 9→10.
        Integer source = parseMidiChannel(entry.getKey());
        Integer target = parseMidiChannel(entry.getValue());
        if (source != null && target != null) {
          pairs.add(new L0.c_2(source, target));
        }
      }
      channelMap = M0.o.a0(pairs);
    } else {
      channelMap = M0.m_2.f;
    }
    // Validation runs after the map is built, so a bad request still pays for building the channel
    // map before it is rejected.
    if (playerId == null || filePath == null || engineHandle == 0) {
      Log.e("NativeEngine", "loadMidiPattern invalid args");
      result.error("INVALID_PARAMS", "Missing playerId/filePath or engine not initialized", null);
      return;
    }

    // An existing absolute file is used as is. Anything else is treated as a Flutter asset and
    // copied out first.
    File midiFile = resolveMidiFile(filePath);
    if (midiFile == null) {
      Log.e("NativeEngine", "loadMidiPattern file not found player=" + playerId);
      result.error("FILE_NOT_FOUND", "MIDI pattern not found", null);
      return;
    }

    // The source and target arrays are built in the same order, so index i of one pairs with index
    // i of the other. A source without a mapping maps to itself, so a map of 9→10 sends srcChs [9]
    // and tgtChs [10].
    int[] srcChs = M0.d_2.e0(channelMap.keySet());
    ArrayList<Integer> tgtList = new ArrayList<Integer>(srcChs.length);
    for (int i : srcChs) {
      Integer mapped = (Integer) channelMap.get(i);
      tgtList.add(mapped != null ? mapped : i);
    }
    int[] tgtChs = M0.d_2.e0(tgtList);
    boolean loaded = nativeLoadMidiPattern(
        engineHandle, playerId, midiFile.getAbsolutePath(), tempo, ticksPerBeat, srcChs, tgtChs
    );
    Log.i("NativeEngine", "loadMidiPattern result player=" + playerId + " ok=" + loaded + " tempo=" + tempo + " ticksPerBeat=" + ticksPerBeat);
    result.success(loaded);
  }

  public final File resolveMidiFile(String filePath) {
    File direct = new File(filePath);
    // All three conditions must hold. An absolute path to an empty or missing file falls through
    // to the asset copy, which keeps the whole path as the destination name.
    if (direct.isAbsolute() && direct.exists() && direct.length() > 0) return direct;
    // Returns null when the asset cannot be copied, and both callers turn that into
    // FILE_NOT_FOUND.
    return copyAssetToFiles(filePath);
  }

  private void handleLoadSong(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String filePath = args != null && args.get("filePath") instanceof String
        ? (String) args.get("filePath") : null;
    Number tempoRaw = args != null && args.get("tempo") instanceof Number
        ? (Number) args.get("tempo") : null;
    double tempo = tempoRaw != null ? tempoRaw.doubleValue() : 120.0;
    if (filePath == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing filePath or engine not initialized", null);
      return;
    }
    // Resolve file path: try absolute first, then copy asset to files dir.
    File midiFile = resolveMidiFile(filePath);
    if (midiFile == null) {
      result.error("FILE_NOT_FOUND", "MIDI file not found: " + filePath, null);
      return;
    }
    // Unlike patterns, songs always load with 480 ticks per beat, and no ticksPerBeat argument is
    // read.
    boolean loaded = nativeLoadSong(engineHandle, midiFile.getAbsolutePath(), tempo, 480);
    result.success(loaded);
  }

  public final void handleSetTranspose(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Number semitonesRaw = args != null && args.get("semitones") instanceof Number
        ? (Number) args.get("semitones") : null;
    Integer semitones = semitonesRaw != null ? semitonesRaw.intValue() : null;
    if (semitones == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing semitones or engine not initialized", null);
      return;
    }
    nativeSetTranspose(engineHandle, semitones);
    result.success(true);
  }

  private void handleSetLocalSynthEnabled(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Boolean enabled = args != null && args.get("enabled") instanceof Boolean
        ? (Boolean) args.get("enabled") : null;
    if (enabled == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing enabled or engine not initialized", null);
      return;
    }
    nativeSetLocalSynthEnabled(engineHandle, enabled);
    result.success(true);
  }

  public final void handleSetOutputGain(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    // Must be a Double, the same as volume, so an integer gain such as 0 from Dart is rejected.
    Double gainDb = args != null && args.get("gainDb") instanceof Double
        ? (Double) args.get("gainDb") : null;
    if (gainDb == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing gainDb", null);
      return;
    }
    nativeSetOutputGain(engineHandle, gainDb.floatValue());
    result.success(true);
  }

  // ---- Screen wake lock -------------------------------------------------
  private void handleSetScreenAwake(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    // A missing or non-Boolean "enabled" counts as false and clears the keep-screen-on flag.
    boolean enabled = false;
    if (args != null && args.get("enabled") instanceof Boolean) {
      enabled = (Boolean) args.get("enabled");
    }
    final Activity act = activity;
    // Without an activity there is no window, so the call reports false instead of an error.
    if (act == null) {
      result.success(false);
      return;
    }
    final boolean keepOn = enabled;
    // Window flags are changed on the UI thread, and the result is answered only after the flag
    // has changed.
    act.runOnUiThread(() -> {
      if (keepOn) {
        act.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        act.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      result.success(true);
    });
  }

  public final void handleQueryDevices(Result result) {
    List devices = null;
    final UsbMidiManager usb = usbMidiSink;
    if (usb != null) {
      // Only devices that expose a MIDI interface.
      ArrayList<UsbDevice> midiDevices = new ArrayList<>();
      // Only devices for which findMidiInterface returns non-null are listed. Other attached USB
      // devices are left out.
      for (UsbDevice device : usb.usbManager.getDeviceList().values()) {
        if (UsbMidiManager.findMidiInterface(device) != null) {
          midiDevices.add(device);
        }
      }
      ArrayList<UsbMidiDeviceInfo> infos = new ArrayList<>(midiDevices.size());
      for (final UsbDevice device : midiDevices) {
        String deviceName = device.getDeviceName();
        String productName = device.getProductName();
        // Some USB devices report no product name, so the system device name is used for display
        // instead.
        if (productName == null) {
          productName = device.getDeviceName();
        }
        infos.add(new UsbMidiDeviceInfo(device.getVendorId(), device.getProductId(),
            deviceName, productName));
      }
      devices = infos;
    }
    if (devices == null) {
      // When the USB sink has not been built, M0.l_2.f is iterated instead of a device list.
      devices = M0.l_2.f;
    }

    ArrayList<Object> list = new ArrayList<>(devices.size());
    for (Object item : devices) {
      UsbMidiDeviceInfo info = (UsbMidiDeviceInfo) item;
      // Every entry is tagged with type "usb". This list never includes BLE devices, which Dart
      // sees through the scan callbacks.
      list.add(M0.o.Y(
          new L0.c_2("id", info.id),
          new L0.c_2("name", info.name),
          new L0.c_2("type", "usb"),
          new L0.c_2("vendorId", info.vendorId),
          new L0.c_2("productId", info.productId)));
    }
    result.success(list);
  }

  public final void handleConnectDevice(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String type = args != null && args.get("type") instanceof String
        ? (String) args.get("type") : null;
    if ("usb".equals(type)) {
      // The engine check comes before the device lookup. A USB connection is not attempted until
      // "initEngine" has finished.
      if (engineHandle == 0) {
        result.error("ENGINE_NOT_INIT", "Engine not initialized", null);
        return;
      }
      // args cannot be null here, because type was read from it. deviceId may still be null and is
      // passed to connect as it is.
      final String deviceId = args.get("deviceId") instanceof String
          ? (String) args.get("deviceId") : null;
      UsbConnectResult r = null;
      final UsbMidiManager usb = usbMidiSink;
      if (usb != null) {
        r = usb.connect(deviceId);
      }
      // A missing USB sink is reported as success false with a null deviceId rather than as an
      // error.
      final Boolean success = r != null ? r.success : false;
      final String connectedId = r != null ? r.deviceId : null;
      result.success(M0.o.Y(
          new L0.c_2("success", success),
          new L0.c_2("deviceId", connectedId)));
      return;
    }
    if ("ble".equals(type)) {
      // BLE is not connected here. The call reports success with a null deviceId, and actual BLE
      // links are made through "connectBleDevice".
      result.success(M0.o.Y(
          new L0.c_2("success", Boolean.TRUE),
          new L0.c_2("deviceId", null)));
      return;
    }
    result.error("INVALID_PARAMS", "Unsupported device type: " + type, null);
  }

  public final void handleSendMidiData(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Object dataList = args != null ? args.get("data") : null;
    byte[] bytes = null;
    if (dataList instanceof List) {
      ArrayList<Byte> list = new ArrayList<>();
      for (Object value : (List<?>) dataList) {
        // Each Number is cut to its low 8 bits: 144 (0x90) becomes byte -112, and 300 becomes 44.
        // Non-numeric entries are dropped.
        Byte b = value instanceof Number ? (byte) ((Number) value).intValue() : null;
        if (b != null) list.add(b);
      }
      bytes = M0.d_2.c0(list);
    }
    // An empty or non-list "data" is rejected before any transport is touched.
    if (bytes == null || bytes.length == 0) {
      result.error("INVALID_PARAMS", "Missing MIDI data", null);
      return;
    }
    L0.c_2 sent = sendMidiBytes(bytes);
    boolean usbOk = (Boolean) sent.f;
    boolean bleOk = (Boolean) sent.g;
    Log.i("NativeEngine", "sendMidiData " + bytes.length + "B usb=" + usbOk + " ble=" + bleOk
        + " bytes=" + c_2.a0(bytes, " ", null, null,
            new c1.g_2(3), 30));
    // The call succeeds if either transport accepted the bytes. For BLE this means the write was
    // queued, not that it was delivered.
    result.success(usbOk || bleOk);
  }

  /**
   * Sends the same bytes over USB and BLE, whichever is connected. It returns a pair read back as
   * (usbOk, bleOk). Native playback also reaches this method through sendPlaybackMidi.
   */
  public final L0.c_2 sendMidiBytes(byte[] bytes) {
    // USB OUT: wrap raw bytes into USB-MIDI packets and send via bulkTransfer.
    boolean usbOk = false;
    final UsbMidiManager usb = usbMidiSink;
    if (usb != null) {
      UsbDeviceConnection conn = usb.connection;
      UsbEndpoint ep = usb.outEndpoint;
      // Both an open connection and an OUT endpoint are needed. Otherwise USB is skipped and usbOk
      // stays false.
      if (conn != null && ep != null) {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        int idx = 0;
        while (idx < bytes.length) {
          // Masking makes the status byte unsigned, so 0xF0 and the 0x80–0xE0 nibble checks work
          // on Java's signed bytes.
          int b = bytes[idx] & 0xFF;
          // The SysEx branch uses every byte from F0 to the end of the array. F0 43 10 4C 00 00 F7
          // becomes 04 F0 43 10, then 04 4C 00 00, then 05 F7 00 00, which is 12 bytes.
          if (b == 0xF0) {
            // Fragment SysEx into 3-byte packets: SysEx start (4), continue (4), end (5/6/7).
            while (idx < bytes.length) {
              int remaining = bytes.length - idx;
              int count = remaining > 3 ? 3 : remaining;
              int packetType;
              if (remaining > 3) packetType = 4;
              else if (count == 1) packetType = 5;
              else if (count == 2) packetType = 6;
              else packetType = 7;
              packets.write(packetType); // header CIN = packetType
              for (int i = 0; i < 3; i++) {
                packets.write(i < count ? bytes[idx + i] : 0);
              }
              idx += count;
              // Only the start/continue type 4 loops. An end packet always means the whole array
              // has been used.
              if (packetType != 4) break;
            }
            continue;
          }
          int high = b & 0xF0;
          int length = 3;
          // Program change and channel pressure carry one data byte, and every other status is
          // treated as carrying two. Missing trailing bytes are written as 0.
          if (high == 0xC0 || high == 0xD0) {
            length = 2;
          }
          // Code Index Number from the status high nibble.
          int cin;
          // The CIN is the status nibble shifted down, so note-on 93 3C 64 becomes the packet 09
          // 93 3C 64. The cable number in the upper nibble is always 0.
          if (high == 0x80) cin = 8;
          else if (high == 0x90) cin = 9;
          else if (high == 0xA0) cin = 10;
          else if (high == 0xB0) cin = 11;
          else if (high == 0xC0) cin = 12;
          else if (high == 0xD0) cin = 13;
          else if (high == 0xE0) cin = 14;
          else cin = 15; // fallback
          packets.write(cin);
          for (int i = 0; i < 3; i++) {
            packets.write((i < length && idx + i < bytes.length) ? bytes[idx + i] : 0);
          }
          // The index may step past the end when the last message is short. The outer loop then
          // simply stops.
          idx += length;
        }
        byte[] outData = packets.toByteArray();
        // All packets go out in a single bulk transfer with a 100 ms timeout. A short or negative
        // return leaves usbOk false.
        int sent = conn.bulkTransfer(ep, outData, outData.length, 100);
        usbOk = sent == outData.length;
      }
    }

    // BLE OUT: prefix the BLE-MIDI header bytes and split long SysEx into packets.
    boolean bleOk = false;
    final BleMidiManager sink = bleMidiSink;
    if (sink != null && sink.gatt != null && sink.midiCharacteristic != null) {
      List chunks;
      // Only a buffer that both starts with F0 and ends with F7 is split. Any other buffer goes
      // out as one packet whatever its length.
      if (bytes.length > 1 && bytes[0] == (byte) 0xF0
          && bytes[bytes.length - 1] == (byte) 0xF7) {
        // The packet budget comes from the negotiated MTU, with a floor of 3. With an MTU of 23,
        // chunkSize is 21 and tailReserve is 19.
        final int chunkSize = sink.mtu - 2 >= 3 ? sink.mtu - 2 : 3;
        final int tailReserve = Math.max(chunkSize - 2, 1);
        final byte[] sysexBody = c_2.Z(bytes, 0, bytes.length - 1);
        ArrayList<byte[]> packets = new ArrayList<>();
        int offset = 0;
        // Ends are chosen so that exactly tailReserve body bytes remain for the final packet. For
        // a 49-byte body with an MTU of 23, the offsets run 0–21 and 21–30, and bytes 30–49 form
        // the tail.
        while (sysexBody.length - offset > tailReserve) {
          final int end = Math.min(chunkSize, sysexBody.length - offset - tailReserve) + offset;
          final byte[] chunk = c_2.Z(sysexBody, offset, end);
          packets.add(c_2.b0(new byte[]{(byte) 0x80, (byte) 0x80}, chunk));
          offset = end;
        }
        // The final packet carries 0x80 before the closing F7, which in BLE-MIDI is the timestamp
        // byte that must precede it.
        final byte[] tail = c_2.b0(c_2.Z(sysexBody, offset, sysexBody.length),
            new byte[]{(byte) 0x80, (byte) 0xF7});
        packets.add(c_2.b0(new byte[]{(byte) 0x80, (byte) 0x80}, tail));
        chunks = packets;
      } else {
        final byte[] single = c_2.b0(new byte[]{(byte) 0x80, (byte) 0x80}, bytes);
        chunks = a.a_2.E(single);
      }
      // Writes run on the manager's own handler thread.
      sink.workerHandler.post(new b.l_2(chunks, 1, sink));
      bleOk = true;
    }

    return new L0.c_2(usbOk, bleOk);
  }

  // ---- Connection state ---------------------------------------------------

  /** Clears the speaker flag on disconnect and forwards the state on the main thread. */
  public static void postConnectionState(String state, String deviceId, NativeEnginePlugin plugin, String name) {
    // Only "disconnected" touches the speaker flag, and it clears it both in Java and in native
    // code. Other states such as "connecting" are only forwarded.
    if (state.equals("disconnected")) {
      plugin.speakerConnected = false;
      plugin.nativeSetSpeakerConnected(false);
    }
    new Handler(Looper.getMainLooper()).post(
        new com.teltetro.sing.midi.j_2(state, deviceId, name, plugin));
  }

  // ---- native callbacks (JNI) --------------------------------------------

  private void onChordTrigger(int source, int note, int index, int velocity, int requestedBeats,
      long timestamp) {
    // Called from native code. The time is taken first so the latency log covers the Java side
    // from trigger to native chord call.
    long triggerNanos = System.nanoTime();
    final W0.n_2 dto = new W0.n_2();
    synchronized (triggerLock) {
      // The requested beats are kept only within 1..maxBeats. With maxBeats 4, a request of 3
      // plays 3, while 0 or 5 plays defaultBeats.
      dto.f = requestedBeats >= 1 && requestedBeats <= maxBeats ? requestedBeats : defaultBeats;
      // The chord plays inside the lock, so a configuration update cannot replace the trigger map
      // or beat settings during the call.
      if (triggersEnabled) {
        playHardwareChord(triggerNanos, index, velocity, dto.f);
      }
    }
    // The main-thread event gets both the requested beats and dto holding the effective beats, so
    // Dart can see any clamping.
    new Handler(Looper.getMainLooper()).post(new com.teltetro.sing.midi.e(
        triggerNanos, source, index, velocity, timestamp, this, note, requestedBeats, dto));
  }

  public final void playHardwareChord(long triggerNanos, int index, int velocity, int beats) {
    // An index with no configured trigger does nothing, and no error reaches Dart.
    ChordTrigger config = chordTriggers.get(index);
    if (config == null) return;
    long handle = engineHandle;
    if (handle == 0) return;
    // The "drum" player is transposed by the trigger's setting before the chord starts on the
    // "chord" player.
    nativeSetMidiPatternTranspose(handle, "drum", config.transpose);
    // Uses the plugin-wide firstSectionBeats and ticksPerBeat set by handleConfigureChordTriggers,
    // not values sent with the trigger.
    boolean ok = nativePlayChordPatternForBeats(
        handle, "chord", config.chordIdx, config.chordTail,
        config.splitSections, beats, config.startBeat, firstSectionBeats,
        ticksPerBeat, config.tone, velocity, config.outputChannel);
    long elapsedMicros = (System.nanoTime() - triggerNanos) / 1000;
    Log.i("NativeEngine", "ChordLatency kotlin hardware-play index=" + index + " beats=" + beats
        + " chordOk=" + ok + " elapsedUs=" + elapsedMicros);
  }

  public static Integer parseMidiChannel(Object raw) {
    Integer value = raw instanceof Number
        ? Integer.valueOf(((Number) raw).intValue())
        : (raw instanceof String
            ? h_2.b0((String) raw)
            : null);
    // Accepts only MIDI channels 0–15. Number input is truncated first: 9.8 becomes 9, while -1
    // and 16 return null.
    return value != null && value >= 0 && value < 16 ? value : null;
  }

  public final void handleConfigureChordTriggers(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    Object rawTriggers = args != null ? args.get("triggers") : null;
    List<?> triggerList = rawTriggers instanceof List
        ? (List<?>) rawTriggers : null;
    if (args == null || triggerList == null) {
      result.error("INVALID_PARAMS", "Missing hardware chord trigger list", null);
      return;
    }
    // A missing playbackEnabled counts as true, so sending only a trigger list leaves playback on.
    boolean nextEnabled = args.get("playbackEnabled")
        instanceof Boolean ? (Boolean) args.get("playbackEnabled") : true;
    synchronized (triggerLock) {
      boolean wasEnabled = triggersEnabled;
      // Each beat field is clamped as it is read. defaultBeats and firstSectionBeats stay at 1 or
      // more, secondSectionBeats at 0 or more, and ticksPerBeat at 1 or more.
      defaultBeats = args.get("defaultBeats") instanceof Number
          ? ((Number) args.get("defaultBeats")).intValue() : 2;
      defaultBeats = Math.max(1, defaultBeats);
      firstSectionBeats = args.get("fSectionBeats")
          instanceof Number ? ((Number) args.get("fSectionBeats")).intValue() : 2;
      firstSectionBeats = Math.max(1, firstSectionBeats);
      secondSectionBeats = args.get("sSectionBeats")
          instanceof Number ? ((Number) args.get("sSectionBeats")).intValue() : 2;
      secondSectionBeats = Math.max(0, secondSectionBeats);
      maxBeats = args.get("maxBeats") instanceof Number
          ? ((Number) args.get("maxBeats")).intValue() : 4;
      // maxBeats is raised to defaultBeats and then capped by the two sections. With defaultBeats
      // 2, sections 2 and 1 and a requested 6, the result is min(max(2, 6), 3) = 3.
      maxBeats = Math.max(defaultBeats, maxBeats);
      maxBeats = Math.min(maxBeats, firstSectionBeats + secondSectionBeats);
      ticksPerBeat = args.get("ticksPerBeat") instanceof Number
          ? ((Number) args.get("ticksPerBeat")).intValue() : 480;
      ticksPerBeat = Math.max(1, ticksPerBeat);
      // Native hardware playback is stopped only when triggers go from enabled to disabled, not on
      // every update that leaves them disabled.
      if (wasEnabled && !nextEnabled && engineHandle != 0) {
        nativeStopHardwareTriggeredPlayback(engineHandle);
      }
      HashMap<Integer, ChordTrigger> next =
          new HashMap<>();
      // The new map is built first and invalid entries are skipped silently. When two entries
      // share an index, the later one wins.
      for (Object item : triggerList) {
        Map<?, ?> dto = item instanceof Map
            ? (Map<?, ?>) item : null;
        if (dto == null) continue;
        Number index = dto.get("index") instanceof Number
            ? (Number) dto.get("index") : null;
        Number chordIdx = dto.get("chordIdx") instanceof Number
            ? (Number) dto.get("chordIdx") : null;
        String tail = dto.get("chordTail") instanceof String
            ? (String) dto.get("chordTail") : null;
        if (index == null || chordIdx == null || tail == null) continue;
        Number transpose = dto.get("transpose")
            instanceof Number ? (Number) dto.get("transpose") : null;
        Number tone = dto.get("tone") instanceof Number
            ? (Number) dto.get("tone") : null;
        Number output = dto.get("outputChannel")
            instanceof Number ? (Number) dto.get("outputChannel") : null;
        Boolean split = dto.get("splitSections")
            instanceof Boolean ? (Boolean) dto.get("splitSections") : true;
        Number startBeat = dto.get("startBeat")
            instanceof Number ? (Number) dto.get("startBeat") : null;
        // Missing optional fields default to tone 0, transpose 0, output channel -1, split
        // sections on and start beat 0.
        next.put(index.intValue(), new ChordTrigger(chordIdx.intValue(),
            tail,
            tone != null ? tone.intValue() : 0,
            transpose != null ? transpose.intValue() : 0,
            output != null ? output.intValue() : -1,
            split != null ? split : true,
            startBeat != null ? startBeat.intValue() : 0));
      }
      // The map is swapped under the lock, and triggersEnabled is set only afterwards, so a
      // trigger never sees a half-filled map.
      chordTriggers.clear();
      chordTriggers.putAll(next);
      triggersEnabled = nextEnabled;
    }
    result.success(true);
  }

  /**
   * Called only when configuration turns hardware triggers off while an engine exists.
   */
  private native void nativeStopHardwareTriggeredPlayback(long handle);

  /**
   * Reached through the callback built with the "onStandardSysEx(IIIIII[B)V" descriptor when the
   * BLE sink is wired. A change to the parameter list must be made in that string too.
   */
  private void onStandardSysEx(int deviceIndex, int model, int command, int address,
      int portGroup, int port, byte[] payload) {
    // Update the speaker-connected flag from the SysEx reply.
    boolean nextSpeakers;
    // port 0x04 takes the flag from the payload, true only for a first byte of 0x01. Otherwise
    // deviceIndex 0x11 or model 0x10 or 0x11 sets it true, and any other reply keeps the current
    // value.
    if (port == 0x04) {
      nextSpeakers = payload.length != 0 && payload[0] == 0x01;
    } else if (deviceIndex == 0x11 || model == 0x10 || model == 0x11) {
      nextSpeakers = true;
    } else {
      nextSpeakers = speakerConnected;
    }
    speakerConnected = nextSpeakers;
    nativeSetSpeakerConnected(speakerConnected);
    // Rebuild the full message: F0, header bytes, payload, F7.
    byte[] flat = new byte[payload.length + 9];
    // The message is rebuilt as F0, seven header bytes, the payload, then F7, so the length is
    // payload + 9. A 2-byte payload gives 11 bytes, with the payload at 8–9 and F7 at 10.
    flat[0] = (byte) 0xF0;
    flat[1] = (byte) deviceIndex;
    // This byte is fixed rather than taken from a parameter, and the header order differs from the
    // order of the method's parameters.
    flat[2] = (byte) 0x30;
    flat[3] = (byte) address;
    flat[4] = (byte) portGroup;
    flat[5] = (byte) model;
    flat[6] = (byte) command;
    flat[7] = (byte) port;
    System.arraycopy(payload, 0, flat, 8, payload.length);
    flat[flat.length - 1] = (byte) 0xF7;
    Log.i("NativeEngine", "onStandardSysEx bytes=" + c_2.a0(flat, " ", null, null, new c1.g_2(2), 30));
    emitRawSysEx(flat);
  }

  /**
   * The transport result pair is discarded, so native playback gets no feedback on whether either
   * link accepted the bytes.
   */
  private void sendPlaybackMidi(byte[] data) {
    // Called from native code to forward playback MIDI to connected devices.
    sendMidiBytes(data);
  }

  public final void emitRawSysEx(byte[] bytes) {
    Log.i("NativeEngine", "rawSysEx event bytes=" + c_2.a0(bytes, " ", null, null,
        new c1.g_2(2), 30));
    // The bytes are handed to the main thread, because Flutter messages must leave from there.
    new Handler(Looper.getMainLooper()).post(
        new b.l_2(this, 5, bytes));
  }

  private void onNativeEvent(String event,
                              String message,
                              int arg1,
                              int arg2,
                              double value) {
    // Native events can arrive on any thread and are reposted to the main thread with all five
    // values.
    new Handler(Looper.getMainLooper()).post(
        new com.teltetro.sing.midi.k_2(event, arg1, arg2, message, value, this));
  }

  public final File copyAssetToFiles(String assetFileName) {
    int slash = assetFileName.lastIndexOf("/");
    // The whole asset path names the cached copy, so "assets/midi/song.mid" is stored as
    // assets/midi/song.mid in the files directory and same-named assets in other folders differ.
    if (slash != -1) new File(appContext.getFilesDir(), assetFileName.substring(0, slash)).mkdirs();
    File dest = new File(appContext.getFilesDir(), assetFileName);
    // A non-empty file already at the destination is returned as it is, so each asset is copied at
    // most once.
    if (dest.exists() && dest.length() > 0) {
      return dest;
    }
    // Flutter assets sit under "flutter_assets/" inside the APK, so the full asset path is opened
    // there. Try-with-resources closes both streams on every exit.
    try (InputStream is = appContext.getAssets().open("flutter_assets/" + assetFileName);
         FileOutputStream fos = new FileOutputStream(dest)) {
      byte[] buf = new byte[8192];
      int len;
      // read returns -1 only at end of stream, so the loop copies until the asset is exhausted.
      while ((len = is.read(buf)) >= 0) {
        fos.write(buf, 0, len);
      }
    } catch (Exception e) {
      Log.e("NativeEngine", "Failed to copy asset " + assetFileName + ": " + e.getMessage());
      // A partial copy is deleted so the next call copies again. Any open or copy failure returns
      // null, which callers report as FILE_NOT_FOUND.
      dest.delete();
      return null;
    }
    return dest;
  }

  public final void handleLoadSoundFont(MethodCall call, Result result) {
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null;
    String path = args != null && args.get("path") instanceof String
        ? (String) args.get("path") : null;
    String key = args != null && args.get("key") instanceof String
        ? (String) args.get("key") : null;
    // The same error covers a zero engineHandle, although the message names only path and key.
    if (path == null || key == null || engineHandle == 0) {
      result.error("INVALID_PARAMS", "Missing path or key", null);
      return;
    }
    // Copy the asset to a real file so native code can open it by path.
    File sf2Path = copyAssetToFiles(path);
    if (sf2Path == null) {
      result.error("FILE_NOT_FOUND", "Sound font not found: " + path, null);
      return;
    }
    boolean loaded = nativeLoadSoundFont(engineHandle, sf2Path.getAbsolutePath(), key);
    result.success(loaded);
  }

  public final f_2 registerPermissionLauncher(Activity activity) {
    // Only a b.m_2 host has the result registry and lifecycle used below. Any other activity gets
    // a null launcher.
    b.m_2 host = activity instanceof b.m_2 ? (b.m_2) activity : null;
    if (host == null) {
      Log.w("NativeEngine", "Host is not a ComponentActivity; cannot request BLE perms");
      return null;
    }
    // Register the multiple-permission request with the activity's result registry.
    K contract = new K(1);
    C0.d_2 callback = new C0.d_2(this);
    b.j_2 registry = host.n;
    // The counter gives each registration a unique key, so reattaching never collides with an
    // earlier launcher.
    String key = "activity_rq#" + host.m.getAndIncrement();
    LinkedHashMap<String, d.e> containers = registry.c;
    androidx.lifecycle.o lifecycle = host.f;
    // Registering at or after STARTED throws. The launcher must be created while the activity is
    // still being set up.
    if (lifecycle.c.compareTo(androidx.lifecycle.h_2.STARTED) >= 0) {
      throw new IllegalStateException("LifecycleOwner " + host
          + " is attempting to register while current state is " + lifecycle.c
          + ". LifecycleOwners must call register before they are STARTED.");
    }
    registry.d(key);
    // An existing container for this key is reused, so the new observer is added to it rather than
    // replacing it.
    d.e container = containers.get(key);
    if (container == null) {
      container = new d.e(lifecycle);
    }
    d.c_2 observer = new d.c_2(registry, key, callback, contract);
    container.a.a(observer);
    container.b.add(observer);
    containers.put(key, container);
    // The launcher keeps the registry, key and contract, and startBleScan reads those fields back
    // to launch the request.
    return new f_2(registry, key, contract);
  }
}
