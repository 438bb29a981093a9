/*
 * Base for signal generators: a subclass fills a range of samples and generateRange then scales
 * that range by the current gain. Both run under the instance lock, so a setGain call waits until
 * the block in progress is finished.
 */
package app.audio;

public abstract class SignalGenerator {
    private float gain;


    public SignalGenerator(final float gain) {
        this.gain = gain;
    }

    public final synchronized void generate(float[] in) {
        generateRange(in, 0, in.length);
    }

    public final synchronized void generateRange(float[] in, int from, int to) {
        fillRange(in, from, to);

        for (int i = from; i < to; i++) {
            in[i] = in[i] * gain;
        }
    }

    public synchronized void setGain(float gain) {
        this.gain = gain;
    }

    abstract void fillRange(float[] in, int from, int to);
}
