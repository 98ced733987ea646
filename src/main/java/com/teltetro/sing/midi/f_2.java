package com.teltetro.sing.midi;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * BLE-MIDI packet decoder: drops the header and timestamp bytes, follows running status, joins a
 * SysEx that spans packets, and returns the complete MIDI messages of each notification.
 */
public final class f_2 {
  /** The running status (a channel message status), or 0. */
  public int f;
  /** The SysEx being received, or null. */
  public ByteArrayOutputStream g;

  public synchronized List<byte[]> a(byte[] packet) {
    ArrayList<byte[]> out = new ArrayList<>();
    int i = 1;
    while (i < packet.length) {
      int b = packet[i] & 0xFF;
      if (b >= 0x80) {
        // A timestamp byte; a status byte or running-status data follows it.
        if (++i >= packet.length) break;
        b = packet[i] & 0xFF;
        if (b >= 0x80) {
          i++;
          if (b >= 0xF8) {
            out.add(new byte[] {(byte) b});
          } else if (b == 0xF0) {
            g = new ByteArrayOutputStream();
            g.write(b);
          } else if (b == 0xF7) {
            if (g != null) {
              g.write(b);
              out.add(g.toByteArray());
              g = null;
            }
          } else {
            f = b < 0xF0 ? b : 0;
            i = c(packet, i, b, out);
          }
          continue;
        }
      }
      if (g != null) {
        g.write(b);
        i++;
      } else if (f != 0) {
        i = c(packet, i, f, out);
      } else {
        i++;
      }
    }
    return out;
  }

  /** Reads the data bytes of one message from index i; returns the index after them. */
  private static int c(byte[] packet, int i, int status, List<byte[]> out) {
    int high = status & 0xF0;
    int length = high == 0xC0 || high == 0xD0 || status == 0xF1 || status == 0xF3 ? 1
        : high < 0xF0 || status == 0xF2 ? 2 : 0;
    byte[] message = new byte[length + 1];
    message[0] = (byte) status;
    int n = 0;
    while (n < length && i < packet.length && (packet[i] & 0x80) == 0) message[++n] = packet[i++];
    if (n == length) out.add(message);
    return i;
  }
}
