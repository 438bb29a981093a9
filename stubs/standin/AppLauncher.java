/*
 * Start command's launcher (not app code): runs the app's MainActivity under Robolectric, the app's host here.
 *   mvn -q test -Pstart [-Dmic=tone:440|file.wav] [-Dseconds=3] [-Dtap=metronomeButton,...] [-Dshot=target/start.png]
 *       [-Dspeaker=target/speaker.wav]
 * The device gets a microphone (FEATURE_MICROPHONE, RECORD_AUDIO granted) fed by the stand-in Microphone, and a
 * stand-in Speaker whose samples are saved as a WAV file. After the given seconds it saves a PNG of the screen and
 * prints the texts the screen shows.
 */
package standin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.branotix.nobapp.atuner.BasicTunerView;
import jp.branotix.nobapp.atuner.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		String mic = System.getProperty("mic", "tone:440");
		String shot = System.getProperty("shot", "target/start.png");
		String wav = System.getProperty("speaker", "target/speaker.wav");
		double seconds = Double.parseDouble(System.getProperty("seconds", "2"));
		String taps = System.getProperty("tap", "");

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		if (!mic.isEmpty()) Microphone.install(mic);
		try (Speaker speaker = new Speaker();
			 ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
			MainActivity activity = controller.get();
			tap(activity, "buttonStartTuningRightNow");   // a fresh install shows the welcome panel first
			run(seconds / 2);
			for (String tap : taps.split(",")) {
				if (!tap.isEmpty()) System.out.println("START: tap " + tap + ": " + tap(activity, tap));
			}
			run(seconds / 2);
			View decor = activity.getWindow().getDecorView();
			int w = decor.getWidth() > 0 ? decor.getWidth() : 320, h = decor.getHeight() > 0 ? decor.getHeight() : 480;
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bmp));
			try (FileOutputStream out = new FileOutputStream(shot)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			List<String> texts = new ArrayList<>();
			collectTexts(decor, texts);
			System.out.println("START: " + activity.getClass().getSimpleName() + " '" + activity.getTitle()
					+ "' shows " + texts + "; dial " + dial(activity.findViewById(
					activity.getResources().getIdentifier("basicTunerView", "id", activity.getPackageName())))
					+ "; screenshot " + shot);
			speaker.saveWav(wav);
			System.out.println("START: speaker " + speaker.samples().length + " samples at "
					+ speaker.getSampleRate() + " Hz -> " + wav);
		} finally {
			Microphone.clear();
		}
	}

	private static boolean tap(MainActivity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		View v = id == 0 ? null : activity.findViewById(id);
		return v != null && v.isShown() && v.performClick();
	}

	/** The dial's reading as last drawn (note letters, accidental, octave, cents and Hz texts), read from its fields. */
	private static String dial(View view) throws Exception {
		StringBuilder note = new StringBuilder();
		Object renderer = field(BasicTunerView.class, view, "noteRenderer");
		for (Object layer : (List<?>) field(renderer.getClass(), renderer, "layers")) {
			note.append(field(layer.getClass(), layer, "text"));
		}
		return note + " " + field(BasicTunerView.class, view, "centsText") + " "
				+ field(BasicTunerView.class, view, "frequencyText");
	}

	private static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Lets the capture and playback threads run in real time while the main looper follows the clock. */
	private static void run(double seconds) throws InterruptedException {
		for (long t = 0; t < seconds * 1000; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static void collectTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
