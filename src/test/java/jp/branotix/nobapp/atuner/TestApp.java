package jp.branotix.nobapp.atuner;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import app.rating.LaunchCounter;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a fresh app state per test, a device with a microphone, real-time running of the app's threads. */
final class TestApp {
	private TestApp() {
	}

	/** Drops the process-wide settings and sound engines, so the next start reads this test's preferences. */
	static void reset() throws Exception {
		Field settings = AppContainer.class.getDeclaredField("settings");
		settings.setAccessible(true);
		settings.set(null, null);
		MetronomeDialog.releaseInstance();
		TuningForkDialog.releaseInstance();
	}

	/** The device has a microphone and the app may record. */
	static Application grantMicrophone() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		return app;
	}

	/** Marks this version as launched before: no welcome panel, no what's-new dialog. */
	static void launchedBefore() {
		RuntimeEnvironment.getApplication().getSharedPreferences(LaunchCounter.class.getName(), 0)
				.edit().putInt("version", 2050104).putInt("app_count", 1).commit();
	}

	/** Lets the app's threads run in real time while the main looper follows the clock. */
	static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
