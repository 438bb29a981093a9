/*
 * Robolectric tests that reach SettingsActivity from the tuner's navigation drawer, change
 * preferences by tapping their list rows and the dialogs those rows open, and check the effect in
 * three places: the running MainActivity, the live settings in AppContainer, and a fresh
 * AppSettings read from storage. Robolectric only records activity starts, so openSettings and
 * started take the recorded intents from ShadowApplication and build each activity by hand. The
 * tuner is paused and stopped as a real switch of activities would do. The helpers idle the main
 * looper after acting, so dialogs and listeners have run before the next assertion.
 */
package jp.branotix.nobapp.atuner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import jp.branotix.nobapp.atuner.pro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	@Before
	public void setUp() throws Exception {
		// Same starting state for every test as in the quick-settings tests.
		TestApp.reset();
		TestApp.launchedBefore();
	}

	@Test
	public void changesReachTheRunningTunerAndSurviveARestart() throws Exception {
		// Both controllers share one try, so both are closed; the settings controller exists only
		// because the tuner started it.
		try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
				ActivityController<SettingsActivity> settings = openSettings(main)) {
			PreferenceFragment screen = fragment(settings);
			click(screen, screen.findPreference("rotor.sensitivity"));
			// Item 2 of the sensitivity list gives the sensitivity 2.0 asserted below.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			idle();
			// Each tap toggles a checkbox: keepScreenOn goes from on to off, and lockOrientation
			// locks the tuner to portrait.
			click(screen, screen.findPreference("behavior.keepScreenOn"));
			click(screen, screen.findPreference("behavior.lockOrientation"));

			AppSettings current = AppContainer.getSettings();
			assertEquals(2.0f, current.getRotor().getSensitivity().getValue(), 0);
			assertFalse(current.getBehavior().getKeepScreenOn().getValue());
			// The paused tuner's view already uses the new rotor speed, so the change reached it
			// without a restart.
			assertEquals(2.0f, ((BasicTunerView) main.get().findViewById(R.id.basicTunerView)).getRotorSpeed(), 0);
			AppSettings stored = new AppSettings(main.get());
			assertEquals(2.0f, stored.getRotor().getSensitivity().getValue(), 0);
			assertFalse(stored.getBehavior().getKeepScreenOn().getValue());
			// The orientation lock applies to the stopped tuner activity, not only to stored
			// settings.
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.get().getRequestedOrientation());
		}
	}

	@Test
	public void themeChangeRestartsTheTunerWhichReopensSettings() throws Exception {
		try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
				ActivityController<SettingsActivity> settings = openSettings(main)) {
			PreferenceFragment screen = fragment(settings);
			click(screen, screen.findPreference("appearance.themeIndex"));
			// Item 1 of the theme list is stored as Monochrome_Dark.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			idle();

			Intent restart = started(MainActivity.class);
			// The restart intent asks the new tuner to open settings again once it resumes.
			assertTrue(restart.getBooleanExtra("showAdvancedSettingsOnResume", false));
			assertEquals(R.style.Monochrome_Dark, new AppSettings(main.get()).getAppearance().getThemeIndex().getValue().styleResId);
			// The old tuner is destroyed by hand, and the new one is built from the captured
			// restart intent, as the system would do.
			main.pause().stop().destroy();
			try (ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, restart).setup()) {
				assertTrue(AppContainer.getThemeColors().isDarkTheme());
				// The extra makes the restarted tuner start SettingsActivity again.
				started(SettingsActivity.class);
				// Only the living tuner restarts on the next change; the destroyed one no longer listens.
				AppContainer.getSettings().getAppearance().getThemeIndex().selectByIndex(2);
				started(MainActivity.class);
				// started consumes intents, so a second call finds no further MainActivity start
				// and throws AssertionError.
				assertThrows(AssertionError.class, () -> started(MainActivity.class));
			}
		}
	}

	@Test
	public void controlsVisibilityHidesTheMetronomeButton() throws Exception {
		try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
				ActivityController<SettingsActivity> settings = openSettings(main)) {
			PreferenceFragment screen = fragment(settings);
			Preference controls = find(screen, ControlsVisibilityPreference.class);
			// The summary counts the visible controls: 5 of 5 at first.
			assertEquals("5 of 5 shown", controls.getSummary().toString());
			click(screen, controls);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			List<CheckBox> boxes = new ArrayList<>();
			// The checkboxes are gathered from the dialog's whole view tree in layout order; box 1
			// is the one for the metronome button.
			collect(dialog.getWindow().getDecorView(), boxes);
			assertEquals(5, boxes.size());
			boxes.get(1).performClick();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();

			assertEquals(View.GONE, main.get().findViewById(R.id.metronomeButton).getVisibility());
			// The same Preference object updates its summary to 4 of 5 after OK.
			assertEquals("4 of 5 shown", controls.getSummary().toString());
			assertFalse(new AppSettings(main.get()).getAppearance().getMetronomeButton().getValue());
		}
	}

	@Test
	public void pitchRangeKeepsMinBelowMax() throws Exception {
		try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
				ActivityController<SettingsActivity> settings = openSettings(main)) {
			PreferenceFragment screen = fragment(settings);
			click(screen, find(screen, PitchRangePreference.class));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			PitchSelectorView min = dialog.findViewById(R.id.pitchRangeMinControl);
			PitchSelectorView max = dialog.findViewById(R.id.pitchRangeMaxControl);
			int lowest = min.getPitchIndex();
			// 100 presses move max down as far as it can go; then 5 presses on min's increase
			// button cannot move min, because min must stay below max.
			for (int i = 0; i < 100; i++) press(max.findViewById(R.id.buttonPitchRangeDec));
			for (int i = 0; i < 5; i++) press(min.findViewById(R.id.buttonPitchRangeInc));
			assertEquals(lowest, min.getPitchIndex());
			// Max stops one index above min.
			assertEquals(lowest + 1, max.getPitchIndex());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();

			AppSettings.AnalysisSettings.PitchRange stored = new AppSettings(main.get()).getAnalysis().getPitchRange();
			double ratio = stored.getMaxPitch().getValue() / stored.getMinPitch().getValue();
			// Indices one apart store a max/min ratio of 2^(2/12), about 1.1225: two
			// equal-tempered semitones.
			assertEquals(Math.pow(2, 2 / 12.0), ratio, 1e-6);
			// The live settings in AppContainer hold the same max as storage.
			assertEquals(stored.getMaxPitch().getValue(),
					AppContainer.getSettings().getAnalysis().getPitchRange().getMaxPitch().getValue(), 0);
		}
	}

	/** Drawer -> Settings, then starts the activity the tuner asked for. */
	private static ActivityController<SettingsActivity> openSettings(ActivityController<MainActivity> main) {
		NavigationView drawer = main.get().findViewById(R.id.nav_drawer_menu);
		// Runs the drawer's Settings item as a tap would.
		drawer.getMenu().performIdentifierAction(R.id.menuItemSettings, 0);
		Intent intent = started(SettingsActivity.class);
		// The tuner is paused and stopped before the settings activity is built, in the order a
		// real switch follows.
		main.pause().stop();
		// The captured intent is used, so its extras reach SettingsActivity.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		idle();
		return settings;
	}

	/** The next activity started for {@code type}, skipping others (e.g. the permission prompt). */
	private static Intent started(Class<?> type) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Each getNextStartedActivity call removes the intent it returns, so skipped intents are
		// gone for later calls.
		for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	private static PreferenceFragment fragment(ActivityController<SettingsActivity> settings) {
		// The settings list is the framework PreferenceFragment found in this container.
		return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.settingActivityListContainer);
	}

	private static Preference find(PreferenceFragment screen, Class<?> type) {
		// Only the screen's top-level preferences are searched; the first instance of the type is
		// returned.
		PreferenceScreen root = screen.getPreferenceScreen();
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			if (type.isInstance(root.getPreference(i))) return root.getPreference(i);
		}
		throw new AssertionError(type + " not on the screen");
	}

	/** A tap on the preference's row in the list. */
	private static void click(PreferenceFragment screen, Preference preference) {
		PreferenceScreen root = screen.getPreferenceScreen();
		// The root adapter holds the rows as listed; the preference is matched by identity, not by
		// equals.
		ListAdapter rows = root.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == preference) {
				// onItemClick gets the row's position and id but no list or view, as a tap on that
				// row would select it.
				root.onItemClick(null, null, i, i);
				idle();
				return;
			}
		}
		// Fails when the preference is not a row in the list.
		fail(preference + " not in the list");
	}

	private static void press(View button) {
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/**
	 * Walks the view tree depth-first and keeps each CheckBox in the order it is met.
	 */
	private static void collect(View view, List<CheckBox> boxes) {
		if (view instanceof CheckBox) boxes.add((CheckBox) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), boxes);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
