package jp.branotix.nobapp.atuner;

/** What SensitivityController needs of its host: the running detector, or null before one exists. */
abstract class SensitivityHost {
    abstract PitchDetector getDetector();
}
