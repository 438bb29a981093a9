/*
 * Thin base layer between SignalGenerator and WaveTableSource that only forwards the gain.
 */
package app.audio;

public abstract class AbstractSource extends SignalGenerator {
    public AbstractSource(float gain) {
        super(gain);
    }
}
