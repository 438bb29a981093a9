/*
 * Synthesizes one short decaying click from several sine partials, which PatternSource then
 * repeats at the tempo.
 */
package app.audio;

public class ClickPatternSource extends PatternSource {
    private float sizeRatio;
    private float decay;

    public ClickPatternSource(final float gain, final int sampleRate, final float bpm, final float size, final float decay) {
        super(gain, sampleRate, bpm);
        // Samples per cycle of the base partial; 44100 and size 1000 give 44.1.
        this.sizeRatio = sampleRate / size;
        this.decay = decay;
    }

    @Override
    float[] buildPattern() {
        // Click length is sizeRatio times decay samples, rounded up.
        final int size = (int) Math.ceil(sizeRatio * decay);
        final float[] src = new float[size];
        double scale = 0.0f;

        // Partials step up by 1.5x and stop before exceeding half a cycle per sample; each weighs
        // 1/sqrt(f) and fades faster as f rises.
        for (float f = 1.0f; f / sizeRatio <= 0.5f; f *= 1.5f) {
            final double weight = Math.sqrt(1.0 / f);
            scale += weight;

            for (int i = 0; i < size; i++) {
                final double level = weight * Math.pow(((double) (size - i)) / size, 0.5 * f + 1.0);
                src[i] += (float) (level * Math.sin(i * (2.0 * Math.PI * f / sizeRatio)));
            }
        }

        // Dividing by the summed weights normalizes the mix of partials.
        final float inverse = 1.0f / (float) scale;

        for (int i = 0; i < size; i++) {
            src[i] *= inverse;
        }

        return src;
    }
}
