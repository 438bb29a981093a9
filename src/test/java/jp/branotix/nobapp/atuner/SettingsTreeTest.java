/*
 * Tests of AppSettings outside any activity, each starting from TestApp.reset. One test saves
 * values and reads them back through a new AppSettings; the others seed raw entries in the
 * application's default SharedPreferences and check how loading migrates, removes or resets them.
 * The last test checks that listeners on a setting, its parent and the whole tree hear each real
 * change once, and that a batch closed with endBatch(false) tells none of them.
 */
package jp.branotix.nobapp.atuner;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.audio.SoundPlayer;
import app.music.theory.NoteNaming;
import app.music.theory.Temperament.TemperamentRegistry;
import app.settings.PrefNode;
import jp.branotix.nobapp.atuner.pro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTreeTest {
	private Application app;
	/**
	 * AppSettings loads from and saves to this store, as the tests show; they write it directly to
	 * seed raw entries and read it to check what was removed or saved.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Unlike the screen tests, setUp does not call launchedBefore here.
		TestApp.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void savedValuesSurviveARestart() {
		// Sets values in every group of the tree and then saves them at once with saveNow.
		AppSettings s = new AppSettings(app);
		s.getScale().getTemperament().applyTemperament(TemperamentRegistry.create("Kellner", 442, 5, 3));
		s.getScale().getNoteLabel().getLanguage().setValue(NoteNaming.NoteLanguage.German);
		s.getScale().getNoteLabel().getAccidental().setValue(NoteNaming.Accidental.Flat);
		s.getScale().getTranspositionOffset().setValue(-2);
		s.getBehavior().getInTuneRange().setValue(4f);
		s.getBehavior().getKeepScreenOn().setValue(false);
		s.getBehavior().getOutputStream().setValue(SoundPlayer.StreamType.Alarm);
		// Theme index 3 is read back below as Monochrome_Contrast_Dark.
		s.getAppearance().getThemeIndex().selectByIndex(3);
		s.getAnalysis().getPitchRange().getMinPitch().setValue(60.0);
		s.saveNow();

		// A second AppSettings on the same store stands for the app after a restart.
		AppSettings t = new AppSettings(app);
		// The temperament is rebuilt from its stored parts and compared by equality with a freshly
		// created one.
		assertEquals(TemperamentRegistry.create("Kellner", 442, 5, 3), t.getScale().getTemperament().buildTemperament());
		// With German names and flats, note label 10 reads "B".
		assertEquals("B", t.getScale().getNoteLabelSet().getLabel(10).text);
		assertEquals(-2, (int) t.getScale().getTranspositionOffset().getValue());
		assertEquals(4f, t.getBehavior().getInTuneRange().getValue(), 0);
		assertFalse(t.getBehavior().getKeepScreenOn().getValue());
		assertEquals(SoundPlayer.StreamType.Alarm, t.getBehavior().getOutputStream().getValue());
		assertEquals(R.style.Monochrome_Contrast_Dark, t.getAppearance().getThemeIndex().getValue().styleResId);
		assertEquals(60.0, t.getAnalysis().getPitchRange().getMinPitch().getValue(), 0);
		// Saving also stores the APP_VERSION integer checked here.
		assertEquals(2050104, prefs.getInt("APP_VERSION", 0));
	}

	@Test
	public void obsoleteKeyMovesIntoItsDependentOnceAndIsRemoved() {
		// A string in an old key, one float key and one old theme key are seeded before the first
		// load.
		prefs.edit().putString("analysis.minPitch", "100.0").putFloat("analysis.smallFrameRate", 30f)
				.putString("appearance.theme", "dark").commit();
		AppSettings s = new AppSettings(app);
		// The old minPitch string "100.0" becomes the pitch range's minimum of 100.0.
		assertEquals(100.0, s.getAnalysis().getPitchRange().getMinPitch().getValue(), 0);
		assertFalse(prefs.contains("analysis.minPitch"));
		assertFalse(prefs.contains("analysis.smallFrameRate"));
		// All three old keys are gone after loading.
		assertFalse(prefs.contains("appearance.theme"));

		AppSettings t = new AppSettings(app);
		// A second load still gives 100 although the old key is gone, so the migrated value itself
		// was saved.
		assertEquals(100.0, t.getAnalysis().getPitchRange().getMinPitch().getValue(), 0);
		t.getAnalysis().getPitchRange().getMinPitch().setValue(50.0);
		t.saveNow();
		// Saving does not write the old key again.
		assertFalse(prefs.contains("analysis.minPitch"));
		assertEquals(50.0, new AppSettings(app).getAnalysis().getPitchRange().getMinPitch().getValue(), 0);
	}

	@Test
	public void valueOfTheWrongTypeResetsOnlyThatSetting() {
		// Each key is seeded with a type that does or does not fit its setting, so each setting
		// can be checked on its own.
		prefs.edit().putString("behavior.inTuneRange", "wide").putFloat("scale.temperament.pitch", 441f)
				.putString("appearance.themeIndex", "1").putString("scale.temperament.stretch", "abc")
				.putBoolean("behavior.keepScreenOn", false).putFloat("rotor.thickness", 2f)
				.putString("scale.temperament.name", "Vallotti").commit();
		AppSettings s = new AppSettings(app);
		// "wide" cannot be a float, so the in-tune range falls back to 2.5.
		assertEquals(2.5f, s.getBehavior().getInTuneRange().getValue(), 0);
		// A float in the pitch key is not accepted, and the pitch falls back to 440.
		assertEquals(440.0, s.getScale().getTemperament().getPitch().getValue(), 0);
		assertEquals(0.0, s.getScale().getTemperament().getStretch().getValue(), 0);
		// The string "1" in themeIndex yields Monochrome_Light.
		assertEquals(R.style.Monochrome_Light, s.getAppearance().getThemeIndex().getValue().styleResId);
		// Entries of the right type are kept: keepScreenOn false, a thickness of 2, and the name
		// "Vallotti".
		assertFalse(s.getBehavior().getKeepScreenOn().getValue());
		assertEquals(2f, s.getRotor().getThickness().getValue(), 0);
		assertEquals("Vallotti", s.getScale().getTemperament().getName().getValue());
	}

	@Test
	public void listenersHearAChangeOnceAndABatchOnce() {
		AppSettings s = new AppSettings(app);
		List<PrefNode> root = new ArrayList<>(), leaf = new ArrayList<>(), tree = new ArrayList<>();
		s.addListener(root::add);
		AppSettings.BehaviorSettings behavior = s.getBehavior();
		behavior.getInTuneRange().addListener(leaf::add);
		// The second setValue uses the same value, so the leaf listener hears only the first.
		behavior.getInTuneRange().setValue(3f);
		behavior.getInTuneRange().setValue(3f);
		assertEquals(List.of(behavior.getInTuneRange()), leaf);
		// The root listener hears the changed leaf once and its parent group once.
		assertEquals(1, Collections.frequency(root, behavior.getInTuneRange()));
		assertEquals(1, Collections.frequency(root, behavior));

		root.clear();
		AppSettings.ScaleSettings.TemperamentSettings temperament = s.getScale().getTemperament();
		temperament.addListener(tree::add);
		// Applying a whole temperament notifies its node once, and the root hears of the node, not
		// of each child.
		temperament.applyTemperament(TemperamentRegistry.create("Vallotti", 441, 2, 4));
		assertEquals(List.of(temperament), tree);
		assertEquals(1, Collections.frequency(root, temperament));
		// The pitch changed inside the temperament but is not reported to the root on its own.
		assertEquals(0, Collections.frequency(root, temperament.getPitch()));
		assertEquals("Vallotti", temperament.getName().getValue());

		root.clear();
		AppSettings.ScaleSettings.NoteSelection selection = s.getScale().getNoteSelection();
		// Changes made inside the batch are held back from listeners.
		selection.beginBatch();
		selection.getAuto().setValue(false);
		selection.getManual().setValue(5);
		selection.endBatch(false);
		// endBatch(false) notifies nobody, yet the value set inside the batch remains.
		assertTrue(root.isEmpty());
		assertEquals(5, (int) selection.getManual().getValue());
	}
}
