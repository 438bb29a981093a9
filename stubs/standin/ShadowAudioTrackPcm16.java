/*
 * Stand-in speaker (not app code): a Robolectric shadow of android.media.AudioTrack that also sees
 * write(short[]). Robolectric's own ShadowAudioTrack reports only byte and ByteBuffer writes to its listeners;
 * this turns each 16-bit sample into two little-endian bytes and hands them to the inherited byte write, so
 * ShadowAudioTrack.addAudioDataListener (see Speaker) receives what the app plays. Like a real device, a
 * blocking write returns only when the samples have had time to play. Registered in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioTrackPcm16 extends ShadowAudioTrack {
	@RealObject
	private AudioTrack track;
	private long startNanos;
	private long played;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		byte[] bytes = new byte[size * 2];
		for (int i = 0; i < size; i++) {
			bytes[2 * i] = (byte) data[offset + i];
			bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
		}
		int written = native_write_byte(bytes, 0, bytes.length, format, blocking);
		if (written < 0) return written;
		if (startNanos == 0) startNanos = System.nanoTime();
		played += written / 2;
		long ahead = played * 1_000_000_000L / track.getSampleRate() - (System.nanoTime() - startNanos);
		if (blocking && ahead > 0) {
			try {
				Thread.sleep(ahead / 1_000_000, (int) (ahead % 1_000_000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return written / 2;
	}
}
