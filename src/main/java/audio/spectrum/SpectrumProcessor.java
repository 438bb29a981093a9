/*
 * Turns the latest window of audio samples into a spectrum. pushSamples copies the last size
 * samples, scales their peak to threshold when it is positive, applies the window, transforms the
 * buffer in place and optionally divides by size, then marks the derived arrays stale. getPower
 * and getMagnitudes compute power and then magnitudes lazily from the transformed buffer and cache
 * them until the next push. The public methods that touch the buffer are synchronized and return
 * the internal arrays, which later calls overwrite.
 */
package audio.spectrum;

public class SpectrumProcessor {
    public final int halfSize;
    private boolean magnitudesCurrent;
    private float[] magnitudes;
    private boolean powerStale;
    private final float[] power;
    private double lastValue;
    private final FourierTransform fft;
    /**
     * False means power must be recomputed from buffer; true means power is current.
     * magnitudesCurrent follows the same convention.
     */
    private boolean powerCurrent;
    private boolean dirty;
    private float[] scratchA;
    private float[] scratchB;
    public final float threshold;
    public final int size;
    public final WindowFunction window;
    private final float[] buffer;

    public SpectrumProcessor(WindowFunction window) {
        this(new FourierTransform(window.size), window, 0.0f);
    }

    public SpectrumProcessor(WindowFunction window, float threshold) {
        this(new FourierTransform(window.size), window, threshold);
    }

    private SpectrumProcessor(FourierTransform fft, WindowFunction window, float threshold) {
        this.magnitudes = null;
        this.scratchA = null;
        this.scratchB = null;
        this.lastValue = 0.0d;
        int fftSize = fft.size;
        int windowSize = window.size;
        if (fftSize != windowSize) {
            throw new AssertionError();
        }
        this.fft = fft;
        this.window = window;
        this.size = windowSize;
        this.buffer = new float[this.size];
        // One bin per frequency from 0 up to half the sample count, e.g. size 1024 gives 513.
        this.halfSize = (this.size / 2) + 1;
        this.power = new float[this.halfSize];
        // Power starts marked current, so getPower before any push returns zeros without running
        // the transform.
        this.powerCurrent = true;
        this.magnitudesCurrent = false;
        this.powerStale = false;
        this.dirty = false;
        this.threshold = threshold;
    }

    private void updateMagnitudes() {
        if (!this.magnitudesCurrent) {
            updatePower();
            this.magnitudes = ensureArray(this.magnitudes);
            for (int i = 0; i < this.halfSize; i++) {
                this.magnitudes[i] = (float) Math.sqrt(this.power[i]);
            }
            this.magnitudesCurrent = true;
        }
    }

    private void updatePower() {
        if (!this.powerCurrent) {
            this.fft.powerSpectrum(this.buffer, this.power);
            this.powerCurrent = true;
        }
    }

    private float[] ensureArray(float[] ret) {
        if (ret == null) {
            ret = new float[this.halfSize];
        }
        return ret;
    }

    // Scales the samples so that the peak amplitude equals the threshold
    private void normalize(float[] buffer) {
        // Written as a negated comparison so that a NaN threshold also skips scaling.
        if (!(this.threshold > 0.0f)) {
            return;
        }
        float maxValue = 0.0f;
        for (float value : buffer) {
            maxValue = Math.max(maxValue, Math.abs(value));
        }
        // An all-zero buffer is left alone; otherwise e.g. threshold 1 and peak 0.5 give scale 2.
        if (maxValue > 0.0f) {
            float scale = this.threshold / maxValue;
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = buffer[i] * scale;
            }
        }
    }

    public synchronized float[] getMagnitudes() {
        updateMagnitudes();
        return this.magnitudes;
    }

    public synchronized float[] getPower() {
        updatePower();
        return this.power;
    }

    public synchronized void pushSamples(float[] buffer) {
        pushSamples(buffer, true);
    }

    public synchronized void pushSamples(float[] buffer, boolean normalize) {
        // Takes the newest size samples from the end, e.g. 1500 samples with size 1024 copy from
        // index 476; a shorter array makes arraycopy throw.
        System.arraycopy(buffer, buffer.length - this.size, this.buffer, 0, this.size);
        // Peak scaling depends only on threshold; the normalize argument controls just the
        // division by size after the transform.
        normalize(this.buffer);
        this.window.applyWindow(this.buffer);
        this.fft.transform(this.buffer);
        if (normalize) {
            for (int i = 0; i < this.buffer.length; i++) {
                this.buffer[i] = this.buffer[i] / this.size;
            }
        }
        this.powerCurrent = false;
        this.magnitudesCurrent = false;
        this.powerStale = false;
        this.dirty = false;
    }
}
