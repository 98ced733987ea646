/*
 * The start: does the Flutter engine's part for NativeEnginePlugin under Robolectric. It attaches
 * the plugin with the application context and a messenger of its own, attaches it to a host
 * activity (a b.m_2) before that starts, listens on the event channel, then sends each call of the
 * calls file (-Dcalls=, default example/calls.txt) and prints replies and events.
 *
 *   mvn -q test -Dtest=ExampleHost -Dcalls=example/calls.txt
 *
 * Calls file: one call a line, "method" or "method {json arguments}"; blank lines and lines
 * starting with # are skipped.
 */
package com.teltetro.sing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost implements BinaryMessenger {
  public static final String METHODS = "teltetro.engine";
  public static final String EVENTS = "teltetro.engine/events";

  public final HashMap<String, BinaryMessageHandler> handlers = new HashMap<>();
  /** Every event Dart has received, in order. */
  public final List<Object> events = new ArrayList<>();
  public NativeEnginePlugin plugin;
  public ActivityController<b.m_2> activity;

  /** Attaches a new plugin the way the engine does, with a host activity, and listens for events. */
  public static ExampleHost start() {
    ExampleHost host = new ExampleHost();
    host.plugin = new NativeEnginePlugin();
    host.plugin.onAttachedToEngine(
        new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), host));
    host.activity = Robolectric.buildActivity(b.m_2.class).create();
    host.plugin.onAttachedToActivity(() -> host.activity.get());
    host.activity.start().resume();
    host.send(EVENTS, "listen", null);
    return host;
  }

  @Override
  public void send(String channel, ByteBuffer message) {
    events.add(StandardMethodCodec.INSTANCE.decodeEnvelope(message));
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  /** Calls a method on the plugin's channel as Dart does; throws FlutterException for an error. */
  public Object call(String method, Object arguments) {
    return send(METHODS, method, arguments);
  }

  /**
   * Sends a call on a channel and waits for its reply, running the main looper meanwhile; null
   * stands for "not implemented".
   */
  public Object send(String channel, String method, Object arguments) {
    final ByteBuffer[] reply = new ByteBuffer[1];
    final boolean[] replied = new boolean[1];
    handlers.get(channel).onMessage(
        StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
        r -> { reply[0] = r; replied[0] = true; });
    long deadline = System.currentTimeMillis() + 10_000;
    while (!replied[0]) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError(method + ": no reply");
      idle();
      Thread.yield();
    }
    return reply[0] == null ? null : StandardMethodCodec.INSTANCE.decodeEnvelope(reply[0]);
  }

  /** Runs what is posted to the main thread. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void run() throws Exception {
    ExampleHost host = start();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")),
        StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      int space = line.indexOf(' ');
      String method = space < 0 ? line : line.substring(0, space);
      Object arguments = space < 0 ? null : json(new JSONObject(line.substring(space + 1)));
      String shown;
      try {
        shown = show(host.call(method, arguments));
      } catch (FlutterException e) {
        shown = "error " + e.code + ": " + e.getMessage();
      }
      Thread.sleep(20);
      idle();
      System.out.println(method + " -> " + shown);
      for (Object event : host.events) System.out.println("event " + show(event));
      host.events.clear();
    }
  }

  /** JSON as the channel's Java values: numbers with a point are Double, others Integer. */
  private static Object json(Object value) throws Exception {
    if (value instanceof JSONObject) {
      LinkedHashMap<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, json(((JSONObject) value).get(key)));
      }
      return map;
    }
    if (value instanceof JSONArray) {
      ArrayList<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(json(((JSONArray) value).get(i)));
      return list;
    }
    if (value instanceof Number && !(value instanceof Double)) return ((Number) value).intValue();
    return value == JSONObject.NULL ? null : value;
  }

  private static String show(Object value) {
    if (value instanceof byte[]) return Arrays.toString((byte[]) value);
    if (value instanceof Map) {
      StringBuilder out = new StringBuilder("{");
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        if (out.length() > 1) out.append(", ");
        out.append(entry.getKey()).append('=').append(show(entry.getValue()));
      }
      return out.append('}').toString();
    }
    return String.valueOf(value);
  }
}
