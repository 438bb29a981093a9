/*
 * Emphasises values that stand out from their neighbourhood: each input is square-rooted, the mean
 * of the roots over a sliding window of windowSize is subtracted, negatives become 0, and the
 * result is squared. All roots are computed into smoothed before any output is written, so it also
 * works in place through filter.
 */
package audio.spectrum;

public class AverageFilter extends SignalFilter {
    public final int windowSize;
    public double[] smoothed;

    public AverageFilter(int windowSize) {
        this.windowSize = windowSize;
    }

    @Override
    public void process(float[] inBuffer, float[] outBuffer) {
        int size = inBuffer.length;
        if (this.smoothed == null || this.smoothed.length != size) {
            this.smoothed = new double[size];
        }
        for (int i = 0; i < size; i++) {
            this.smoothed[i] = Math.sqrt(inBuffer[i]);
        }
        int halfWindow = this.windowSize / 2;
        double sum = 0.0d;
        // Primes the sum with negative indices folded by abs, e.g. windowSize 4 gives halfWindow 2
        // and sums indices 2, 1, 0, 1.
        for (int i = halfWindow - this.windowSize; i < halfWindow; i++) {
            sum += this.smoothed[Math.abs(i)];
        }
        // Sliding window sum; indices past either end are mirrored back
        for (int i = 0; i < size; i++) {
            int entering = i + halfWindow;
            int leaving = entering - this.windowSize;
            if (entering >= size) {
                // E.g. size 10 and entering 11 map to index 8.
                entering = (size * 2) - 1 - entering;
            }
            if (leaving < 0) {
                leaving = -leaving;
            }
            sum += this.smoothed[entering] - this.smoothed[leaving];
            double avg = (float) (sum / this.windowSize);
            // Values at or below the local mean give 0.
            double v = Math.max(0.0d, this.smoothed[i] - avg);
            outBuffer[i] = (float) (v * v);
        }
    }
}
