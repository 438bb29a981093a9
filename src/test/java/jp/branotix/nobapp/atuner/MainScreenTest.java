package jp.branotix.nobapp.atuner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.music.theory.Temperament;
import jp.branotix.nobapp.atuner.pro.R;
import standin.Microphone;

import static org.junit.Assert.assertEquals;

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
		Microphone.clear();
	}

	@Test
	public void toneAtMicrophoneShowsNoteOnDial() throws Exception {
		Microphone.install("tone:440");
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
			TestApp.run(1500);
			BasicTunerView dial = c.get().findViewById(R.id.basicTunerView);
			Temperament.Pitch target = dial.getTargetNote();
			assertEquals(57, target.index());
			assertEquals(4, target.stepOfIndex());
			assertEquals(0, dial.getCurrentNote().deviationFromStep(target.index()) * 1200, 0.5);
		}
	}
}
