/*
 * Robolectric tests of hardware chord triggers. configureHardwareChordTriggers replaces the
 * trigger map and clamps the beat settings. A note-on handed to the USB sink as if it came from a
 * device looks up its trigger, logs a hardware-play line and always sends a chordTrigger event.
 * With the speaker connected, chord playback goes out over the USB connection.
 */
package com.teltetro.sing;

import static com.teltetro.sing.EngineTest.args;
import static com.teltetro.sing.EngineTest.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbManager;

import com.teltetro.sing.midi.ChordTrigger;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Hardware chord triggers: configuration, note-ons from devices, and playback sent to the speaker. */
@RunWith(RobolectricTestRunner.class)
public class ChordTriggerTest {
  final ExampleHost host = EngineTest.ready();

  /** A note-on as a connected device hands it to the engine. */
  void noteOn(int note) {
    // Hands the bytes to the USB sink's midiSink with the engine handle, then idles the looper so
    // the posted event lands.
    host.plugin.usbMidiSink.midiSink.a(host.plugin.engineHandle, new byte[] {(byte) 0x90, (byte) note, 100});
    ExampleHost.idle();
  }

  void configure(Object... extra) {
    Map<String, Object> args = args(extra);
    // Every configure() call installs one trigger on note 60; the extra pairs set only top-level
    // options.
    args.put("triggers", Arrays.asList(args("index", 60, "chordIdx", 4, "chordTail", "m7", "transpose", 2)));
    assertEquals(true, host.call("configureHardwareChordTriggers", args));
  }

  @Test
  public void configurationReplacesTheTriggersAndClampsTheBeats() {
    // The entry without chordIdx and the non-map item leave no trigger, and the later entry with
    // index 1.0 replaces the first entry for index 1.
    assertEquals(true, host.call("configureHardwareChordTriggers", args("triggers", Arrays.asList(
        args("index", 1, "chordIdx", 3, "chordTail", "7", "tone", 5, "outputChannel", 2, "splitSections", false, "startBeat", 1),
        args("index", 2, "chordTail", "m"), "junk", args("index", 1.0, "chordIdx", 6, "chordTail", "")),
        "defaultBeats", 0, "maxBeats", 9, "fSectionBeats", 2, "sSectionBeats", 1, "ticksPerBeat", 0)));
    ChordTrigger trigger = host.plugin.chordTriggers.get(1);
    assertEquals(Arrays.asList(1), Arrays.asList(host.plugin.chordTriggers.keySet().toArray()));
    // Fields missing from the surviving entry take defaults: tone 0, transpose 0, outputChannel
    // -1, splitSections true, startBeat 0.
    assertEquals(Arrays.asList(6, "", 0, 0, -1, true, 0), Arrays.asList(trigger.chordIdx, trigger.chordTail,
        trigger.tone, trigger.transpose, trigger.outputChannel, trigger.splitSections, trigger.startBeat));
    // defaultBeats 0 becomes 1, maxBeats 9 becomes 3 and ticksPerBeat 0 becomes 1.
    assertEquals(Arrays.asList(1, 3, 1), Arrays.asList(host.plugin.defaultBeats, host.plugin.maxBeats, host.plugin.ticksPerBeat));
    configure("maxBeats", 8);
    // A new configuration replaces the map, leaving only note 60, and maxBeats 8 becomes 4.
    assertEquals(Arrays.asList(60), Arrays.asList(host.plugin.chordTriggers.keySet().toArray()));
    assertEquals(4, host.plugin.maxBeats);
    // A call without triggers is rejected.
    assertEquals("INVALID_PARAMS", EngineTest.error(host, "configureHardwareChordTriggers", args("playbackEnabled", true)));
  }

  @Test
  public void aNoteOnPlaysItsTriggerAndAlwaysReportsTheEvent() {
    host.call("loadMidiPattern", args("playerId", "chord", "filePath", "assets/midi/chord.mid"));
    configure("defaultBeats", 3);
    noteOn(60);
    // With the chord pattern loaded, the play is logged with the default 3 beats and chordOk=true.
    assertEquals(true, logged("NativeEngine", "hardware-play index=60 beats=3 chordOk=true"));
    Map<?, ?> event = (Map<?, ?>) host.events.get(0);
    // The event carries note and index 60, velocity 100 from the note-on, requestedBeats 0 and the
    // resolved 3 beats.
    assertEquals(Arrays.asList("chordTrigger", 60, 60, 100, 0, 3), Arrays.asList(event.get("event"), event.get("note"),
        event.get("index"), event.get("velocity"), event.get("requestedBeats"), event.get("beats")));
    // Note 61 has no trigger, so nothing is played, yet an event is still sent.
    noteOn(61);
    assertFalse(logged("NativeEngine", "hardware-play index=61"));
    // playbackEnabled false turns triggersEnabled off; note 60 is then reported but not played
    // again, giving one play log line and three events.
    configure("playbackEnabled", false);
    assertFalse(host.plugin.triggersEnabled);
    noteOn(60);
    assertEquals(1, logCount("hardware-play index=60"));
    assertEquals(3, host.events.size());
  }

  /**
   * Counts the matching NativeEngine lines, because logged() only tells whether one exists.
   */
  static long logCount(String text) {
    return org.robolectric.shadows.ShadowLog.getLogsForTag("NativeEngine").stream()
        .filter(item -> item.msg.contains(text)).count();
  }

  @Test
  public void withTheSpeakerConnectedChordPlaybackGoesToTheDevice() throws Exception {
    // A USB device with permission, opened by connectDevice, gives the sink a connection whose
    // outgoing stream the test can read.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
        .addOrUpdateUsbDevice(UsbMidiTest.device(UsbMidiTest.ID, true, "Keys"), true);
    host.call("connectDevice", args("type", "usb", "deviceId", UsbMidiTest.ID));
    host.call("loadMidiPattern", args("playerId", "chord", "filePath", "assets/midi/chord.mid"));
    host.call("setSpeakerConnected", args("connected", true));
    configure();
    noteOn(60);
    byte[] packet = new byte[4];
    new DataInputStream(shadowOf(host.plugin.usbMidiSink.connection).getOutgoingDataStream()).readFully(packet);
    // The first USB-MIDI packet is code index 0x09 (note-on) followed by 90 40 64; note 64 differs
    // from the trigger note 60.
    assertArrayEquals(new byte[] {0x09, (byte) 0x90, 64, 100}, packet);
    host.call("setSpeakerConnected", args("connected", false));
  }
}
