/*
 * Lays a fixed pattern, built lazily by the subclass on the first fillRange, into output blocks at
 * evenly spaced sample positions. The phase carries across calls, so onsets keep their spacing
 * from one block to the next, and a pattern that straddles a block edge is split between the two
 * blocks.
 */
package app.audio;

import java.util.Arrays;

/**
 * Repeats a pattern every period samples, where period = sampleRate * 60 / bpm. For example, 44100 and
 * 120 bpm give 22050.
 */
public abstract class PatternSource extends SignalGenerator {
    private double phase;
    private int sampleRate;
    private double period;
    private float[] pattern;

    public PatternSource(float gain, int sampleRate, float bpm) {
        super(gain);

        this.sampleRate = sampleRate;
        this.period = sampleRate * 60.0f / bpm;
        this.phase = 0.0;
    }

    @Override
    public synchronized void fillRange(float[] values, int from, int to) {
        if (pattern == null) {
            pattern = buildPattern();
        }

        Arrays.fill(values, from, to, 0.0f);
        phase %= period;

        // start is the most recent onset relative to the array; e.g. period 22050, phase 100 and
        // from 0 put it at -100, and its tail is still copied if the pattern is longer than 100.
        double start = from - phase;

        // Skips onsets whose pattern ends before the block begins.
        while (start + pattern.length < from) {
            start += period;
        }

        while (start < to) {
            final int s = (int) Math.round(start);
            final int e = s + pattern.length;

            // The pattern is clipped at the front if it began before from, clipped at the back if
            // it runs past to, or copied whole; one that spans both edges takes the first branch,
            // which also stops at to.
            if (e > from) {
                if (s < from) {
                    System.arraycopy(pattern, from - s, values, from, Math.min(e, to) - from);
                } else if (e > to) {
                    System.arraycopy(pattern, 0, values, s, to - s);
                } else {
                    System.arraycopy(pattern, 0, values, s, pattern.length);
                }
            }

            start += period;
        }

        // Advancing by the block length lets the next call continue the same timeline.
        phase = (phase + to - from) % period;
    }

    abstract float[] buildPattern();

    public float getTempo() {
        return (float) ((sampleRate * 60) / period);
    }

    public void setTempo(final float bpm) {
        // Takes effect on the next fillRange, where phase is reduced modulo the new period.
        period = (sampleRate * 60) / bpm;
    }
}
