/*
 * Plays a SignalGenerator through an AudioTrack on a background thread, converting each float
 * block to 16-bit PCM with a volume ramp. play starts the thread with a fade-in; stop sets a flag
 * that ramps the volume down, and the loop exits once volume reaches zero, writes one silent
 * buffer and releases the track. thread and stopping, guarded by the instance lock, give three
 * states: idle, playing, or fading out. ControllablePlayer adds tempo control for pattern sources.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;

public class SoundPlayer {
    /**
     * Tried in listed order; the first rate the device accepts is used.
     */
    private static final int[] SAMPLE_RATES = new int[]{11250, 16000, 22500, 24000, 32000, 44100, 48000};

    private final SignalGenerator source;
    private final StreamType streamType;
    private final int sampleRate;

    private Thread thread = null;
    private boolean stopping = false;
    private double fadeInSeconds = 0;
    private double fadeOutSeconds = 0;
    private float volume = 0.0f;

    public SoundPlayer(final SignalGenerator source, final StreamType streamType) {
        this.source = source;
        this.streamType = streamType;

        this.sampleRate = findSampleRate(streamType);
    }

    private synchronized int fillPcm(float[] in, short[] out) {
        double increase = 0.0D;

        if (stopping) {
            // Per-sample step so the ramp spans the fade time; 44100 Hz and 0.5 s give 1/22050 per
            // sample. A zero fade time makes the step infinite, which clamps to the limit on the
            // first sample.
            increase = -1.0f / (sampleRate * fadeOutSeconds);
        } else if (volume < 1.0f) {
            increase = 1.0f / (sampleRate * fadeInSeconds);
        }

        for (int i = 0; i < in.length; i++) {
            // Once the ramp hits its limit the step is zeroed, so the rest of the block keeps that
            // volume.
            if (increase != 0.0D) {
                volume += increase;

                if (volume > 1.0f) {
                    volume = 1.0f;
                    increase = 0.0;
                } else if (volume < 0.0f) {
                    volume = 0.0f;
                    increase = 0.0;
                }
            }

            final float f = Math.max(-1.0f, Math.min(1.0f, in[i]));
            // The 0.99 factor keeps a full-scale sample below 32767. Input is clamped to [-1,
            // 1], so the short cast cannot wrap around.
            final double adjusted = f * volume * 0.99 * 32767.0;
            out[i] = (short) adjusted;
        }

        return out.length;
    }

    private synchronized Thread startThread(double fadeIn) {
        // Ignored while playing or fading out, so a repeated play does not start a second playback
        // thread.
        if (isPlaying() || isStopping()) {
            return null;
        }

        this.fadeInSeconds = fadeIn;

        thread = new Thread(playbackTask);
        thread.start();

        return thread;
    }

    public static int findSampleRate(StreamType streamType) {
        for (int currentRate : SAMPLE_RATES) {
            int bufferSize = AudioTrack.getMinBufferSize(currentRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // getMinBufferSize returns a positive size only for supported rates; if none passes,
            // the stream's native output rate is used.
            if (bufferSize > 0) {
                return currentRate;
            }
        }

        return AudioTrack.getNativeOutputSampleRate(streamType.streamId);
    }

    private synchronized void requestStop(final Thread as, final double seconds) {
        // Ignored when idle or already fading out; a non-null as must be the current thread, so a
        // stop aimed at an earlier playback cannot end a later one.
        if (!isPlaying() || isStopping()) {
            return;
        } else if (as != null && as != thread) {
            return;
        } else {
            fadeOutSeconds = seconds;
            stopping = true;
        }
    }

    public synchronized boolean isPlaying() {
        return thread != null;
    }

    public synchronized boolean isStopping() {
        return stopping;
    }

    /**
     * Gain is applied inside the generator before fillPcm, separately from the fade volume.
     */
    public synchronized void setVolume(float gain) {
        source.setGain(gain);
    }

    public void play(double fadeTime) {
        startThread(fadeTime);
    }

    public void stop(double fadeTime) {
        requestStop(null, fadeTime);
    }

    final Runnable playbackTask = new Runnable() {
        @Override
        public void run() {
            // bufferSize counts samples and is twice the minimum byte count; the 2 * bufferSize
            // bytes given to AudioTrack hold exactly one such buffer of 16-bit samples.
            final int bufferSize = 2 * AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            final AudioTrack track = new AudioTrack(streamType.streamId, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * bufferSize, AudioTrack.MODE_STREAM);

            final short[] pcmBuff = new short[bufferSize];
            final float[] floatBuff = new float[bufferSize];

            track.play();

            // Each playback begins silent and fades in from zero.
            volume = 0.0f;

            // Runs until a stop is requested and the fade-out has reached zero; write blocks in
            // stream mode, which paces the loop to the playback rate.
            while (!stopping || volume > 0.0f) {
                source.generate(floatBuff);
                fillPcm(floatBuff, pcmBuff);
                track.write(pcmBuff, 0, bufferSize);
            }

            // One silent buffer after the last block ends output at zero before release.
            Arrays.fill(pcmBuff, (short) 0);
            track.write(pcmBuff, 0, bufferSize);

            track.release();

            // Clearing these makes isPlaying and isStopping false, so play() can start again. The
            // lock keeps a stop() from landing between the two.
            synchronized (SoundPlayer.this) {
                stopping = false;
                thread = null;
            }
        }
    };

    public static enum StreamType {
        System(AudioManager.STREAM_SYSTEM),
        Ring(AudioManager.STREAM_RING),
        Music(AudioManager.STREAM_MUSIC),
        Alarm(AudioManager.STREAM_ALARM),
        Notification(AudioManager.STREAM_NOTIFICATION),
        DTFM(AudioManager.STREAM_DTMF),
        VoiceCall(AudioManager.STREAM_VOICE_CALL);

        public final int streamId;

        StreamType(int id) {
            streamId = id;
        }
    }

    /**
     * Forwards tempo control to the PatternSource passed in, which is also the generator being
     * played.
     */
    public static class ControllablePlayer extends SoundPlayer {
        final PatternSource patternSource;

        public ControllablePlayer(final PatternSource source, final StreamType streamType) {
            super(source, streamType);
            this.patternSource = source;
        }
        public float getTempo() {
        return patternSource.getTempo();
        }
        public void setTempo(final float bpm) {
        patternSource.setTempo(bpm);
    }
    }
}
