/*
 * Shared front end for pitch detectors: a subclass supplies computeResult and its current
 * readings, and analyze wraps each call. Each analyze call builds a Result over the given samples
 * and copies in the frequency band. It then lets computeResult fill the Result, sets ready from
 * its return value, and records the onset state, signal strength, threshold and loudness. Results
 * are created through ResultPool and handed back through release.
 */
package jp.branotix.nobapp.atuner;

import audio.spectrum.OnsetState;

abstract class PitchDetector {
    protected abstract boolean computeResult(float[] data, Result result);
    public abstract void setThresholdLimit(double limit);
    public abstract OnsetState getOnsetState();
    public abstract void setTolerance(double rate);
    public abstract void setRunning(boolean running);
    public abstract float getLoudness();
    public abstract float getThreshold();
    public abstract float getSignalStrength();
    public float getHighFreq() { return highFreq; }
    public float getLowFreq() { return lowFreq; }

    /**
     * Band limits fixed at construction and copied into every Result.
     */
    private float lowFreq;
    private float highFreq;

    public PitchDetector(double sampleRate, float lowFreq, float highFreq) {
        this.sampleRate = sampleRate;
        this.lowFreq = lowFreq;
        this.highFreq = highFreq;
    }

    /**
     * Per-frame summary; only timestamp is final, so frequency and the minimum, maximum and mean
     * values can be updated in place.
     */
    public static final class Frame {
        public final long timestamp;
        public float frequency;
        public float minimum;
        public float maximum;
        public float mean;

        public Frame(long timestamp, float frequency, float minimum, float maximum, float mean) {
            this.timestamp = timestamp;
            this.frequency = frequency;
            this.minimum = minimum;
            this.maximum = maximum;
            this.mean = mean;
        }
    }

    /**
     * Output of one analyze call; window refers to the caller's sample array itself, not a copy.
     */
    public static final class Result {
        public boolean ready = false;
        public float[] window;
        public float pitch = Float.NaN;
        public float confidence;
        public float level;
        public double rate;
        public int length;
        public OnsetState onsetState;

        public boolean hasFrame() { return frame != null; }
        private static long nextId = 0;
        /**
         * Each construction takes the next value of a static counter, so ids start at 0 and grow
         * in creation order.
         */
        public long id = nextId++;
        public float threshold;

        public float lowFreq;
        public float highFreq;
        public float[] fftReal;
        public float[] fftImag;
        public float[] magnitude;
        public float[] phase;
        public float[] scratch;
        public float[] extra;
        public Frame peaks;
        public Frame frame;

        /**
         * Hands the result to the pool first, then drops its array and frame references.
         */
        public void release() {
            ResultPool.recycle(this);
            window = null;
            fftReal = null;
            fftImag = null;
            magnitude = null;
            phase = null;
            scratch = null;
            peaks = null;
            frame = null;
        }

        public Result(float[] w, double sampleRate, int length) {
            this.window = w;
            this.rate = sampleRate;
            this.length = length;
        }

        // Allocation hook for results; recycling is currently a no-op.
        abstract static class ResultPool {
            static synchronized Result create(float[] window, double rate, int length) {
                return new Result(window, rate, length);
            }

            static synchronized void recycle(Result result) {
            }
        }
    }

    public final double sampleRate;

    /**
     * Synchronized, so no other analyze call on this detector can run between computeResult and
     * the readings taken after it; ready is false whenever computeResult reports no result.
     */
    public synchronized Result analyze(float[] data) {
        Result result = Result.ResultPool.create(data, sampleRate, data.length);
        result.lowFreq = lowFreq;
        result.highFreq = highFreq;
        result.ready = computeResult(data, result);
        result.onsetState = getOnsetState();
        // confidence takes getSignalStrength(), going by the call as written.
        result.confidence = getSignalStrength();
        result.threshold = getThreshold();
        result.level = getLoudness();
        return result;
    }
}
