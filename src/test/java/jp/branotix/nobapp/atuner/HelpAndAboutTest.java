/*
 * Drives the help coach marks, the pitch indicator tutorial and the About screen through
 * Robolectric, asserting on visibility, started intents and dialogs. Whether the tuner is
 * listening is read from the private captureThread field, which is null while capture is stopped.
 * Waits go through TestApp.run, which the fade and step-change checks rely on.
 */
package jp.branotix.nobapp.atuner;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import jp.branotix.nobapp.atuner.pro.R;
import standin.Microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpAndAboutTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from a reset app with the microphone granted, so no test sees another's
		// settings.
		TestApp.reset();
		TestApp.grantMicrophone();
		TestApp.launchedBefore();
	}

	@After
	public void tearDown() {
		// Undoes any Microphone setup so it cannot carry into the next test class.
		Microphone.clear();
	}

	@Test
	public void helpShowsCoachMarksAndPitchMarkStartsTutorial() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			NavigationView nav = c.get().findViewById(R.id.nav_drawer_menu);
			// Opening help from the drawer menu shows the marks, and capture must be off while
			// they are on screen.
			nav.getMenu().performIdentifierAction(R.id.menuItemHelp, 0);
			assertEquals(View.VISIBLE, c.get().findViewById(R.id.coachMarksContainer).getVisibility());
			assertNull(captureThread(c.get()));
			// Tapping the pitch indicator's mark must start the tutorial activity.
			c.get().findViewById(R.id.coachMarkForPitchIndicator).performClick();
			Intent started = shadowOf(c.get()).getNextStartedActivity();
			assertEquals(PitchIndicatorTutorialActivity.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void coachMarksCloseButtonFadesInAndClosingResumesListening() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			NavigationView nav = c.get().findViewById(R.id.nav_drawer_menu);
			nav.getMenu().performIdentifierAction(R.id.menuItemHelp, 0);
			View close = c.get().findViewById(R.id.coachMarksCloseButtonContainer);
			// The close button is hidden at first and only shows after 1500 ms have run, so it
			// appears with a delay rather than at once.
			assertEquals(View.GONE, close.getVisibility());
			TestApp.run(1500);
			assertEquals(View.VISIBLE, close.getVisibility());
			close.performClick();
			// 600 ms lets the fade-out finish before the container is checked as GONE and capture
			// as running again.
			TestApp.run(600);
			assertEquals(View.GONE, c.get().findViewById(R.id.coachMarksContainer).getVisibility());
			assertNotNull(captureThread(c.get()));
		}
	}

	@Test
	public void coachMarksSurviveRecreationAndBackDismissesThem() throws Exception {
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			NavigationView nav = c.get().findViewById(R.id.nav_drawer_menu);
			nav.getMenu().performIdentifierAction(R.id.menuItemHelp, 0);
			// After recreation the marks and close button are visible at once, with no wait, and
			// capture is still off.
			c.recreate();
			View container = c.get().findViewById(R.id.coachMarksContainer);
			assertEquals(View.VISIBLE, container.getVisibility());
			assertEquals(View.VISIBLE, c.get().findViewById(R.id.coachMarksCloseButtonContainer).getVisibility());
			assertNull(captureThread(c.get()));
			// onKeyDown must return true, so Back is consumed by the marks; 600 ms later they are
			// gone and capture resumes.
			assertTrue(c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			TestApp.run(600);
			assertEquals(View.GONE, container.getVisibility());
			assertNotNull(captureThread(c.get()));
		}
	}

	@Test
	public void tutorialNextWalksToLastStepAndShowsClose() throws Exception {
		try (ActivityController<PitchIndicatorTutorialActivity> c =
				Robolectric.buildActivity(PitchIndicatorTutorialActivity.class).setup()) {
			View back = c.get().findViewById(R.id.tutorialBackButton);
			View next = c.get().findViewById(R.id.tutorialNextButton);
			View close = c.get().findViewById(R.id.tutorialCloseButton);
			// On the first step Back is disabled and Close is hidden.
			assertFalse(back.isEnabled());
			assertEquals(View.GONE, close.getVisibility());
			// Next stays enabled for each of ten clicks; 20 ms after each lets the step change
			// settle before the next click.
			for (int i = 0; i < 10; i++) {
				assertTrue(next.isEnabled());
				next.performClick();
				TestApp.run(20);
			}
			// After the tenth click and 400 ms the last step is reached: Next disabled, Back
			// enabled, Close shown, and the text ends with the close hint.
			TestApp.run(400);
			assertFalse(next.isEnabled());
			assertTrue(back.isEnabled());
			assertEquals(View.VISIBLE, close.getVisibility());
			TextView text = c.get().findViewById(R.id.textContent);
			assertTrue(text.getText().toString().endsWith(c.get().getString(R.string.tutorial_tap_close_to_finish)));
		}
	}

	@Test
	public void aboutContactRowStartsMailWithSubject() {
		try (ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup()) {
			String appName = c.get().getString(R.string.app_name);
			Toolbar toolbar = c.get().findViewById(R.id.toolbar);
			assertTrue(toolbar.getTitle().toString().contains(appName));
			ListView list = c.get().findViewById(R.id.aboutList);
			// Six rows; the contact row is the last, at position 5.
			assertEquals(6, list.getAdapter().getCount());
			clickRow(list, 5);
			Intent mail = shadowOf(c.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("mailto", mail.getData().getScheme());
			// The subject is the mail-subject format filled with the app name.
			assertEquals(c.get().getString(R.string.about_contact_mail_subject, appName),
					mail.getStringExtra(Intent.EXTRA_SUBJECT));
		}
	}

	@Test
	public void aboutRowsActOnWebAddressAndPlainText() {
		try (ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup()) {
			ListView list = c.get().findViewById(R.id.aboutList);
			clickRow(list, 3);
			Intent web = shadowOf(c.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			// startsWith lets both http and https addresses pass.
			assertTrue(web.getData().getScheme().startsWith("http"));
			clickRow(list, 4);
			assertNull(shadowOf(c.get()).getNextStartedActivity());
			assertEquals(c.get().getString(R.string.about_copyright_content),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			clickRow(list, 1);
			WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
			// Row 1's dialog holds a WebView whose last loaded URL equals the changelog string
			// itself.
			assertEquals(c.get().getString(R.string.about_changelog_content), shadowOf(page).getLastLoadedUrl());
		}
	}

	@Test
	public void aboutContactWithoutMailAppShowsAlert() {
		// checkActivities(true) makes Robolectric throw on startActivity when no activity resolves
		// the intent, so the contact row meets no mail app and must fall back to the alert.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		try (ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup()) {
			clickRow(c.get().findViewById(R.id.aboutList), 5);
			assertEquals(c.get().getString(R.string.dialog_message_mail_app_not_found),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	private static void clickRow(ListView list, int position) {
		// Clicks by position and id with no row view; idling the main looper then runs whatever
		// the click posted, such as showing a dialog.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Object captureThread(TunerMainActivity activity) throws Exception {
		// The field is looked up on TunerMainActivity, where it is declared, so the same lookup
		// serves MainActivity.
		Field f = TunerMainActivity.class.getDeclaredField("captureThread");
		f.setAccessible(true);
		return f.get(activity);
	}
}
