/*
 * Plays a periodic waveform from a precomputed table of one cycle, reading it with linear
 * interpolation at a phase that advances 1/period per sample and carries over between calls.
 * Subclasses define the shape through waveform, which buildTable samples over [0, 1).
 */
package app.audio;

public abstract class WaveTableSource extends AbstractSource {
    private double[] table;
    private double phase;
    private float period;

    public WaveTableSource(final int samples, final float period, final float gain) {
        super(gain);
        table = new double[samples];
        this.period = period;
        phase = 0.0;

        // Calls the overridable waveform before subclass constructors run, so a subclass whose
        // waveform needs its own fields must guard buildTable and call it again itself.
        buildTable();
    }

    protected abstract double waveform(double p);

    private double interpolate(final double in) {
        final double pos = in * table.length;
        final int index = (int) pos;
        // The last entry interpolates toward the first so the cycle wraps smoothly; x of 0.999
        // with 500 entries blends entries 499 and 0.
        final int nextIndex = index < table.length - 1 ? index + 1 : 0;
        final double y1 = table[index];
        final double y2 = table[nextIndex];
        final double interp = pos - index;

        return y1 + (y2 - y1) * interp;
    }

    @Override
    public final synchronized void fillRange(float[] in, int from, int to) {
        for (int i = from; i < to; i++) {
            // Phase advances 1/period per sample, so one cycle spans period samples.
            final double x = (phase + i / period) % 1.0;
            in[i] = (float) interpolate(x);
        }

        // Keeps phase in [0, 1) for the next call; period 100 and a 256-sample block advance it by
        // 2.56, leaving 0.56 more than before.
        phase = (phase + (to - from) / period) % 1.0;
    }

    protected void buildTable() {
        final int length = table.length;

        for (int x = 0; x < length; x++) {
            table[x] = waveform(x / (double) length);
        }
    }

}
