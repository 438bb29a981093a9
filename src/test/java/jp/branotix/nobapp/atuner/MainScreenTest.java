/*
 * Exercises the main tuner screen through Robolectric: a tone given to Microphone is read off the
 * dial, and the sensitivity toggle and bar, the note selector clock, the drawer and double taps
 * are driven with touch and key events. Capture is checked through the private captureThread field
 * and through FLAG_KEEP_SCREEN_ON on the window, which the drawer test shows switching together
 * with capture. Every test starts from a reset app with the microphone granted.
 */
package jp.branotix.nobapp.atuner;

import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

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

import app.music.theory.Temperament;
import jp.branotix.nobapp.atuner.pro.R;
import standin.Microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		TestApp.grantMicrophone();
		TestApp.launchedBefore();
	}

	@After
	public void tearDown() {
		// Removes any tone a test installed so it cannot reach the next test.
		Microphone.clear();
	}

	@Test
	public void toneAtMicrophoneShowsNoteOnDial() throws Exception {
		// The tone is installed before setup, so it is present as soon as capture starts.
		Microphone.install("tone:440");
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			TestApp.run(1500);
			BasicTunerView dial = c.get().findViewById(R.id.basicTunerView);
			Temperament.Pitch target = dial.getTargetNote();
			assertEquals(57, target.index());
			assertEquals(4, target.octave());
			// After 1500 ms the target is index 57 in octave 4 and the live note lies within half
			// a cent of it.
			assertEquals(0, dial.getCurrentNote().deviationFromStep(target.index()) * 1200, 0.5);
		}
	}

	@Test
	public void manualThresholdAboveToneLevelStopsDetection() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			ToggleButton toggle = c.get().findViewById(R.id.thresholdModeToggleButton);
			// Auto sensitivity is on by default; one click switches to manual and the setting
			// follows at once.
			assertTrue(toggle.isChecked());
			toggle.performClick();
			assertFalse(AppContainer.getSettings().getAnalysis().getAutoSensitivity().getValue());
			SignalLevelView level = c.get().findViewById(R.id.signalLevelView);
			// Dragging the bar's first child from x 0 to the full width sets manual sensitivity to
			// about 1.0, the top of the bar.
			drag((SeekBar) level.getChildAt(0), 0, level.getWidth());
			assertEquals(1.0f, AppContainer.getSettings().getAnalysis().getManualSensitivity().getValue(), 0.05f);
			// The tone is installed only after the threshold is at its top, so it is judged
			// against that threshold from its first sample.
			Microphone.install("tone:440");
			TestApp.run(1500);
			BasicTunerView dial = c.get().findViewById(R.id.basicTunerView);
			// With a delta, assertNotEquals fails when the reading is within 20 Hz of 440, so the
			// tone must go undetected.
			assertNotEquals(440, dial.getCurrentNote().frequency(), 20);
		}
	}

	@Test
	public void noteChosenOnClockIsDialTarget() throws Exception {
		Microphone.install("tone:440");
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			BasicTunerView dial = c.get().findViewById(R.id.basicTunerView);
			// Clock index 7 gives target 55, and 55 mod 12 = 7; the 440 Hz tone sits two steps
			// above it, hence 200 cents.
			chooseOnClock(c.get(), 7);
			TestApp.run(1500);
			assertEquals(55, dial.getTargetNote().index());
			assertEquals(200, dial.getCurrentNote().deviationFromStep(55) * 1200, 1);
			// Index −1 puts the selection back to auto, and the target follows the tone back to
			// 57.
			chooseOnClock(c.get(), -1);
			TestApp.run(1000);
			assertTrue(AppContainer.getSettings().getScale().getNoteSelection().getAuto().getValue());
			assertEquals(57, dial.getTargetNote().index());
		}
	}

	@Test
	public void missingMicrophoneShowsNotAvailable() throws Exception {
		// With no microphone feature the activity must show the not-available dialog and never
		// start capture; its positive button finishes the activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertNotNull(dialog);
			TextView message = dialog.findViewById(android.R.id.message);
			assertTrue(message.getText().toString().startsWith(c.get().getString(R.string.microphone_not_available)));
			assertNull(captureThread(c.get()));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(c.get().isFinishing());
		}
	}

	@Test
	public void drawerOpenStopsCaptureAndClosingResumes() throws Exception {
		Microphone.install("tone:440");
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			TestApp.run(200);
			assertNotNull(captureThread(c.get()));
			assertTrue(keepsScreenOn(c.get()));
			DrawerLayout drawer = c.get().findViewById(R.id.drawer_layout);
			// Passing false opens the drawer without animation, so after 200 ms capture and the
			// screen-on flag are already off.
			drawer.openDrawer(GravityCompat.START, false);
			TestApp.run(200);
			assertNull(captureThread(c.get()));
			assertFalse(keepsScreenOn(c.get()));
			// Back closes the drawer; the loop runs 50 × 20 ms and calls computeScroll each time
			// so the closing slide reaches its end before capture is checked again.
			c.get().onBackPressed();
			for (int i = 0; i < 50; i++) {
				TestApp.run(20);
				drawer.computeScroll();
			}
			assertFalse(drawer.isDrawerOpen(GravityCompat.START));
			assertNotNull(captureThread(c.get()));
		}
	}

	@Test
	public void doubleTapCyclesPrimaryViews() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			View dial = c.get().findViewById(R.id.basicTunerView);
			View wave = c.get().findViewById(R.id.waveFormView);
			// Each double tap moves to the next primary view: dial to wave, then wave back to
			// dial.
			doubleTap(dial);
			assertEquals(View.GONE, dial.getVisibility());
			assertEquals(View.VISIBLE, wave.getVisibility());
			doubleTap(wave);
			assertEquals(View.VISIBLE, dial.getVisibility());
			assertEquals(View.GONE, wave.getVisibility());
		}
	}

	private static boolean keepsScreenOn(MainActivity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private static Object captureThread(TunerMainActivity activity) throws Exception {
		Field f = TunerMainActivity.class.getDeclaredField("captureThread");
		f.setAccessible(true);
		return f.get(activity);
	}

	private static void chooseOnClock(MainActivity activity, int index) {
		// Opens the selector dialog; setting the index and then clicking the clock confirms the
		// choice, and the dialog must close.
		activity.findViewById(R.id.noteSelectionModeButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		NoteSelectorClockView clock = dialog.findViewById(R.id.noteSelectorClockView);
		clock.setNoteIndex(index);
		clock.performClick();
		// Idling the main looper runs the work the click posted before the dialog is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	private static void drag(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		// Down, move and up at mid height, 50 ms apart, so the seek bar sees one drag from fromX
		// to toX.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	private static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// Two taps 150 ms apart, inside the platform's default double-tap timeout of 300 ms.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
	}
}
