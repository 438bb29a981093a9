/*
 * Keeps a sliding window of the most recent samples and returns it once enough new samples have
 * arrived since the last return, the count being the window size times time.
 */
package app.audio;

public class FrameAccumulator {
    private final float[] samples;
    private final int size;
    private int filled = 0;

    public FrameAccumulator(int size, double time) {
        this.samples = new float[size];
        // Hop length: size 1024 and time 0.5 give 512, so the window comes back after every 512
        // new samples.
        this.size = (int) Math.ceil(size * time);
    }

    private void shiftIn(final float[] frame) {
        if (frame.length >= samples.length) {
            System.arraycopy(frame, frame.length - samples.length, samples, 0, samples.length);
        } else {
            // 前にあったデータを前に詰め
            // 空いたところに新しいデータを追加
            int tail = samples.length - frame.length;
            System.arraycopy(samples, frame.length, samples, 0, tail);
            System.arraycopy(frame, 0, samples, tail, frame.length);
        }
    }

    public float[] pushBlock(final float[] frame) {
        shiftIn(frame);
        filled += frame.length;

        if (filled >= size) {
            filled = 0;
            // Returns the internal array itself, which the next pushBlock overwrites, and samples
            // beyond the hop count are not carried over.
            return samples;
        }
        return null;
    }
}
