/*
 * Supplies the harmonic scorer that each new PitchDetector2 uses.
 */
package jp.branotix.nobapp.atuner;

public abstract class PitchDetectorFactory {

	public static PitchDetector2.HarmonicScorer createScorer() {
		return new PitchDetector2.HarmonicScorer.DefaultHarmonicScorer();
	}

}
