/*
 * Per-sample filters working in double precision, with process as a float wrapper around apply.
 * The moving average keeps a fixed window and a running sum; the biquad low-pass holds its last
 * two inputs and outputs, and processBlock updates that same state, so single-sample and block
 * calls can be mixed on one stream.
 */
package app.audio;

public abstract class SignalFilter {
    public abstract double apply(double v);

    public final float process(float v) {
        return (float) apply(v);
    }

    public static class MovingAverageFilter extends SignalFilter {
        private double[] window;
        public int length;
        protected int count = 0;
        protected double runningSum;

        public MovingAverageFilter(final int length) {
            this.length = length;
            this.window = new double[length];
        }

        @Override
        public double apply(double v) {
            // The running sum adds the new sample and drops the one leaving the window; until the
            // window fills, the dropped value is an initial zero, so the sum stays exact.
            this.runningSum += v - this.oldest();
            // Shifts every value one place toward the end, so index length-1 always holds the
            // oldest.
            System.arraycopy(window, 0, window, 1, length - 1);
            window[0] = v;

            // count stops at length, so early averages divide by the samples seen; length 4 after
            // inputs 2 and 4 gives 6 / 2 = 3.
            if (this.count < length) {
                this.count++;
            }

            return this.average();
        }

        protected double oldest() {
            return window[length - 1];
        }

        public double average() {
            // Before any apply, count is 0 and this returns NaN.
            return runningSum / count;
        }
    }

    public static class BiquadFilter extends SignalFilter {
        private double forward0 = 0.0;
        private double forward1 = 0.0;
        private double forward2 = 0.0;
        private double feedback1 = 0.0;
        private double feedback2 = 0.0;
        private double x1 = 0.0;
        private double x2 = 0.0;
        private double y1 = 0.0;
        private double y2 = 0.0;

        public BiquadFilter(final float cutoff, final double sampleRate) {
            // Prewarps the cutoff for the bilinear transform: 2 * pi * f equals tan(pi * cutoff /
            // sampleRate), written K below.
            final double f = Math.tan(Math.PI * cutoff / sampleRate) / (2.0 * Math.PI);

            // With K as above these are the standard second-order Butterworth low-pass
            // coefficients: b0 = K^2 * norm, b1 = 2 b0, b2 = b0, a1 = 2(K^2 - 1) * norm, a2 = (1 -
            // sqrt2 K + K^2) * norm; the feedforward sum 4K^2 equals 1 + a1 + a2 before
            // normalizing, giving unity gain at DC.
            final double norm = 1.0 / (1.0 + 2.0 * Math.PI * f * Math.sqrt(2) + 4.0 * f * f * Math.PI * Math.PI);

            this.forward0 = 4.0 * f * f * Math.PI * Math.PI * norm;
            this.forward1 = 2.0 * forward0;
            this.forward2 = forward0;
            this.feedback1 = (8.0 * f * f * Math.PI * Math.PI - 2.0) * norm;
            this.feedback2 = (1.0 - 2.0 * Math.PI * f * Math.sqrt(2) + 4.0 * f * f * Math.PI * Math.PI) * norm;
        }

        @Override
        public double apply(final double v) {
            final double y0 = forward0 * v + forward1 * x1 + forward2 * x2 - feedback1 * y1 - feedback2 * y2;

            x2 = x1;
            x1 = v;
            y2 = y1;
            y1 = y0;

            return output();
        }

        public double output() {
            return y1;
        }

        /**
         * State is copied into locals for the loop and written back at the end, so the next call
         * or apply continues where this one stopped; data.length results go to output starting at
         * offset.
         */
        public void processBlock(final float[] data, final float[] output, final int offset) {
            final int length = data.length;
            double x_2 = x2;
            double x_1 = x1;
            double y_2 = y2;
            double y_1 = y1;

            for (int i = 0; i < length; i++) {
                final float v = data[i];
                final double y0 = forward0 * v + forward1 * x_1 + forward2 * x_2 - feedback1 * y_1 - feedback2 * y_2;
                output[offset + i] = (float) y0;
                x_2 = x_1;
                x_1 = v;
                y_2 = y_1;
                y_1 = y0;
            }

            this.x1 = x_1;
            this.x2 = x_2;
            this.y1 = y_1;
            this.y2 = y_2;
        }
    }
}
