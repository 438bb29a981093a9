/*
 * Base for float buffer filters; filter runs process in place with one array as input and output.
 */
package audio.spectrum;

public abstract class SignalFilter {
    public abstract void process(float[] input, float[] output);

    public final void filter(float[] buffer) {
        process(buffer, buffer);
    }
}
