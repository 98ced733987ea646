/*
 * Robolectric tests of the plugin's method and event channels, plus helpers that the other test
 * classes import. args() builds argument maps, error() returns the code a failing call raises,
 * ready() starts a host with an initialised engine, and logged() searches the captured log. The
 * tests check that initEngine creates one engine and answers every caller, and that calls made
 * before init fail with their own codes. They also check that engine calls reject wrongly typed
 * arguments with INVALID_PARAMS, report FILE_NOT_FOUND for missing assets, and answer false when
 * their target is absent.
 */
package com.teltetro.sing;

import static com.teltetro.sing.ExampleHost.METHODS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioSystem;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** The channels, engine init and the engine calls Dart makes through "teltetro.engine". */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
  /** A device whose primary output runs at a given rate. */
  @Implements(value = AudioSystem.class, isInAndroidSdk = false)
  public static class OutputRate {
    /**
     * Set by a test before the host starts; the shadow reports it as the primary output rate.
     */
    static int rate;

    /**
     * Replaces the AudioSystem method; without this shadow the engine uses 48000.
     */
    @Implementation protected static int getPrimaryOutputSamplingRate() { return rate; }
  }

  /**
   * Pairs each even-indexed key with the value after it, so an odd count throws
   * ArrayIndexOutOfBoundsException and a repeated key keeps its last value. The map is mutable, so
   * callers such as configure() can add entries.
   */
  static Map<String, Object> args(Object... keysAndValues) {
    HashMap<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return map;
  }

  /**
   * Fails the test if the call succeeds, so using it also asserts that the call fails.
   */
  static String error(ExampleHost host, String method, Object arguments) {
    try {
      host.call(method, arguments);
    } catch (FlutterException e) {
      return e.code;
    }
    throw new AssertionError(method + " did not fail");
  }

  static ExampleHost ready() {
    ExampleHost host = ExampleHost.start();
    // Asserting true here means every test built on ready() starts with an engine.
    assertEquals(true, host.call("initEngine", null));
    return host;
  }

  public static boolean logged(String tag, String text) {
    // Matches a substring, so a prefix of a longer message is enough.
    return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
  }

  @Test
  public void eventsFlowWhileDartListens() {
    ExampleHost host = ready();
    assertTrue(host.handlers.containsKey(METHODS) && host.handlers.containsKey(ExampleHost.EVENTS));
    assertEquals(true, host.call("loadSong", args("filePath", "assets/midi/song.mid", "tempo", 96)));
    assertEquals(true, host.call("play", null));
    ExampleHost.idle();
    // The first event is the transport message "playing", with arg1 0 and the tempo 96 from the
    // call as the double value.
    assertEquals(Arrays.asList("nativeEvent", "transport", "playing", 0, 96.0), eventValues(host.events.get(0)));
    // Cancelling the event stream stops delivery: stop still succeeds but adds no event.
    host.send(ExampleHost.EVENTS, "cancel", null);
    assertEquals(true, host.call("stop", null));
    ExampleHost.idle();
    assertEquals(1, host.events.size());
  }

  /**
   * Picks event, name, message, arg1 and value in that order; arg2 is left out.
   */
  static List<Object> eventValues(Object event) {
    Map<?, ?> map = (Map<?, ?>) event;
    return Arrays.asList(map.get("event"), map.get("name"), map.get("message"), map.get("arg1"), map.get("value"));
  }

  @Test
  @Config(shadows = OutputRate.class)
  public void initEngineUsesTheOutputRateAndAnswersEveryWaiter() {
    // Set before start so that engine creation sees 44100.
    OutputRate.rate = 44100;
    ExampleHost host = ExampleHost.start();
    List<Object> replies = new ArrayList<>();
    // Two raw initEngine calls are sent through the handler before either reply arrives, and both
    // replies must be true.
    for (int i = 0; i < 2; i++) {
      host.handlers.get(METHODS).onMessage(StandardMethodCodec.INSTANCE.encodeMethodCall(
          new MethodCall("initEngine", null)), r -> replies.add(StandardMethodCodec.INSTANCE.decodeEnvelope(r)));
    }
    // The main looper is idled for up to 10 s until both replies are in.
    long deadline = System.currentTimeMillis() + 10_000;
    while (replies.size() < 2 && System.currentTimeMillis() < deadline) ExampleHost.idle();
    assertEquals(Arrays.asList(true, true), replies);
    // At 44100 the engine is created with 256 buffer frames.
    assertTrue(logged("NativeEngine", "Creating engine sampleRate=44100 bufferFrames=256"));
    assertNotNull(host.plugin.bleMidiSink);
    assertNotNull(host.plugin.usbMidiSink);
    // A later call answers true without creating a second engine, leaving exactly one Creating
    // engine line.
    assertEquals(true, host.call("initEngine", null));
    assertEquals(1, ShadowLog.getLogsForTag("NativeEngine").stream()
        .filter(item -> item.msg.startsWith("Creating engine")).count());
  }

  @Test
  public void initEngineFallsBackTo48000() {
    ready();
    // Without the OutputRate shadow the engine is created at 48000.
    assertTrue(logged("NativeEngine", "Creating engine sampleRate=48000"));
  }

  @Test
  public void callsBeforeInitAnswerTheirOwnErrors() {
    ExampleHost host = ExampleHost.start();
    // Before init, transport calls give ENGINE_NOT_INIT, markers NOT_READY, and live-note and
    // SoundFont calls INVALID_PARAMS even with well-formed arguments.
    assertEquals("ENGINE_NOT_INIT", error(host, "start", null));
    assertEquals("ENGINE_NOT_INIT", error(host, "play", null));
    assertEquals("NOT_READY", error(host, "getChordMarkers", null));
    assertEquals("INVALID_PARAMS", error(host, "noteOn", args("channel", 0, "note", 60, "velocity", 90)));
    assertEquals("INVALID_PARAMS", error(host, "setSoundFontChannel", args("channel", 0, "key", "k")));
    // Even an unknown device id reports ENGINE_NOT_INIT here.
    assertEquals("ENGINE_NOT_INIT", error(host, "connectDevice", args("type", "usb", "deviceId", "x")));
    // setSpeakerConnected needs no engine and stores the flag.
    assertEquals(true, host.call("setSpeakerConnected", args("connected", true)));
    assertTrue(host.plugin.speakerConnected);
    // An unknown method answers null rather than an error.
    assertNull(host.call("noSuchMethod", null));
  }

  @Test
  public void liveNotesReachTheEngine() {
    ExampleHost host = ready();
    // Note-ons are accepted both with and without the speaker flag set.
    assertEquals(true, host.call("noteOn", args("channel", 0, "note", 60, "velocity", 90)));
    assertEquals(true, host.call("setSpeakerConnected", args("connected", true)));
    assertEquals(true, host.call("noteOn", args("channel", 0, "note", 62, "velocity", 90)));
    assertEquals(true, host.call("noteOff", args("channel", 0, "note", 60)));
    assertEquals(true, host.call("allNoteOff", args("channel", 0)));
    assertEquals(true, host.call("allSoundOff", args("channel", 0)));
    // A missing velocity, or a channel given as a string, is rejected.
    assertEquals("INVALID_PARAMS", error(host, "noteOn", args("channel", 0, "note", 60)));
    assertEquals("INVALID_PARAMS", error(host, "noteOff", args("channel", "0", "note", 60)));
    assertEquals(true, host.call("setSpeakerConnected", args("connected", false)));
  }

  @Test
  public void mixerTakesOnlyTheTypesTheCodeReads() {
    ExampleHost host = ready();
    assertEquals(true, host.call("setVolume", args("volume", 0.5)));
    // volume must be a double, and the int 1 is rejected; setTempo below takes an int bpm and
    // setTranspose a fractional 2.7.
    assertEquals("INVALID_PARAMS", error(host, "setVolume", args("volume", 1)));
    assertEquals(true, host.call("setChannelVolume", args("channel", 1, "volume", 0.5)));
    assertEquals(true, host.call("setReverbMix", args("mix", 0.2)));
    assertEquals(true, host.call("setOutputGain", args("gainDb", -3.0)));
    // gainDb must be a double too, so an int 0 fails.
    assertEquals("INVALID_PARAMS", error(host, "setOutputGain", args("gainDb", 0)));
    assertEquals(true, host.call("setTranspose", args("semitones", 2.7)));
    assertEquals(true, host.call("setTempo", args("bpm", 120)));
    assertEquals(true, host.call("setLocalSynthEnabled", args("enabled", false)));
    // enabled must be a boolean; the string "no" fails.
    assertEquals("INVALID_PARAMS", error(host, "setLocalSynthEnabled", args("enabled", "no")));
  }

  @Test
  public void soundFontsAreCopiedFromAssetsOnceAndLoaded() {
    ExampleHost host = ready();
    // The asset is copied under the files directory at its asset path, giving a 12-byte file.
    assertEquals(true, host.call("loadSoundFont", args("path", "assets/sf2/piano.sf2", "key", "piano")));
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    assertEquals(12, new File(files, "assets/sf2/piano.sf2").length());
    // A nested asset path keeps its directories in the copy.
    assertEquals(true, host.call("loadSoundFont", args("path", "assets/sf2/bright/piano.sf2", "key", "bright")));
    assertEquals(16, new File(files, "assets/sf2/bright/piano.sf2").length());
    // Channel 15 is the last valid one; channel 16 and an unloaded key answer false rather than
    // failing.
    assertEquals(true, host.call("setSoundFontChannel", args("channel", 15, "key", "piano")));
    assertEquals(false, host.call("setSoundFontChannel", args("channel", 16, "key", "piano")));
    assertEquals(false, host.call("setSoundFontChannel", args("channel", 0, "key", "organ")));
    // A missing asset gives FILE_NOT_FOUND, and a missing key gives INVALID_PARAMS.
    assertEquals("FILE_NOT_FOUND", error(host, "loadSoundFont", args("path", "assets/sf2/none.sf2", "key", "x")));
    assertEquals("INVALID_PARAMS", error(host, "loadSoundFont", args("path", "assets/sf2/piano.sf2")));
  }

  @Test
  public void patternsLoadFromAssetsOrFilesAndPlay() throws Exception {
    ExampleHost host = ready();
    assertEquals(true, host.call("loadMidiPattern", args("playerId", "chord",
        "filePath", "assets/midi/chord.mid", "channelMap", args("0", 2, "16", 3))));
    // The load is logged with the file's tempo 120.0 and 480 ticks per beat.
    assertTrue(logged("NativeEngine", "loadMidiPattern result player=chord ok=true tempo=120.0 ticksPerBeat=480"));
    assertEquals(true, host.call("startMidiPattern", args("playerId", "chord", "loop", true)));
    assertEquals(true, host.call("setMidiPatternTranspose", args("playerId", "chord", "semitones", -2)));
    assertEquals(true, host.call("setMidiPatternTrackMute", args("playerId", "chord", "trackName", "bass", "muted", true)));
    // A list of "a" and 1 is accepted, but a list holding only 1 is INVALID_PARAMS.
    assertEquals(true, host.call("setMidiPatternActiveTracks", args("playerId", "chord", "trackNames", Arrays.asList("a", 1))));
    assertEquals("INVALID_PARAMS", error(host, "setMidiPatternActiveTracks", args("playerId", "chord", "trackNames", Arrays.asList(1))));
    assertEquals(true, host.call("playMidiPatternOneShot", args("playerId", "chord",
        "trackNames", Arrays.asList("fill"), "resumeTrackNames", Arrays.asList(), "stopAfter", false)));
    // Without stopAfter the one-shot call is rejected.
    assertEquals("INVALID_PARAMS", error(host, "playMidiPatternOneShot", args("playerId", "chord",
        "trackNames", Arrays.asList("fill"), "resumeTrackNames", Arrays.asList())));
    assertEquals(true, host.call("seekMidiPattern", args("playerId", "chord", "tick", 960)));
    // A negative tick answers false.
    assertEquals(false, host.call("seekMidiPattern", args("playerId", "chord", "tick", -1)));
    assertEquals(true, host.call("stopMidiPattern", args("playerId", "chord")));
    // A player id that was never loaded answers false.
    assertEquals(false, host.call("startMidiPattern", args("playerId", "bass")));

    // A small MIDI file is written to the cache directory so that loading by absolute path can be
    // tested.
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "user.mid");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
    }
    // Explicit tempo and ticksPerBeat arguments are accepted for a file load.
    assertEquals(true, host.call("loadMidiPattern", args("playerId", "user", "filePath", file.getAbsolutePath(), "tempo", 90, "ticksPerBeat", 96)));
    assertEquals("FILE_NOT_FOUND", error(host, "loadMidiPattern", args("playerId", "x", "filePath", "assets/midi/none.mid")));
    // A missing playerId is rejected.
    assertEquals("INVALID_PARAMS", error(host, "loadMidiPattern", args("filePath", "assets/midi/chord.mid")));
  }

  @Test
  public void midiChannelsOutside0To15AreDropped() {
    // 9.8 gives 9, numeric strings are parsed, and values outside 0 to 15 or non-numbers give
    // null.
    assertEquals(Integer.valueOf(9), NativeEnginePlugin.parseMidiChannel(9.8));
    assertEquals(Integer.valueOf(15), NativeEnginePlugin.parseMidiChannel("15"));
    assertNull(NativeEnginePlugin.parseMidiChannel(16));
    assertNull(NativeEnginePlugin.parseMidiChannel(-1));
    assertNull(NativeEnginePlugin.parseMidiChannel("nine"));
  }

  @Test
  public void chordPatternsPlayOnLoadedPlayersOnly() {
    ExampleHost host = ready();
    host.call("loadMidiPattern", args("playerId", "chord", "filePath", "assets/midi/chord.mid"));
    // effectiveBeats and section are optional extras.
    assertEquals(true, host.call("playChordPattern", args("playerId", "chord", "chordIdx", 2, "chordTail", "m", "effectiveBeats", 3.0)));
    assertEquals(true, host.call("playChordPattern", args("playerId", "chord", "chordIdx", 2, "chordTail", "m", "section", "A")));
    // A player id with no loaded pattern answers false.
    assertEquals(false, host.call("playChordPattern", args("playerId", "pad", "chordIdx", 2, "chordTail", "m")));
    // A missing chordTail is rejected.
    assertEquals("INVALID_PARAMS", error(host, "playChordPattern", args("playerId", "chord", "chordIdx", 2)));
  }

  @Test
  public void transportFollowsTheSongAndReportsToDart() {
    ExampleHost host = ready();
    // Before a song is loaded, play and pauseAtTick answer false, while start succeeds.
    assertEquals(false, host.call("play", null));
    assertEquals(false, host.call("pauseAtTick", args("tick", 960)));
    assertEquals(true, host.call("start", null));
    assertEquals(true, host.call("loadSong", args("filePath", "assets/midi/song.mid")));
    assertEquals(true, host.call("setTempo", args("bpm", 100.0)));
    // pause answers false when not playing.
    assertEquals(false, host.call("pause", null));
    assertEquals(true, host.call("play", null));
    assertEquals(true, host.call("seekToTick", args("tick", 480)));
    assertEquals(true, host.call("pauseAtTick", args("tick", 960)));
    // A pending pause can be cancelled once; the second cancel finds nothing to cancel.
    assertEquals(true, host.call("cancelPauseAtTick", null));
    assertEquals(false, host.call("cancelPauseAtTick", null));
    assertEquals(true, host.call("pause", null));
    assertEquals(true, host.call("stop", null));
    ExampleHost.idle();
    List<Object> messages = new ArrayList<>();
    for (Object event : host.events) messages.add(((Map<?, ?>) event).get("message"));
    // Only playing, paused and stopped are sent as events; the seek, tempo and pauseAtTick calls
    // add none.
    assertEquals(Arrays.asList("playing", "paused", "stopped"), messages);
    // The paused event carries arg1 480 from seekToTick and the tempo 100.0.
    assertEquals(Arrays.asList("nativeEvent", "transport", "paused", 480, 100.0), eventValues(host.events.get(1)));
    assertEquals("FILE_NOT_FOUND", error(host, "loadSong", args("filePath", "assets/midi/none.mid")));
  }

  @Test
  public void markersComeFromTheChordAndDrumPatterns() {
    ExampleHost host = ready();
    // With no patterns loaded the marker list is empty, not an error.
    assertEquals(Arrays.asList(), host.call("getChordMarkers", null));
    host.call("loadMidiPattern", args("playerId", "chord", "filePath", "assets/midi/chord.mid"));
    host.call("loadMidiPattern", args("playerId", "drum", "filePath", "assets/midi/drum.mid"));
    // Chord markers come from the chord pattern and drum markers from the drum pattern, each as a
    // map of tick and name.
    assertEquals(Arrays.asList(args("tick", 0, "name", "C"), args("tick", 1920, "name", "G7"),
        args("tick", 3840, "name", "Am")), host.call("getChordMarkers", null));
    assertEquals(Arrays.asList(args("tick", 0, "name", "Intro"), args("tick", 1920, "name", "Main")),
        host.call("getDrumMarkers", null));
  }
}
