/*
 * Stand-in microphone (not app code): feeds Robolectric's AudioRecord with a sine tone or a PCM16 WAV file,
 * looping. Either starts with 0.1 s of faint room noise, as a real microphone hears before a note is played.
 * Use: Microphone.install("tone:440") or Microphone.install("path/to/file.wav"); Microphone.clear() at the end.
 */
package standin;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {
	private final double toneHz;
	private final int rate;
	private final short[] wav;
	private final Random noise = new Random(1);
	private long n;

	private Microphone(double toneHz, int rate, short[] wav) {
		this.toneHz = toneHz;
		this.rate = rate;
		this.wav = wav;
	}

	/** spec: "tone:HZ" or the path of a PCM16 WAV file (its first channel is used). */
	public static void install(String spec) throws IOException {
		double hz = spec.startsWith("tone:") ? Double.parseDouble(spec.substring(5)) : 0;
		short[] samples = hz > 0 ? null : readWav(spec);
		// Robolectric asks the provider on every read: keep one running source per AudioRecord.
		Map<AudioRecord, Microphone> sources = Collections.synchronizedMap(new WeakHashMap<>());
		ShadowAudioRecord.setSourceProvider(
				rec -> sources.computeIfAbsent(rec, r -> new Microphone(hz, r.getSampleRate(), samples)));
	}

	public static void clear() {
		ShadowAudioRecord.clearSource();
	}

	@Override
	public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
		for (int i = 0; i < size; i++, n++) {
			if (n < rate / 10) {
				buffer[offset + i] = (short) Math.round(30 * noise.nextGaussian());
			} else if (wav != null) {
				buffer[offset + i] = wav[(int) ((n - rate / 10) % wav.length)];
			} else {
				buffer[offset + i] = (short) Math.round(10000 * Math.sin(2 * Math.PI * toneHz * n / rate));
			}
		}
		return size;
	}

	static short[] readWav(String path) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
		int channels = 1;
		b.position(12);
		while (b.remaining() >= 8) {
			String id = new String(new byte[] {b.get(), b.get(), b.get(), b.get()});
			int len = b.getInt();
			if (id.equals("fmt ")) {
				channels = b.getShort(b.position() + 2);
			} else if (id.equals("data")) {
				short[] out = new short[Math.min(len, b.remaining()) / 2 / channels];
				for (int i = 0; i < out.length; i++) {
					out[i] = b.getShort(b.position() + 2 * channels * i);
				}
				return out;
			}
			b.position(b.position() + len + (len & 1));
		}
		throw new IOException("no data chunk in " + path);
	}
}
