/*
 * Robolectric tests that drive the tuner's quick-setting dialogs the way a user would: a click on
 * an indicator or drawer item opens a dialog, its fields, step buttons, radios or pickers are
 * changed, and OK is pressed. Each test then checks the text on MainActivity and a fresh
 * AppSettings read back from storage, so a value that is only shown but not saved fails. The
 * helpers open, ok and press idle the main looper after acting, so posted work such as showing a
 * dialog or running listeners has finished before the next assertion.
 */
package jp.branotix.nobapp.atuner;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import app.music.theory.NoteNaming;
import jp.branotix.nobapp.atuner.pro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts from the same state; the first test's
		// expected default "A=440Hz" relies on this.
		TestApp.reset();
		TestApp.launchedBefore();
	}

	@Test
	public void concertPitchTypedOnTheIndicatorIsShownAndKept() throws Exception {
		// try-with-resources closes the controller when the test ends, so the activity does not
		// leak into the next test.
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			TextView indicator = c.get().findViewById(R.id.textReferencePitchHz);
			// Checks the default first, so the later "A=442Hz" proves the dialog caused the
			// change.
			assertEquals("A=440Hz", indicator.getText().toString());
			// The dialog is opened from the pitch indicator on the tuner screen itself, not from
			// the drawer item used in the next test.
			AlertDialog dialog = open(c, R.id.textReferencePitchHz);
			((EditText) dialog.findViewById(R.id.concertPitch)).setText("442");
			ok(dialog);
			assertEquals("A=442Hz", indicator.getText().toString());
			// The drawer's value text must follow the change as well as the indicator.
			assertEquals("442", text(c, R.id.quickSettingValueConcertPitch));
			// A new AppSettings reads from storage, so this checks the value was persisted and not
			// only held in memory.
			assertEquals(442.0, new AppSettings(c.get()).getScale().getTemperament().getPitch().getValue(), 0);
		}
	}

	@Test
	public void okStaysDisabledUntilAValidChangeAndCancelKeepsTheValue() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			AlertDialog dialog = open(c, R.id.textReferencePitchHz);
			Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			EditText pitch = dialog.findViewById(R.id.concertPitch);
			// OK starts disabled because the field still holds the unchanged value.
			assertFalse(ok.isEnabled());
			pitch.setText("441");
			assertTrue(ok.isEnabled());
			// The input string is passed as the assertion message, so a failure names the value
			// that wrongly enabled OK.
			for (String invalid : new String[] {"600", "", "349.9", "440.001"}) {
				pitch.setText(invalid);
				assertFalse(invalid, ok.isEnabled());
			}
			// Cancel must leave both the live settings and the indicator at 440.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertEquals(440.0, AppContainer.getSettings().getScale().getTemperament().getPitch().getValue(), 0);
			assertEquals("A=440Hz", text(c, R.id.textReferencePitchHz));
			// Reopening must build a new dialog, not show the cancelled one again with its
			// leftover input.
			assertNotSame(dialog, open(c, R.id.textReferencePitchHz));

			AlertDialog stretch = open(c, R.id.quickSettingItemOctaveStretch);
			((EditText) stretch.findViewById(R.id.octaveStretchEditView)).setText("30");
			assertFalse(stretch.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		}
	}

	@Test
	public void stepButtonsNudgeThePitchWithinTheRangeAndResetGoesBackTo440() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			AlertDialog dialog = open(c, R.id.quickSettingItemConcertPitch);
			EditText pitch = dialog.findViewById(R.id.concertPitch);
			// The step buttons get a real touch down/up pair through press, not performClick.
			// Trace: 440.0 + 1.0 + 1.0 - 0.1 = 441.9.
			press(dialog.findViewById(R.id.inc10));
			press(dialog.findViewById(R.id.inc10));
			press(dialog.findViewById(R.id.dec_1));
			assertEquals("441.9", pitch.getText().toString());
			pitch.setText("499.5");
			// From 499.5 a step of +1.0 would give 500.5, so inc10 is disabled, while inc_1 still
			// moves it to 499.6.
			assertFalse(dialog.findViewById(R.id.inc10).isEnabled());
			press(dialog.findViewById(R.id.inc_1));
			assertEquals("499.6", pitch.getText().toString());
			// Reset returns the field to 440.0, the stored value, so OK is disabled again as
			// nothing would change.
			dialog.findViewById(R.id.resetButton).performClick();
			assertEquals("440.0", pitch.getText().toString());
			assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		}
	}

	@Test
	public void octaveStretchAndItsIndicatorAreAppliedAndKept() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			TextView indicator = c.get().findViewById(R.id.textOctaveStretchIndicator);
			// The stretch indicator is hidden until the user turns it on in the dialog.
			assertEquals(View.GONE, indicator.getVisibility());
			AlertDialog dialog = open(c, R.id.quickSettingItemOctaveStretch);
			((EditText) dialog.findViewById(R.id.octaveStretchEditView)).setText("5");
			((CompoundButton) dialog.findViewById(R.id.check_show_indicator)).setChecked(true);
			// The stretch value and the indicator checkbox are committed together by one OK.
			ok(dialog);
			assertEquals(View.VISIBLE, indicator.getVisibility());
			// The stretch is shown with one decimal and a "c/oct" unit: an input of 5 reads "5.0
			// c/oct".
			assertEquals("5.0 c/oct", indicator.getText().toString());
			AppSettings stored = new AppSettings(c.get());
			// Both the stretch and the indicator flag must reach storage.
			assertEquals(5.0, stored.getScale().getTemperament().getStretch().getValue(), 0);
			assertTrue(stored.getAppearance().getOctaveStretchIndicator().getValue());
		}
	}

	@Test
	public void temperamentChosenOnTheIndicatorIsShownAndKept() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			AlertDialog dialog = open(c, R.id.textTemperamentIndicator);
			RadioGroup radios = dialog.findViewById(R.id.radio_temperament_selector);
			MusicalKeyPicker keyPicker = dialog.findViewById(R.id.picker_temperament_key);
			// The key picker stays invisible until a temperament is chosen that uses it.
			assertEquals(View.INVISIBLE, keyPicker.getVisibility());
			// Radio child 5 is the temperament asserted below as Werckmeister III.
			radios.getChildAt(5).performClick();
			assertEquals(View.VISIBLE, keyPicker.getVisibility());
			// Picking maxValue - 2 yields the stored key 2, shown as "D" in the indicator.
			pick(keyPicker, keyPicker.getMaxValue() - 2);
			ok(dialog);
			// The indicator shows a readable name, while storage holds the id "WerckmeisterIII".
			assertEquals("Werckmeister III (D)", text(c, R.id.textTemperamentIndicator));
			assertEquals(2, (int) new AppSettings(c.get()).getScale().getTemperament().getKey().getValue());
			assertEquals("WerckmeisterIII", new AppSettings(c.get()).getScale().getTemperament().getName().getValue());
		}
	}

	@Test
	public void transpositionPickedInTheDrawerIsShownAndKept() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			AlertDialog dialog = open(c, R.id.quickSettingItemTransposition);
			TranspositionPicker picker = dialog.findViewById(R.id.picker_transpositionOffset);
			// Moving the picker 3 below its current value stores an offset of 3, shown as an up
			// arrow with D sharp.
			pick(picker, picker.getValue() - 3);
			ok(dialog);
			assertEquals("Transpose \u25B2D\u266F", text(c, R.id.textTranspositionIndicator));
			assertEquals(3, (int) new AppSettings(c.get()).getScale().getTranspositionOffset().getValue());
			BasicTunerView dial = c.get().findViewById(R.id.basicTunerView);
			// The drawn text is also the assertion message, so a failure shows what the dial drew.
			TunerViewsTest.show(dial, 523.25f);
			assertTrue(TunerViewsTest.drawn(dial), TunerViewsTest.drawn(dial).startsWith("A||4|"));
			dialog = open(c, R.id.quickSettingItemTransposition);
			picker = dialog.findViewById(R.id.picker_transpositionOffset);
			// Moving 5 above the new value flips the indicator to a down arrow with A sharp, and
			// the dial's note names shift with it.
			pick(picker, picker.getValue() + 5);
			ok(dialog);
			assertEquals("Transpose \u25BCA\u266F", text(c, R.id.textTranspositionIndicator));
			TunerViewsTest.show(dial, 440f);
			assertTrue(TunerViewsTest.drawn(dial), TunerViewsTest.drawn(dial).startsWith("B||4|"));
		}
	}

	@Test
	public void notationPickedInTheDrawerIsShownAndKept() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			AlertDialog dialog = open(c, R.id.quickSettingItemNotation);
			((RadioGroup) dialog.findViewById(R.id.radioNotationLanguageSelector)).getChildAt(1).performClick();
			((RadioGroup) dialog.findViewById(R.id.radioAccidentalSignSelector)).getChildAt(1).performClick();
			ok(dialog);
			// The drawer summary ends with "B, H", the German names for the two notes.
			assertTrue(text(c, R.id.quickSettingValueNotation).endsWith("B, H"));
			AppSettings stored = new AppSettings(c.get());
			assertEquals(NoteNaming.NoteLanguage.German, stored.getScale().getNoteLabel().getLanguage().getValue());
			assertEquals(NoteNaming.Accidental.Flat, stored.getScale().getNoteLabel().getAccidental().getValue());
			dialog = open(c, R.id.quickSettingItemNotation);
			((RadioGroup) dialog.findViewById(R.id.radioNotationLanguageSelector)).getChildAt(3).performClick();
			ok(dialog);
			assertEquals("La=440Hz", text(c, R.id.textReferencePitchHz));
		}
	}

	/**
	 * Clicks the view, idles so the dialog is shown, and returns the latest dialog; the cast
	 * assumes the view opens an androidx AlertDialog.
	 */
	private static AlertDialog open(ActivityController<MainActivity> c, int viewId) {
		c.get().findViewById(viewId).performClick();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog dialog) {
		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// performClick does not check isEnabled, so without this assertion a test could commit a
		// value the user could not.
		assertTrue(ok.isEnabled());
		ok.performClick();
		idle();
	}

	private static String text(ActivityController<MainActivity> c, int viewId) {
		return ((TextView) c.get().findViewById(viewId)).getText().toString();
	}

	/**
	 * Sends a down event and then an up event 50 ms later at (1,1), for buttons that respond to
	 * touches.
	 */
	private static void press(View button) {
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** Moves a picker as a swipe does: the value changes and its listener hears of it. */
	private static void pick(NumberPicker picker, int value) throws Exception {
		// NumberPicker.setValue calls this private method with notify set to false; calling it
		// through reflection with true makes the OnValueChangeListener fire as it would on a
		// swipe.
		Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		m.setAccessible(true);
		m.invoke(picker, value, true);
	}

	/**
	 * Runs every task queued on the main looper now.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
