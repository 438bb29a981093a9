/*
 * Base for audio inputs that tracks a started flag and gates reads on it: read throws an unchecked
 * exception until start has run, then delegates to the subclass's readFrames. Subclasses that
 * override start and stop call super to keep the flag in step.
 */
package app.audio;

public abstract class AudioSource {
    private boolean started = false;

    public boolean isStarted()
    {
        return started;
    }

    public void start() throws MicrophoneSource.MicInitException {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /**
     * Final so the started check cannot be skipped; length reaches readFrames unchanged.
     */
    public final int read(float[] buffer, int length) throws MicrophoneSource.SizeMismatchException {
        if (!isStarted()) {
            throw new RuntimeException("Wave.Source.read() cannot be called before initialized");
        }

        return readFrames(buffer, length);
    }

    abstract int readFrames(float[] out, int length) throws MicrophoneSource.SizeMismatchException;

    public abstract int getFrameSize();

    public abstract int getSampleRate();

    public abstract void setSampleRateAndFrameSize(int sampleRate, int frameSize);

    public static abstract class AudioSourceException extends Exception {
        public AudioSourceException(final String message) {
            super(message);
        }
    }
}
