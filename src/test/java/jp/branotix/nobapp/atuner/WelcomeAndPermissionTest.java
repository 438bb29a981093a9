/*
 * Runs MainActivity through first launch, the what's-new dialogs, the microphone permission flow
 * and microphone failures, checking which panels and dialogs appear and whether capture starts.
 * Each test resets app state and grants the microphone, and tests that must skip the welcome panel
 * mark this version as launched before. Whether capture is running is read from the activity's
 * private captureThread field, where null means not capturing. Microphone failures are made with
 * Robolectric's audio source hooks or with ShadowFlakyAudioRecord, whose static counters decide
 * how many opens fail.
 */
package jp.branotix.nobapp.atuner;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Parcel;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import app.rating.LaunchCounter;
import jp.branotix.nobapp.atuner.pro.R;
import standin.Microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeAndPermissionTest {
	/**
	 * The one permission the app asks for, in the array form the permission calls take.
	 */
	private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		// setUp does not mark a past launch, so by default each test starts as a fresh install.
		TestApp.grantMicrophone();
	}

	@After
	public void tearDown() {
		// The audio source is static in ShadowAudioRecord, so it is cleared so no test inherits
		// another's microphone.
		Microphone.clear();
	}

	@Test
	public void firstLaunchShowsWelcomeAndStartTuningListens() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			View welcome = c.get().findViewById(R.id.welcomeDialogView);
			assertEquals(View.VISIBLE, welcome.getVisibility());
			assertNull(c.get().getSupportFragmentManager().findFragmentByTag("new feature"));
			// Capture must wait for the welcome panel's button.
			assertNull(captureThread(c.get()));
			c.get().findViewById(R.id.buttonStartTuningRightNow).performClick();
			// 100 ms of real time lets the capture thread start and the main looper process what
			// it posts.
			TestApp.run(100);
			assertEquals(View.GONE, welcome.getVisibility());
			assertNotNull(captureThread(c.get()));
			// Starting records the current version, the same value launchedBefore writes.
			assertEquals(2050104, launchPrefs().getInt("version", 0));
		}
	}

	@Test
	public void welcomeShowTheHelpShowsCoachMarks() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			c.get().findViewById(R.id.buttonShowTheHelp).performClick();
			assertEquals(View.GONE, c.get().findViewById(R.id.welcomeDialogView).getVisibility());
			assertEquals(View.VISIBLE, c.get().findViewById(R.id.coachMarksContainer).getVisibility());
			// Asking for help does not start listening.
			assertNull(captureThread(c.get()));
		}
	}

	@Test
	public void olderVersionShowsWhatsNewWhoseCheckboxTurnsIndicatorOn() throws Exception {
		// A stored older version makes the app show what's-new dialogs for each newer feature.
		launchPrefs().edit().putInt("version", 2030200).putInt("app_count", 1).commit();
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			View indicator = c.get().findViewById(R.id.textOctaveStretchIndicator);
			assertEquals(View.GONE, indicator.getVisibility());
			AlertDialog dialog = whatsNew(c.get());
			assertEquals(c.get().getString(R.string.new_feature_2040000),
					((TextView) dialog.findViewById(R.id.new_feature_description)).getText().toString());
			CheckBox check = dialog.findViewById(R.id.check_enable_new_feature_now);
			assertEquals(View.VISIBLE, check.getVisibility());
			check.setChecked(true);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Ticking the checkbox before OK turns the octave-stretch indicator setting on and
			// shows the indicator at once.
			assertTrue(AppContainer.getSettings().getAppearance().getOctaveStretchIndicator().getValue());
			assertEquals(View.VISIBLE, indicator.getVisibility());
			// The stored version advances only to the shown feature's version, so the next dialog
			// covers 2050000.
			assertEquals(2040000, launchPrefs().getInt("version", 0));
			AlertDialog next = whatsNew(c.get());
			assertNotSame(dialog, next);
			assertEquals(c.get().getString(R.string.new_feature_2050000),
					((TextView) next.findViewById(R.id.new_feature_description)).getText().toString());
			// This feature's dialog has no checkbox to enable it.
			assertEquals(View.GONE, next.findViewById(R.id.check_enable_new_feature_now).getVisibility());
		}
	}

	@Test
	public void deniedPermissionShowsDenialDialogOnce() throws Exception {
		// Skipping the welcome panel makes the activity ask for the permission as soon as it
		// starts.
		TestApp.launchedBefore();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).denyPermissions(MIC);
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
			// Request code 0 is the code the activity later receives in
			// onRequestPermissionsResult.
			assertEquals(0, asked.requestCode);
			c.get().onRequestPermissionsResult(0, MIC, new int[] {PackageManager.PERMISSION_DENIED});
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog denial = (AlertDialog) ShadowDialog.getLatestDialog();
			TextView message = denial.findViewById(android.R.id.message);
			assertTrue(message.getText().toString().startsWith(c.get().getString(R.string.the_permission_was_denied)));
			denial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			int shown = ShadowDialog.getShownDialogs().size();
			c.pause().resume();
			shadowOf(Looper.getMainLooper()).idle();
			// Pausing and resuming after a denial must not ask again or show another dialog, so
			// the shown count is unchanged.
			assertEquals(shown, ShadowDialog.getShownDialogs().size());
			assertNull(captureThread(c.get()));
		}
	}

	@Test
	public void rationaleComesBeforeSystemPrompt() throws Exception {
		TestApp.launchedBefore();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).denyPermissions(MIC);
		// When the system says a rationale should be shown, the app explains first and asks only
		// after OK.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(MIC[0], true);
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			// No system request yet: the rationale dialog comes first.
			assertNull(shadowOf(c.get()).getLastRequestedPermission());
			AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
			TextView message = rationale.findViewById(android.R.id.message);
			assertEquals(c.get().getString(R.string.permission_is_required_to_enable_main_indicator),
					message.getText().toString());
			rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, shadowOf(c.get()).getLastRequestedPermission().requestCode);
		}
	}

	@Test
	public void grantAfterPromptStartsListening() throws Exception {
		TestApp.launchedBefore();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).denyPermissions(MIC);
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			assertNull(captureThread(c.get()));
			shadowOf(app).grantPermissions(MIC);
			c.pause();
			// A grant delivered while paused must not start capture; it starts on resume.
			c.get().onRequestPermissionsResult(0, MIC, new int[] {PackageManager.PERMISSION_GRANTED});
			assertNull(captureThread(c.get()));
			c.resume();
			assertNotNull(captureThread(c.get()));
		}
	}

	@Test
	public void failedReadShowsErrorDialog() throws Exception {
		TestApp.launchedBefore();
		// Every read returns zero samples, which the app treats as a failed read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				return 0;
			}
		});
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			TestApp.run(1000);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertNotNull(dialog);
			TextView message = dialog.findViewById(android.R.id.message);
			assertTrue(message.getText().toString().startsWith(c.get().getString(R.string.failed_to_read_signal)));
			// After the error the capture thread is gone.
			assertNull(captureThread(c.get()));
		}
	}

	@Test
	@Config(shadows = ShadowFlakyAudioRecord.class)
	public void failedOpenIsTriedAgainAndFailingEveryTimeShowsItsMessage() throws Exception {
		TestApp.launchedBefore();
		Microphone.install("tone:440");
		// The first open fails and the second succeeds, reading the 440 Hz tone.
		ShadowFlakyAudioRecord.failures = 1;
		ShadowFlakyAudioRecord.created = 0;
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			TestApp.run(1500);
			// Two records were created: the failed one and the retry, which then tunes to A4 (57).
			assertEquals(2, ShadowFlakyAudioRecord.created);
			assertEquals(57, ((BasicTunerView) c.get().findViewById(R.id.basicTunerView)).getTargetNote().index());
		}
		// Now every open fails, so the retries end with the initialization error and no capture.
		ShadowFlakyAudioRecord.failures = Integer.MAX_VALUE;
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			TestApp.run(1000);
			TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
			assertTrue(message.getText().toString().startsWith(c.get().getString(R.string.failed_to_initialize_microphone)));
			assertNull(captureThread(c.get()));
		}
	}

	/** AudioRecord whose first opens fail (STATE_UNINITIALIZED); the others read the stand-in microphone. */
	@Implements(AudioRecord.class)
	public static class ShadowFlakyAudioRecord {
		/**
		 * How many of the next opens fail, counted against created.
		 */
		static int failures;
		/**
		 * Counts every native setup across activities; tests reset it, as it is static.
		 */
		static int created;
		@RealObject
		private AudioRecord record;

		@Implementation
		protected int native_setup(Object self, Object attributes, int[] rate, int mask, int indexMask, int format,
				int bytes, int[] session, Parcel source, long nativeRecord, int historyMs, int halFlags) {
			// Returns −1 while fewer than failures setups have happened, else 0; e.g. with
			// failures 1, call 0 fails and call 1 succeeds.
			return created++ < failures ? -1 : 0;
		}

		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			// A positive minimum buffer size lets the record be built.
			return 2048;
		}

		@Implementation
		protected int native_start(int event, int session) {
			return 0;
		}

		@Implementation
		protected int native_read_in_short_array(short[] buffer, int offset, int size, boolean blocking)
				throws Exception {
			Field f = ShadowAudioRecord.class.getDeclaredField("audioRecordSourceProvider");
			f.setAccessible(true);
			// Reaches Robolectric's private static source provider, asks it for this record's
			// source, and reads from it, so the Microphone installed by the test feeds the app.
			return ((AtomicReference<ShadowAudioRecord.AudioRecordSourceProvider>) f.get(null)).get().get(record)
					.readInShortArray(buffer, offset, size, blocking);
		}
	}

	private static AlertDialog whatsNew(MainActivity activity) {
		// The what's-new dialog is a fragment tagged "new feature"; it must exist and be showing.
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("new feature");
		assertNotNull(fragment);
		Dialog dialog = fragment.getDialog();
		assertTrue(dialog.isShowing());
		return (AlertDialog) dialog;
	}

	private static android.content.SharedPreferences launchPrefs() {
		// The same preferences file LaunchCounter and TestApp.launchedBefore use, named by
		// LaunchCounter's class name.
		return RuntimeEnvironment.getApplication().getSharedPreferences(LaunchCounter.class.getName(), 0);
	}

	private static Object captureThread(TunerMainActivity activity) throws Exception {
		Field f = TunerMainActivity.class.getDeclaredField("captureThread");
		f.setAccessible(true);
		return f.get(activity);
	}
}
