/*
 * Stand-in speaker, part 1 (not app code): a Robolectric shadow of android.media.AudioTrack that also sees
 * write(short[]). Robolectric's own ShadowAudioTrack reports only byte and ByteBuffer writes to its listeners;
 * this turns each 16-bit sample into two little-endian bytes and hands them to the inherited byte write, so
 * ShadowAudioTrack.addAudioDataListener (see Speaker) receives what the app plays. Registered in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioTrackPcm16 extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		byte[] bytes = new byte[size * 2];
		for (int i = 0; i < size; i++) {
			bytes[2 * i] = (byte) data[offset + i];
			bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
		}
		int written = native_write_byte(bytes, 0, bytes.length, format, blocking);
		return written < 0 ? written : written / 2;
	}
}
