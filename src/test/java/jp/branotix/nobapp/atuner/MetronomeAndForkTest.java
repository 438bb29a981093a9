/*
 * Plays the metronome and tuning fork through their dialogs and checks the sound written to
 * Speaker: click spacing from onset detection, exact clipped sample values, the shape of the
 * fade-out, and the strongest frequency found by a Goertzel scan. Button alpha shows whether each
 * dialog is active, and the screen-on flag stands for listening. The metronome dialog keeps one
 * static instance with one engine, so tearDown waits for that engine to stop before the next test
 * plays.
 */
package jp.branotix.nobapp.atuner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.audio.ClickPatternSource;
import app.audio.SoundPlayer;
import jp.branotix.nobapp.atuner.pro.R;
import standin.Speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MetronomeAndForkTest {

	@Before
	public void setUp() throws Exception {
		// No microphone grant here; only the listening test grants it.
		TestApp.reset();
		TestApp.launchedBefore();
	}

	@After
	public void tearDown() throws Exception {
		// Resets first, then waits until the shared engine has finished playing.
		TestApp.reset();
		awaitMetronomeSilent();
	}

	@Test
	public void metronomeClicksAtTheTempoSet() throws Exception {
		try (Speaker speaker = new Speaker();
				ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			c.get().findViewById(R.id.metronomeButton).performClick();
			TestApp.run(2500);
			// The default tempo gives 0.5 s between clicks, and more than three onsets must appear
			// in 2.5 s.
			assertBeats(speaker, 0, 0.5, 3);

			Dialog dialog = ShadowDialog.getLatestDialog();
			// Six presses of minus ten from the default: 120 − 60 = 60, shown as 60 in the picker,
			// so clicks then come 1.0 s apart.
			for (int i = 0; i < 6; i++) dialog.findViewById(R.id.buttonTempoM10).performClick();
			NumberPicker picker = dialog.findViewById(R.id.metronomeTempoPicker);
			assertEquals("60", picker.getDisplayedValues()[picker.getValue()]);
			// Counting starts after the samples already written, so only clicks at the new tempo
			// are measured.
			int from = speaker.samples().length;
			TestApp.run(3500);
			assertBeats(speaker, from, 1.0, 2);
		}
	}

	@Test
	public void tempoButtonsSnapToTensAndStopAtTheLimits() throws Exception {
		// Committed before setup so the activity loads 123 as the tempo.
		prefs().putFloat("metronome.tempo", 123f).commit();
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			c.get().findViewById(R.id.metronomeButton).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			Button minus = dialog.findViewById(R.id.buttonTempoM10);
			Button plus = dialog.findViewById(R.id.buttonTempoP10);
			// Plus from 123 snaps to 130, the next multiple of ten, not 133.
			plus.performClick();
			assertEquals(130f, tempo(), 0);
			while (plus.isEnabled()) plus.performClick();
			assertEquals(300f, tempo(), 0);
			assertTrue(minus.isEnabled());
			while (minus.isEnabled()) minus.performClick();
			assertEquals(30f, tempo(), 0);
			assertTrue(plus.isEnabled());
			NumberPicker picker = dialog.findViewById(R.id.metronomeTempoPicker);
			assertEquals("30", picker.getDisplayedValues()[picker.getValue()]);
		}
	}

	@Test
	public void closingStopsTheMetronomeUnlessKeptOnAndTheButtonShowsIt() throws Exception {
		try (Speaker speaker = new Speaker();
				ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			View button = c.get().findViewById(R.id.metronomeButton);
			// Alpha 0.4 marks an inactive metronome and 1 an active one.
			assertEquals(0.4f, button.getAlpha(), 0);
			button.performClick();
			assertTrue(MetronomeDialog.isActive());
			assertEquals(1f, button.getAlpha(), 0);
			clickClose();
			assertFalse(MetronomeDialog.isActive());
			assertEquals(0.4f, button.getAlpha(), 0);
			// 600 ms lets the stop take effect; the next 600 ms must add no samples at all.
			TestApp.run(600);
			int stoppedAt = speaker.samples().length;
			TestApp.run(600);
			assertEquals(stoppedAt, speaker.samples().length);

			button.performClick();
			((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkKeepOnAfterClose)).setChecked(true);
			clickClose();
			TestApp.run(600);
			assertTrue(MetronomeDialog.isActive());
			assertEquals(1f, button.getAlpha(), 0);
			// More than 5000 samples beyond the stop point shows it went on sounding.
			assertTrue(speaker.samples().length > stoppedAt + 5000);
			// A new AppSettings is built here, so the value is read afresh instead of through
			// AppContainer.
			assertTrue(new AppSettings(c.get()).getMetronome().getKeepBeat().getValue());

			// Pressing the button while the metronome is kept on stops it outright.
			button.performClick();
			assertFalse(MetronomeDialog.isActive());
			assertEquals(0.4f, button.getAlpha(), 0);
		}
	}

	@Test
	public void volumeBarAtTheTopClipsTheClicksInsteadOfWrapping() throws Exception {
		try (Speaker speaker = new Speaker();
				ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			c.get().findViewById(R.id.metronomeButton).performClick();
			SeekBar volume = ShadowDialog.getLatestDialog().findViewById(R.id.volumeControlBar);
			// Twelve DPAD_RIGHT steps take the volume to its top value of 2.0.
			for (int i = 0; i < 12; i++) volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
			assertEquals(2.0f, AppContainer.getSettings().getMetronome().getVolume().getValue(), 1e-6);
			int from = speaker.samples().length;
			TestApp.run(1500);
			float[] s = speaker.samples();
			int rate = speaker.getSampleRate();
			float[] click = new float[rate];
			// Builds the expected clicks at the same volume of 2.0 in one buffer of one second.
			new ClickPatternSource(2.0f, rate, 60, 1000, 40).generate(click);
			// The output is aligned to the expected clicks by the first onset in each.
			int offset = onsets(s, from, rate).get(0) - onsets(click, 0, rate).get(0);
			for (int i = 0; i < rate / 25; i++) {
				// Expected output clamps to [−1, 1], scales by 0.99 into 16-bit range and
				// truncates: a click value of 1.7 becomes 1, then (int) 32439.33 = 32439, then
				// 32439 / 32768 ≈ 0.98996; a wrapped value would come out negative instead.
				float want = (int) (Math.max(-1f, Math.min(1f, click[i])) * 0.99 * 32767.0) / 32768f;
				// The tolerance is 1.5 steps of 1/32768, over the first rate/25 samples, 40 ms.
				assertEquals("sample " + i, want, s[offset + i], 1.5 / 32768);
			}
			// A buffer shorter than one click gives the same clicks.
			ClickPatternSource shortBuffers = new ClickPatternSource(2.0f, rate, 60, 1000, 40);
			// Buffers of rate/60 samples, shorter than one click, must reproduce the one-second
			// buffer exactly, so the source has to carry its position across generate calls.
			float[] part = new float[rate / 60];
			for (int at = 0; at + part.length <= rate; at += part.length) {
				shortBuffers.generate(part);
				for (int i = 0; i < part.length; i++) assertEquals("sample " + (at + i), click[at + i], part[i], 1e-6);
			}
		}
	}

	@Test
	public void listeningPausesWhileTheyPlayAndResumesAsSet() throws Exception {
		TestApp.grantMicrophone();
		// Committed before setup; with it false the fork dialog pauses listening just as the
		// metronome does.
		prefs().putBoolean("tuningFork.holdTunerOn", false).commit();
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			assertTrue(listening(c));
			c.get().findViewById(R.id.metronomeButton).performClick();
			assertFalse(listening(c));
			clickClose();
			assertTrue(listening(c));

			c.get().findViewById(R.id.tuningForkButton).performClick();
			assertFalse(listening(c));
			((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkKeepOnAfterClose)).setChecked(true);
			clickClose();
			assertTrue(TuningForkDialog.isActive());
			// A fork kept on after closing keeps listening paused.
			assertFalse(listening(c));
		}
	}

	@Test
	public void forkSoundsA4AtTheConcertPitchAndFadesOutOnClose() throws Exception {
		try (Speaker speaker = new Speaker();
				ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			View button = c.get().findViewById(R.id.tuningForkButton);
			button.performClick();
			assertEquals(1f, button.getAlpha(), 0);
			TestApp.run(2500);
			int rate = speaker.getSampleRate();
			// Samples from 0.3 s on are analysed, skipping the start of the tone; the peak must
			// lie within 0.3 Hz of 440.
			assertEquals(440.0, strongestHz(speaker.samples(), (int) (0.3 * rate), rate), 0.3);

			clickClose();
			assertFalse(TuningForkDialog.isActive());
			assertEquals(0.4f, button.getAlpha(), 0);
			TestApp.run(600);
			// Closing ramps the fork down rather than cutting it off.
			assertFadesOut(speaker.samples(), rate);

			// Raising the concert pitch to 442 must move the next fork tone to 442.
			AppContainer.getSettings().getScale().getTemperament().getPitch().setValue(442.0);
			int from = speaker.samples().length;
			button.performClick();
			TestApp.run(2500);
			assertEquals(442.0, strongestHz(speaker.samples(), from + (int) (0.3 * rate), rate), 0.3);
			clickClose();
		}
	}

	/** The single metronome engine ignores play() until its fade-out has ended, so the next test waits for that. */
	private static void awaitMetronomeSilent() throws Exception {
		// Reads the static instance and its engine by reflection; no instance means there is
		// nothing to wait for.
		Field instance = MetronomeDialog.class.getDeclaredField("instance");
		Field engine = MetronomeDialog.class.getDeclaredField("engine");
		instance.setAccessible(true);
		engine.setAccessible(true);
		Object metronome = instance.get(null);
		if (metronome == null) return;
		SoundPlayer player = (SoundPlayer) engine.get(metronome);
		// Polls every 20 ms for at most 150 rounds, 3 s, then fails if the engine is still
		// playing.
		for (int i = 0; i < 150 && player.isPlaying(); i++) Thread.sleep(20);
		assertFalse(player.isPlaying());
	}

	private static SharedPreferences.Editor prefs() {
		// Editor on the default shared preferences; callers commit before building the activity.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	private static boolean listening(ActivityController<MainActivity> c) {
		return (c.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private static float tempo() {
		return AppContainer.getSettings().getMetronome().getTempo().getValue();
	}

	private static void clickClose() throws InterruptedException {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 20 ms lets the dialog's close take effect before the caller checks.
		TestApp.run(20);
	}

	private static void assertBeats(Speaker speaker, int from, double seconds, int minIntervals) {
		int rate = speaker.getSampleRate();
		List<Integer> onsets = onsets(speaker.samples(), from, rate);
		// There must be more onsets than minIntervals, and every gap within 5 ms of the expected
		// period.
		assertTrue("onsets " + onsets, onsets.size() > minIntervals);
		for (int i = 1; i < onsets.size(); i++) {
			assertEquals("onsets " + onsets, seconds, (onsets.get(i) - onsets.get(i - 1)) / (double) rate, 0.005);
		}
	}

	/** Click onsets from sample {@code from} on: a sample above 0.02 after at least 0.1 s below it. */
	private static List<Integer> onsets(float[] s, int from, int rate) {
		List<Integer> onsets = new ArrayList<>();
		// Scanning from 0, quiet starts at a full second so a click at sample 0 counts; from
		// anywhere else 0.1 s of quiet must pass after from first.
		int quiet = from == 0 ? rate : 0;
		for (int i = from; i < s.length; i++) {
			if (Math.abs(s[i]) <= 0.02f) quiet++;
			else {
				// rate/10 quiet samples is 0.1 s, e.g. 4410 at 44100 Hz.
				if (quiet >= rate / 10) onsets.add(i);
				quiet = 0;
			}
		}
		return onsets;
	}

	/** The last sound ramps down to silence instead of stopping at full level. */
	private static void assertFadesOut(float[] s, int rate) {
		int end = s.length - 1;
		while (end > 0 && s[end] == 0) end--;
		// Full level is taken from 2000 to 1000 samples before the point rate/10 ahead of the end,
		// before the ramp begins.
		float full = peak(s, end - rate / 10 - 2000, end - rate / 10 - 1000);
		assertTrue(full > 0.1f);
		// The last 100 samples must stay below 20% of full and the level rate/20 before the end
		// between 25% and 75%, so the sound falls gradually instead of dropping at once.
		assertTrue(peak(s, end - 100, end + 1) < 0.2f * full);
		float middle = peak(s, end - rate / 20 - 50, end - rate / 20 + 50);
		assertTrue(middle > 0.25f * full && middle < 0.75f * full);
	}

	private static float peak(float[] s, int from, int to) {
		float p = 0;
		for (int i = from; i < to; i++) p = Math.max(p, Math.abs(s[i]));
		return p;
	}

	/** Frequency of the strongest component in 1.5 s of samples from {@code from} (Hann window, Goertzel scan). */
	private static double strongestHz(float[] s, int from, int rate) {
		int n = (int) (1.5 * rate);
		assertTrue("only " + (s.length - from) + " samples", s.length - from >= n);
		double[] x = new double[n];
		// A Hann window over the 1.5 s reduces leakage between nearby frequencies.
		for (int i = 0; i < n; i++) x[i] = s[from + i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / n));
		// Coarse pass over 100–2000 Hz in 0.5 Hz steps, then a fine pass ±1 Hz around the best in
		// 0.02 Hz steps.
		double best = scan(x, rate, 100, 2000, 0.5);
		return scan(x, rate, best - 1, best + 1, 0.02);
	}

	private static double scan(double[] x, int rate, double lo, double hi, double step) {
		double bestHz = lo, bestPower = -1;
		for (double f = lo; f <= hi; f += step) {
			// Goertzel recurrence with coeff = 2 cos(2πf/rate); after all samples, s1² + s2² −
			// coeff·s1·s2 is the squared magnitude at f.
			double coeff = 2 * Math.cos(2 * Math.PI * f / rate), s1 = 0, s2 = 0;
			for (double v : x) {
				double s0 = v + coeff * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
			// Strictly greater keeps the lowest frequency when two powers tie.
			if (power > bestPower) {
				bestPower = power;
				bestHz = f;
			}
		}
		return bestHz;
	}
}
