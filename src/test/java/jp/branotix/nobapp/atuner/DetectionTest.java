/*
 * Checks pitch detection and the music-theory helpers with no device: synthetic tones are fed
 * block by block through a TunerProcessor and the last result is read, a low-pass filter is
 * measured by RMS, and temperaments and note names are checked against known ratios and labels. No
 * state is shared; each test builds its own processor or temperament.
 */
package jp.branotix.nobapp.atuner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

import app.audio.AudioProcessor;
import app.music.theory.NoteNaming;
import app.music.theory.NoteNaming.Accidental;
import app.music.theory.NoteNaming.NoteLanguage;
import app.music.theory.Temperament;
import app.music.theory.Temperament.TemperamentRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
	/**
	 * Each block is 2940 / 44100 = 1/15 s, so the 20 blocks fed by detect cover 4/3 s of signal.
	 */
	private static final int RATE = 44100, BLOCK = 2940;
	/**
	 * Passed unchanged to both the TunerProcessor constructor and configure wherever one is built.
	 */
	private static final double MIN = 31.78, MAX = 2034.0;
	private static final String[] TEMPERAMENTS = {"Equal12", "PureMajor", "PureMinor", "Pythagorean",
			"1/4CommaMeantone", "WerckmeisterIII", "WerckmeisterIV", "WerckmeisterV", "YoungI", "YoungII",
			"KirnbergerI", "KirnbergerII", "KirnbergerIII", "Vallotti", "Kellner"};

	/** Feeds one block of faint noise, then the tone (partial amplitudes per harmonic) for 19 blocks. */
	private static PitchDetector.Result detect(double hz, double... partials) {
		TunerProcessor tp = new TunerProcessor(MIN, MAX, 15f);
		tp.configure(RATE, MIN, MAX, 15f);
		// A fixed seed keeps the noise block, and so the result, the same on every run.
		Random noise = new Random(1);
		PitchDetector.Result r = null;
		for (int b = 0; b < 20; b++) {
			float[] block = new float[BLOCK];
			for (int i = 0; i < BLOCK; i++) {
				// Time comes from the absolute sample index, so each partial's phase runs on
				// across block boundaries instead of restarting in every block.
				double t = (double) (b * BLOCK + i) / RATE, v = 0;
				for (int k = 0; k < partials.length; k++)
					v += partials[k] * Math.sin(2 * Math.PI * hz * (k + 1) * t);
				// Only block 0 is noise, at most 1e-3 in size; blocks 1 to 19 carry the summed
				// partials, partial k at (k+1) times hz.
				block[i] = b == 0 ? (noise.nextFloat() * 2 - 1) * 1e-3f : (float) v;
			}
			r = tp.processInput(block);
		}
		return r;
	}

	@Test
	public void sineAt440ReadsA4InTune() {
		PitchDetector.Result r = detect(440, 0.5);
		assertTrue(r.ready && r.onsetState.active);
		assertEquals(440, r.frame.frequency, 0.05);
		Temperament.Pitch current = Temperament.getDefault().positionFromFrequency(r.frame.frequency);
		Temperament.Pitch target = Temperament.getDefault().positionFromFrequency(r.frame.frequency);
		// current and target come from the same frequency and only target is snapped, so their
		// difference is the raw deviation.
		target.snapToStep();
		assertEquals(57, target.index());
		assertEquals(4, target.octave());
		assertEquals("A", NoteNaming.findDefault(12).getLabel(target.stepIndex()).text);
		// The deviation times 1200 is compared in cents, within a fifth of a cent.
		assertEquals(0, current.deviationFromStep(target.index()) * 1200, 0.2);
	}

	@Test
	public void harmonicRichToneReadsItsFundamental() {
		// 82.41 Hz is 29 steps below 440, since 440 / 2^(29/12) ≈ 82.41, hence index 57 − 29 = 28;
		// the reading must land on the fundamental although upper partials are as strong or
		// stronger.
		Temperament.Pitch p = Temperament.getDefault().positionFromFrequency(detect(82.41, 0.2, 0.3, 0.25, 0.2).frame.frequency);
		assertEquals(28, p.index());
		assertEquals(0, p.deviationFromStep(28) * 1200, 1);
	}

	@Test
	public void lowPassKeepsLowTonesAndCutsHighOnes() {
		// A full-scale sine has RMS sqrt(0.5) ≈ 0.707, so 50 Hz must come through the filter built
		// with 150f almost untouched while 2000 Hz drops to near zero.
		assertEquals(Math.sqrt(0.5), rmsAfterLowPass(50), 0.01);
		assertEquals(0, rmsAfterLowPass(2000), 0.01);
	}

	private static double rmsAfterLowPass(double hz) {
		float[] samples = new float[RATE];
		for (int i = 0; i < RATE; i++) samples[i] = (float) Math.sin(2 * Math.PI * hz * i / RATE);
		// Input and output are the same array, so one second of samples is filtered in place.
		new AudioProcessor.LowPassProcessor(RATE, 150f).process(samples, samples);
		double sum = 0;
		// Only the second half is summed, leaving the filter's first half second out of the RMS.
		for (int i = RATE / 2; i < RATE; i++) sum += samples[i] * samples[i];
		return Math.sqrt(sum / (RATE / 2));
	}

	@Test
	public void silenceGivesNoPitch() {
		TunerProcessor tp = new TunerProcessor(MIN, MAX, 15f);
		tp.configure(RATE, MIN, MAX, 15f);
		// Each of the 20 silent blocks, not only the last, must give no frame, an inactive onset
		// state and zero confidence.
		for (int b = 0; b < 20; b++) {
			PitchDetector.Result r = tp.processInput(new float[BLOCK]);
			assertNull(r.frame);
			assertFalse(r.onsetState.active);
			assertEquals(0, r.confidence, 0);
		}
	}

	@Test
	public void everyTemperamentPutsA4AtTheReference() {
		for (String name : TEMPERAMENTS)
			for (int key = 0; key < 12; key++) {
				// Reference 442 with keys 0 to 11: 15 names × 12 keys = 180 temperaments, each
				// with index 57 at exactly 442.
				Temperament t = TemperamentRegistry.create(name, 442, 0, key);
				assertEquals(name, t.registration().getName());
				assertEquals(name + key, 442, t.frequencyAtIndex(57), 1e-9);
				assertEquals(name + key, 57, t.positionFromFrequency(442).index());
			}
	}

	@Test
	public void keyRotatesTheIntervalsAndStretchWidensOctaves() {
		Temperament c = TemperamentRegistry.create("PureMajor", 440, 0, 0);
		Temperament d = TemperamentRegistry.create("PureMajor", 440, 0, 2);
		// Key 0 puts a 5:4 third between indices 48 and 52; key 2 moves the same third up two
		// steps to 50 and 54.
		assertEquals(1.25, c.frequencyAtIndex(52) / c.frequencyAtIndex(48), 1e-9);
		assertEquals(1.25, d.frequencyAtIndex(54) / d.frequencyAtIndex(50), 1e-9);
		// Every fifth over one octave of key 0 must equal the fifth two steps higher in key 2, so
		// the whole pattern rotates, not just one interval.
		for (int i = 48; i < 60; i++)
			assertEquals(c.frequencyAtIndex(i + 7) / c.frequencyAtIndex(i),
					d.frequencyAtIndex(i + 9) / d.frequencyAtIndex(i + 2), 1e-9);

		Temperament s = TemperamentRegistry.create("Equal12", 440, 10, 0);
		assertEquals(440, s.frequencyAtIndex(57), 1e-9);
		assertEquals(880 * Math.pow(2, 10 / 1200.0), s.frequencyAtIndex(69), 1e-9);
		assertEquals(220 / Math.pow(2, 10 / 1200.0), s.frequencyAtIndex(45), 1e-9);
		assertEquals(69, s.positionFromFrequency(880).index());
		// 880 Hz lies 10 cents below the stretched index 69, but the deviation is scaled to the
		// 1210-cent stretched octave: −10 / (1 + 10/1200) ≈ −9.917.
		assertEquals(-10 / (1 + 10 / 1200.0), s.positionFromFrequency(880).deviationFromStep(69) * 1200, 1e-6);
	}

	@Test
	public void unknownTemperamentFallsBackToEqual() {
		Temperament t = TemperamentRegistry.create("NoSuchTemperament", 415, 0, 0);
		assertSame(Temperament.EqualTemperament.class, t.getClass());
		assertEquals(415, t.frequencyAtIndex(57), 1e-9);
		// Index 60 is three equal steps above 57: 415 · 2^(3/12) ≈ 493.5 Hz.
		assertEquals(415 * Math.pow(2, 3 / 12.0), t.frequencyAtIndex(60), 1e-9);
	}

	@Test
	public void noteNamesFollowLanguageAndAccidental() {
		Temperament t = Temperament.getDefault();
		for (NoteLanguage language : NoteLanguage.values())
			for (Accidental accidental : Accidental.values()) {
				NoteNaming n = t.findInterval(language, accidental);
				assertSame(language, n.language);
				assertSame(accidental, n.accidental);
			}
		assertEquals("C\u266F", label(NoteLanguage.English, Accidental.Sharp, 1));
		assertEquals("D\u266D", label(NoteLanguage.English, Accidental.Flat, 1));
		assertEquals("Ais", label(NoteLanguage.German, Accidental.Sharp, 10));
		assertEquals("B", label(NoteLanguage.German, Accidental.Flat, 10));
		assertEquals("H", label(NoteLanguage.German, Accidental.Flat, 11));
		assertEquals("Bes", label(NoteLanguage.Dutch, Accidental.Flat, 10));
		assertEquals("B", label(NoteLanguage.Dutch, Accidental.Sharp, 11));
		assertEquals("Sol\u266F", label(NoteLanguage.Italian, Accidental.Sharp, 8));
		assertEquals("La\u266D", label(NoteLanguage.Italian, Accidental.Flat, 8));
		assertEquals("Ut", label(NoteLanguage.French, Accidental.Sharp, 0));
		assertEquals("R\u00e9\u266D", label(NoteLanguage.French, Accidental.Flat, 1));
		// Step −1 gets the label of step 11, so negative steps wrap within the twelve.
		assertEquals("B", label(NoteLanguage.English, Accidental.Sharp, -1));
	}

	private static String label(NoteLanguage language, Accidental accidental, int step) {
		return NoteNaming.find(12, language, accidental).getLabel(step).text;
	}
}
