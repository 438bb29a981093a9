/*
 * Stand-in speaker (not app code): collects the 16-bit mono samples the app writes to any AudioTrack
 * (through ShadowAudioTrackPcm16) and can save them as a WAV file.
 */
package standin;

import android.media.AudioFormat;
import android.media.AudioTrack;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener, AutoCloseable {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private int sampleRate;

	public Speaker() {
		ShadowAudioTrack.addAudioDataListener(this);
	}

	@Override
	public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		// Only the sample rate is kept from the format; samples() and saveWav() always read the
		// bytes as 16-bit little-endian mono, whatever encoding or channel count the format gives.
		sampleRate = format.getSampleRate();
		bytes.write(data, 0, data.length);
	}

	public synchronized int getSampleRate() {
		return sampleRate;
	}

	/** All samples written so far, scaled to -1..1. */
	public synchronized float[] samples() {
		ByteBuffer b = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		float[] out = new float[b.remaining() / 2];
		for (int i = 0; i < out.length; i++) out[i] = b.getShort() / 32768f;
		return out;
	}

	public synchronized void saveWav(String path) throws IOException {
		byte[] pcm = bytes.toByteArray();
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
		h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
		h.put("data".getBytes()).putInt(pcm.length);
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(h.array());
			out.write(pcm);
		}
	}

	@Override
	public void close() {
		ShadowAudioTrack.removeAudioDataListener(this);
	}
}
