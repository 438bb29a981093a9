/*
 * Captures mono 16-bit PCM from the device microphone through AudioRecord and delivers it as
 * floats. The format is set while stopped: applyFormat rounds the rate up to a supported one,
 * start builds and starts the recorder, and readFrames must read exactly the requested length per
 * call. stop releases the recorder so a later start rebuilds it with the current format. Most
 * methods lock on the instance, so configuration, reads and teardown do not interleave.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MicrophoneSource extends AudioSource {
    /**
     * Candidate rates in ascending order; findSampleRate picks from these.
     */
    final static int[] SAMPLE_RATES = {8000, 11025, 16000, 22050, 24000, 44100, 48000};

    private int audioSource;
    private int sampleRate;

    private int frameSize;
    private int bufferSize;
    private short[] buffer;
    private AudioRecord recorder;

    public MicrophoneSource(int sampleRate, int frameSize) {
        this(MediaRecorder.AudioSource.MIC, sampleRate, frameSize);
    }

    public MicrophoneSource(int audioSource, int sampleRate, int frameSize) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.frameSize = frameSize;
    }

    private static int computeBufferSize(int sampleRate, int frameSize) {
        final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The minimum buffer in bytes is converted to 16-bit samples rounding up, raised to
        // frameSize if smaller, then grown by half; e.g. 3528 bytes and frameSize 1024 give
        // max(1764, 1024) = 1764, times 1.5 = 2646 samples.
        final int realBufferSize = Math.max((minBufferSize + 2 - 1) / 2, frameSize);

        return (int) Math.ceil(realBufferSize * 1.5);
    }

    /**
     * Returns the smallest listed rate at or above the request that the device accepts; e.g. 20000
     * tries 22050, then 24000 and upward. Any request above 48000 finds no candidate and throws.
     */
    public static int findSampleRate(final int sampleRate) {
        final List<Integer> rates = new ArrayList<Integer>();

        for (final int rate : SAMPLE_RATES) {
            if (rate >= sampleRate) {
                rates.add(rate);
            }
        }

        Collections.sort(rates);

        for (final int rate : rates) {
            if (isSampleRateSupported(rate)) {
                return rate;
            }
        }

        throw new RuntimeException("No sample rate available");
    }

    private void startRecorder() throws MicInitException {
        // Drops any earlier recorder first so only one is open per instance.
        releaseRecorder();

        synchronized (this) {
            bufferSize = computeBufferSize(sampleRate, frameSize);
            // AudioRecord takes its buffer size in bytes, hence 2 * bufferSize for 16-bit samples.
            recorder = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * bufferSize);
        }

        // A recorder that failed to initialize is released before the exception, so its native
        // resources are not held.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            releaseRecorder();
            throw new MicInitException();
        }

        recorder.startRecording();
        // Sized to frameSize, so a readFrames length above frameSize does not fit this buffer.
        buffer = new short[frameSize];
    }

    private synchronized void releaseRecorder() {
        if (recorder == null) {
            return;
        }

        // stop is only called on an initialized recorder; release runs in either case.
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.stop();
        }
        recorder.release();

        recorder = null;
        buffer = null;
    }

    private static boolean isSampleRateSupported(final int sampleRate) {
        return AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
    }

    @Override
    synchronized int readFrames(float[] out, int length) throws SizeMismatchException {
        final int n = recorder.read(buffer, 0, length);

        if (n != length) {
            throw new SizeMismatchException(length, n);
        }

        for (int i = 0; i < n; ++i) {
            // 3.0517578E-5 is 1/32768, mapping the short range -32768..32767 onto [-1, 1).
            out[i] = buffer[i] * 3.0517578E-5f;
        }

        return n;
    }

    public synchronized int getFrameSize() {
        return frameSize;
    }

    public synchronized int getSampleRate() {
        return sampleRate;
    }

    public synchronized void start() throws MicInitException {
        // An already open recorder is kept, so a repeated start does not reopen the device.
        if (recorder == null) {
            startRecorder();
        }
        super.start();
    }

    public synchronized void stop() {
        if (recorder != null) {
            releaseRecorder();
        }
        super.stop();
    }

    public synchronized void setSampleRateAndFrameSize(int newRate, int newSize) {
        applyFormat(audioSource, newRate, newSize);
    }

    public synchronized void applyFormat(int audioSource, int newRate, int newSize) {
        // The open recorder was built with the old values, so the format can only change while
        // stopped.
        if (isStarted()) {
            throw new RuntimeException("Mic.setSampleRate must not called after started");
        }
        // The stored rate may be higher than requested; getSampleRate reports the rate actually
        // used.
        int newRateFound = findSampleRate(newRate);

        this.audioSource = audioSource;
        this.sampleRate = newRateFound;
        this.frameSize = newSize;
    }

    public static class MicInitException extends AudioSourceException {
        MicInitException() {
            super("Mic initialization failure");
        }
    }

    public static class SizeMismatchException extends AudioSourceException {
        SizeMismatchException(final int expected, final int actual) {
            super("Required size " + expected + ", but actual " + actual);
        }
    }
}
