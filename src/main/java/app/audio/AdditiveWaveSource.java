/*
 * Builds one cycle of a waveform as a weighted sum of sine harmonics and stores it in the
 * inherited wave table. Subclasses supply each harmonic's weight through amplitudeOf, and waveform
 * divides the sum by the total of those weights.
 */
package app.audio;

import app.settings.MathUtils;

public abstract class AdditiveWaveSource extends WaveTableSource {
    private final double amplitudeSum;
    private int[] harmonics;
    private float[] amplitudes;

    public AdditiveWaveSource(final float period, final float gain, int[] harmonics) {
        // The table gets 100 entries per unit of the highest harmonic, at least 200; for harmonics
        // {1, 3, 5} that is 500 entries.
        super(tableSizeFor(harmonics), period, gain);

        this.harmonics = harmonics;
        // Indexed by harmonic minus one, so harmonic numbers must be 1 or more; harmonics not
        // listed keep weight zero.
        amplitudes = new float[MathUtils.maxInt(harmonics)];

        double sum = 0.0d;

        for(final int harmonic: harmonics) {
            final float amplitude = amplitudeOf(harmonic);
            amplitudes[harmonic - 1] = amplitude;

            sum += amplitude;
        }

        this.amplitudeSum = sum;
        // The super constructor's buildTable call ran before harmonics was set and was skipped by
        // the null guard, so the table is built here, once amplitudes and amplitudeSum exist.
        buildTable();
    }

    private static int tableSizeFor(final int[] harmonics) {
        return Math.max(200, MathUtils.maxInt(harmonics) * 100);
    }

    @Override
    protected double waveform(final double p) {
        double in = 0.0d;

        for(final int h: harmonics) {
            in += amplitudes[h - 1] * Math.sin(2.0d * Math.PI * p * h);
        }

        return in / amplitudeSum;
    }

    @Override
    protected void buildTable() {
        if (harmonics != null) super.buildTable();
    }

    abstract protected float amplitudeOf(final int h);
}
