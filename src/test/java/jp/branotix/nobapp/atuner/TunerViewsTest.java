/*
 * Drives the tuner's custom views inside a Robolectric MainActivity: the dial, the note-selector
 * clock, the signal level bar and the waveform. Tests feed hand-built PitchDetector results
 * through update, let the main looper run, draw into a bitmap, and then read private fields and a
 * private method by reflection to check what was computed. Settings changed through AppContainer
 * are checked only after the next show call, which feeds a new result. Each test starts from reset
 * state with the welcome panel and what's-new dialog already passed, so the dial is on screen from
 * the first frame.
 */
package jp.branotix.nobapp.atuner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import audio.spectrum.OnsetState;
import jp.branotix.nobapp.atuner.pro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TunerViewsTest {

	@Before
	public void setUp() throws Exception {
		// Without the reset, settings changed by one test would leak into the next through the
		// process-wide container.
		TestApp.reset();
		TestApp.launchedBefore();
	}

	/**
	 * The result has no sample window, so it suits views that read only the frame's pitch, level
	 * and threshold; threshold .4 is the value the level-bar test expects back.
	 */
	private static PitchDetector.Result result(float hz) {
		PitchDetector.Result r = new PitchDetector.Result(null, 0, 0);
		r.ready = true;
		r.onsetState = OnsetState.RISING;
		r.confidence = .5f;
		r.level = .2f;
		r.threshold = .4f;
		r.frame = new PitchDetector.Frame(0L, hz, 0f, 0f, 0f);
		return r;
	}

	static void show(BasicTunerView dial, float hz) {
		dial.update(result(hz));
		// Half a second of looper time lets posted work and animations settle before drawing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Drawing fills the text fields that drawn reads, so a check made before this draw would
		// see the previous reading.
		dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static Object field(Object o, String name) throws Exception {
		// Walks up from the runtime class, so fields declared in a superclass are found too; the
		// loop ends only by returning or rethrowing.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// Only when the top of the hierarchy also lacks the field is the lookup a failure.
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	/** Note letters, accidental, octave, cents and Hz as last drawn. */
	static String drawn(BasicTunerView dial) throws Exception {
		StringBuilder s = new StringBuilder();
		// Each renderer layer contributes its text, so an empty accidental layer shows as "||", as
		// in "A||4|".
		for (Object layer : (List<?>) field(field(dial, "noteRenderer"), "layers"))
			s.append(field(layer, "text")).append('|');
		return s.append(field(dial, "centsText")).append('|').append(field(dial, "frequencyText")).toString();
	}

	private static int pitchColor(BasicTunerView dial) throws Exception {
		// The colour comes from a private method, so it is called reflectively.
		Method m = BasicTunerView.class.getDeclaredMethod("getCurrentPitchColor");
		m.setAccessible(true);
		return (Integer) m.invoke(dial);
	}

	@Test
	public void dialShowsNoteOctaveCentsAndHz() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			BasicTunerView dial = c.get().findViewById(R.id.basicTunerView);
			assertTrue(dial.getWidth() > 0);
			show(dial, 440f);
			assertEquals(57, dial.getTargetNote().index());
			// 440 Hz is exactly on A4, so cents are zero and the accidental layer is empty.
			assertEquals("A||4|\u00b1 0.0c|440.0Hz", drawn(dial));
			show(dial, 445f);
			assertEquals(57, dial.getTargetNote().index());
			assertEquals(4, dial.getTargetNote().octave());
			// 1200 × log2(445/440) ≈ 19.56 cents above the target step, shown rounded as +19.6c.
			assertEquals(19.56, dial.getCurrentNote().deviationFromStep(57) * 1200, 0.01);
			assertEquals("A||4|+19.6c|445.0Hz", drawn(dial));
			show(dial, 466.16f);
			// 466.16 Hz is one semitone above 440 (440 × 2^(1/12)), so the accidental layer
			// carries the sharp sign.
			assertEquals("A|\u266F|4|\u00b1 0.0c|466.2Hz", drawn(dial));
		}
	}

	@Test
	public void dialMeasuresAndCentresAChild() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			BasicTunerView dial = c.get().findViewById(R.id.basicTunerView);
			View child = new View(c.get());
			dial.addView(child, new ViewGroup.LayoutParams(40, 30));
			dial.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
			dial.layout(0, 0, 400, 300);
			// A 40×30 child in a 400×300 dial is centred at ((400−40)/2, (300−30)/2) = (180, 135).
			assertEquals(new Rect(180, 135, 220, 165), new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
		}
	}

	@Test
	public void manualNoteSelectionPinsTheTarget() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			BasicTunerView dial = c.get().findViewById(R.id.basicTunerView);
			AppSettings.ScaleSettings.NoteSelection selection = AppContainer.getSettings().getScale().getNoteSelection();
			// With auto off, the manual value pins the target note regardless of the heard pitch.
			selection.getAuto().setValue(false);
			selection.getManual().setValue(10);
			show(dial, 445f);
			assertEquals(58, dial.getTargetNote().index());
			// 1200 × log2(445/466.16) ≈ −80.4 cents: 445 Hz is read against the pinned step 58,
			// not the nearer A.
			assertTrue(drawn(dial), drawn(dial).startsWith("A|\u266F|4|-80.4c|"));
			show(dial, 400f);
			// 400 Hz would auto-select a different note; the target stays 58 because it is pinned.
			assertEquals(58, dial.getTargetNote().index());
			selection.getManual().setValue(0);
			show(dial, 445f);
			assertEquals(60, dial.getTargetNote().index());
			// Value 0 moves the target to index 60; 1200 × log2(445/523.25) ≈ −280 cents, shown
			// without a decimal at this size.
			assertTrue(drawn(dial), drawn(dial).startsWith("C||5|-280c|"));
			selection.getAuto().setValue(true);
			show(dial, 445f);
			// Turning auto back on returns to the nearest note, 57.
			assertEquals(57, dial.getTargetNote().index());
		}
	}

	@Test
	public void inTuneRangeColoursAndSnaps() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			BasicTunerView dial = c.get().findViewById(R.id.basicTunerView);
			AppSettings.BehaviorSettings behavior = AppContainer.getSettings().getBehavior();
			ThemeColors colors = AppContainer.getThemeColors();
			assertNotEquals(colors.getForegroundColor(), colors.getInTuneColor());
			show(dial, 441f);
			assertEquals(colors.getForegroundColor(), pitchColor(dial));
			// 1200 × log2(441/440) ≈ 3.93 cents is outside the in-tune range, so the foreground
			// colour is kept.
			assertEquals(3.93f, (Float) field(dial, "errorCents"), 0.01f);
			show(dial, 440.5f);
			assertEquals(colors.getInTuneColor(), pitchColor(dial));
			// 1200 × log2(440.5/440) ≈ 1.97 cents is inside, so the in-tune colour applies while
			// the error itself is unchanged and the rotor still turns.
			assertEquals(1.97f, (Float) field(dial, "errorCents"), 0.01f);
			assertNotEquals(0f, (Float) field(dial, "rotorSpeedDeg"), 0f);
			behavior.getInTuneSnapping().setValue(true);
			show(dial, 440.6f);
			// With snapping on, 440.6 Hz (≈ 2.36 cents) is inside the range and is shown as exact
			// with a stopped rotor.
			assertEquals(0f, (Float) field(dial, "errorCents"), 0f);
			assertEquals(0f, (Float) field(dial, "rotorSpeedDeg"), 0f);
			show(dial, 441f);
			// 441 Hz is outside the range, so snapping leaves its 3.93 cents as they are.
			assertEquals(3.93f, (Float) field(dial, "errorCents"), 0.01f);
			behavior.getInTuneColoring().setValue(false);
			show(dial, 440.5f);
			assertEquals(colors.getForegroundColor(), pitchColor(dial));
		}
	}

	@Test
	public void clockTurnsATouchIntoANoteAndTheCentreIntoAuto() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			View root = c.get().getLayoutInflater().inflate(R.layout.view_note_selector_clock, null);
			NoteSelectorClockView clock = root.findViewById(R.id.noteSelectorClockView);
			List<Integer> heard = new ArrayList<>();
			clock.setOnChangeListener(heard::add);
			int[] clicks = {0};
			clock.setOnClickListener(v -> clicks[0]++);
			clock.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
			// The clock is laid out at 300×300, so its centre is (150, 150), the point touch
			// measures from.
			clock.layout(0, 0, 300, 300);

			// Angles run clockwise from the top, one note per 30°: 90° → 3, 200° rounds to 7, 350°
			// wraps to 0.
			assertEquals(3, touch(clock, 90));
			assertEquals(7, touch(clock, 200));
			assertEquals(0, touch(clock, 350));
			assertEquals(List.of(3, 7, 0), heard);
			// Each touch calls the change listener once and the click listener once.
			assertEquals(3, clicks[0]);
			tap(clock, 150, 150);
			// Without permission for no selection, a tap on the centre keeps some note selected.
			assertTrue(clock.getNoteIndex() >= 0);
			clock.setAllowNoSelection(true);
			tap(clock, 150, 150);
			// Once allowed, the centre tap clears the selection to −1, and a later ring touch
			// still selects normally (300° → 10).
			assertEquals(-1, clock.getNoteIndex());
			assertEquals(10, touch(clock, 300));
		}
	}

	@Test
	public void levelBarFollowsTheAutoThresholdOnly() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			SignalLevelView bar = c.get().findViewById(R.id.signalLevelView);
			SeekBar slider = (SeekBar) bar.getChildAt(0);
			bar.update(result(440f));
			assertEquals(.4f, bar.getThreshold(), 0);
			// The slider's range is 0..Integer.MAX_VALUE, so progress divided by that maximum
			// equals the threshold, here .4.
			assertEquals(.4, slider.getProgress() / (double) Integer.MAX_VALUE, 1e-6);
			bar.setAutoSensitivity(false);
			PitchDetector.Result r = result(440f);
			r.threshold = .7f;
			bar.update(r);
			// With auto sensitivity off, the result's .7 threshold is ignored and the earlier .4
			// stays.
			assertEquals(.4f, bar.getThreshold(), 0);
		}
	}

	@Test
	public void waveformMarksOnePeriodApartOnlyWithAPitch() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			WaveFormView wave = c.get().findViewById(R.id.waveFormView);
			wave.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
			wave.layout(0, 0, 400, 200);
			// 8192 samples of a 440 Hz sine at 44100 Hz give the view a real window to mark
			// periods on.
			float[] window = new float[8192];
			for (int i = 0; i < window.length; i++)
				window[i] = (float) Math.sin(2 * Math.PI * 440 * i / 44100.0);
			PitchDetector.Result r = new PitchDetector.Result(window, 44100, window.length);
			r.ready = true;
			r.onsetState = OnsetState.KEEPING;
			r.lowFreq = 31.78f;
			r.highFreq = 2034f;
			r.frame = new PitchDetector.Frame(0L, 440f, 0f, 0f, 0f);
			wave.update(r);
			Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
			wave.draw(canvas);
			// 8.1 periods across 400 px at 440 Hz: the centre marker and 4 on each side
			assertEquals(9, markers((Path) field(wave, "markerPath")));
			r.frame = null;
			r.onsetState = OnsetState.IDLING;
			wave.update(r);
			wave.draw(canvas);
			// With no frame and an idling onset there is no period to mark, so the marker path is
			// empty.
			assertEquals(0, markers((Path) field(wave, "markerPath")));
		}
	}

	private static int markers(Path path) {
		// approximate returns (fraction, x, y) triples, so indexes 1, 4, 7… are the x values.
		float[] points = path.approximate(0.5f);
		// Counting distinct x values makes a vertical marker, whose points share one x, count
		// once.
		Set<Float> xs = new HashSet<>();
		for (int i = 1; i < points.length; i += 3)
			xs.add(points[i]);
		return xs.size();
	}

	private static int touch(NoteSelectorClockView clock, double degrees) {
		double a = Math.toRadians(degrees);
		// The point lies 110 px from the centre at the given clockwise angle from the top: x grows
		// with sin, y shrinks with cos.
		tap(clock, 150 + 110 * (float) Math.sin(a), 150 - 110 * (float) Math.cos(a));
		return clock.getNoteIndex();
	}

	private static void tap(View v, float x, float y) {
		// A down then an up at the same point, 10 ms apart, is a tap.
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}
}
