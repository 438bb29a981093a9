/*
 * Block-processing interface with one low-pass implementation that runs each input block through a
 * biquad filter whose state carries over from one call to the next.
 */
package app.audio;

public abstract class AudioProcessor {
    public abstract void process(float[] in, float[] out);

    public static class LowPassProcessor extends AudioProcessor {
        private final int sampleRate;
        private SignalFilter.BiquadFilter filter;
        private float cutoff;

        public LowPassProcessor(final int rate, final float cut) {
            this.sampleRate = rate;
            this.cutoff = cut;

            createFilter();
        }

        private void createFilter() {
            filter = new SignalFilter.BiquadFilter(cutoff, sampleRate);
        }

        @Override
        public synchronized void process(final float[] in, final float[] out) {
            filter.processBlock(in, out, 0);
        }
    }
}
