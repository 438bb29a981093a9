/*
 * Tabulates a window shape and uses it both to weight sample buffers and to refine spectral peaks.
 * Subclasses supply windowAt over [0, 1); the constructor samples it at i / size and builds a
 * PeakInterpolator calibrated on synthetic sines shaped by the same window. interpolatePeak hands
 * a bin and its two neighbours to that interpolator, which answers a fractional offset and a
 * corrected height.
 */
package audio.spectrum;

public abstract class WindowFunction {
    public final int size;
    private final double[] table;
    private final PeakInterpolator interpolator;

    protected abstract double windowAt(double d);

    /**
     * windowAt runs from this constructor before subclass fields are set, so it must not depend on
     * subclass instance state.
     */
    public WindowFunction(int size) {
        this.size = size;
        this.table = new double[size];
        double allSamples = this.size;
        for (int i = 0; i < size; i++) {
            this.table[i] = windowAt(i / allSamples);
        }
        this.interpolator = new PeakInterpolator(this);
    }

    public void applyWindow(float[] buffer) {
        for (int i = 0; i < this.size; i++) {
            buffer[i] = (float) (buffer[i] * this.table[i]);
        }
    }

    /**
     * Writes the refined bin position to position[0] and the estimated peak height to position[1];
     * returns false at either edge or when index is not a local maximum. E.g. index 12 with offset
     * -0.2 gives 11.8.
     */
    public boolean interpolatePeak(float[] buffer, int index, float[] position) {
        if (index <= 0 || index >= buffer.length - 1) {
            return false;
        }
        if (!this.interpolator.interpolate(buffer[index - 1], buffer[index], buffer[index + 1], position)) {
            return false;
        }
        position[0] = position[0] + index;
        return true;
    }

    public static class HannWindow extends WindowFunction {
        public HannWindow(int size) {
            super(size);
        }

        @Override
        protected double windowAt(double x) {
            // Runs from 0.08 at x 0 to 1.0 at x 0.5.
            return 0.54d - (0.46d * Math.cos((x * Math.PI) * 2.0d));
        }
    }

    private static class PeakInterpolator {
        private final double[] ratios = new double[101];
        private final double[] offsets = new double[101];
        final double[] result = new double[2];

        // Tabulates the neighbour-bin ratios and peak corrections of the window for fractional bin offsets
        PeakInterpolator(WindowFunction wf) {
            // sum[n] is the bin-5 amplitude of a windowed 256-point sine at 5 - n/200 bins, so n
            // counts the tone's offset from that bin in steps of 1/200 across 1.5 bins.
            double[] sum = new double[301];
            double[] ws = new double[256];
            for (int i = 0; i < 256; i++) {
                ws[i] = wf.windowAt(i / 256.0d);
            }
            double[] data = new double[256];
            ToneDetector detector = new ToneDetector(256);
            for (int ndx = 0; ndx < 301; ndx++) {
                fillSine(data, 5.0d - (ndx / 200.0d), ws);
                sum[ndx] = Math.sqrt(detector.computePower(data, 5));
            }
            // For an offset of k/200, sum[200 - k] is the neighbour on the tone's side and sum[200
            // + k] the far neighbour; ratios[k] is the far drop over the near drop and offsets[k]
            // the height lost at the centre per unit of far drop.
            for (int k = 0; k <= 100; k++) {
                double cen = sum[k];
                double left = sum[200 - k];
                double right = sum[k + 200];
                this.ratios[k] = (cen - right) / (cen - left);
                this.offsets[k] = (sum[0] - cen) / (cen - right);
            }
        }

        private void fillSine(double[] data, double freq, double[] ws) {
            int size = data.length;
            for (int ndx = 0; ndx < size; ndx++) {
                data[ndx] = Math.sin((((Math.PI * 2.0d) * freq) * ndx) / size) * ws[ndx];
            }
        }

        boolean solve(double left, double cen, double right, double[] result) {
            if (!(left <= cen && cen >= right)) {
                return false;
            }
            double leftDif = cen - left;
            double rightDif = cen - right;
            // Larger drop over smaller drop, so the ratio is at least 1 whichever side the tone
            // lies on.
            double ratio = leftDif > rightDif ? leftDif / rightDif : rightDif / leftDif;
            int ndx = 0;
            // Linear search for the first tabulated ratio not below the measured one.
            while (ndx < 100 && this.ratios[ndx] < ratio) {
                ndx++;
            }
            if (ndx == 0) {
                result[0] = 0.0d;
                result[1] = cen;
            } else if (ndx == 100) {
                // Past the table the offset is clamped to half a bin toward the higher neighbour.
                result[0] = left < right ? 0.5d : -0.5d;
                result[1] = cen + (this.offsets[100] * Math.max(leftDif, rightDif));
            } else {
                int v0ndx = ndx - 1;
                // E.g. a ratio 30% of the way from ratios[9] to ratios[10] gives an offset of 9.3
                // / 200 = 0.0465 bins, positive when the right neighbour is higher.
                double frac = (ratio - this.ratios[v0ndx]) / (this.ratios[ndx] - this.ratios[v0ndx]);
                if (left < right) {
                    result[0] = (v0ndx + frac) / 200.0d;
                } else {
                    result[0] = (-(v0ndx + frac)) / 200.0d;
                }
                result[1] = cen + (((this.offsets[v0ndx] * (1.0d - frac)) + (this.offsets[ndx] * frac)) * Math.max(leftDif, rightDif));
            }
            return true;
        }

        /**
         * Synchronized because every call on this interpolator shares the one result array.
         */
        synchronized boolean interpolate(double left, double cen, double right, float[] position) {
            if (!solve(left, cen, right, this.result)) {
                return false;
            }
            position[0] = (float) this.result[0];
            position[1] = (float) this.result[1];
            return true;
        }
    }
}
