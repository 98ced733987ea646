/*
 * Holds the seven fixed settings of the chord a hardware trigger index plays: chord index and
 * tail, tone, transpose, output channel, section split and start beat.
 */
package com.teltetro.sing.midi;

/** The chord a hardware trigger index plays. */
public final class ChordTrigger {
  public final int chordIdx;
  public final String chordTail;
  public final int tone;
  public final int transpose;
  public final int outputChannel;
  public final boolean splitSections;
  public final int startBeat;

  public ChordTrigger(int chordIdx, String chordTail, int tone, int transpose, int outputChannel,
      boolean splitSections, int startBeat) {
    this.chordIdx = chordIdx;
    this.chordTail = chordTail;
    this.tone = tone;
    this.transpose = transpose;
    this.outputChannel = outputChannel;
    this.splitSections = splitSections;
    this.startBeat = startBeat;
  }
}
