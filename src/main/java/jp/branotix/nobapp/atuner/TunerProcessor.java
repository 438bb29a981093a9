/*
 * Passes audio frames through a list of in-place processors into a pitch detector and reports the
 * results to listeners. configure stores the sample rate, frequency range and frame rate, and
 * rebuilds the detector through PitchDetector2 when any of them differs from the stored value; a
 * zero sample rate leaves the detector unbuilt. processInput must therefore follow a configure
 * call with a positive sample rate. For each frame it raises an onset callback on a rising onset
 * and an update callback for results that are active and ready.
 */
package jp.branotix.nobapp.atuner;

import java.util.ArrayList;
import java.util.List;

import app.audio.AudioProcessor;
import audio.spectrum.OnsetState;

/**
 * This class is responsible for correct use of PitchDetector and keeping it
 * consistent by forwarding configuration changes.
 */
class TunerProcessor extends SensitivityHost {

  private PitchDetector detector = null;

  private double sampleRate;

  private double lowFrequency, highFrequency;

  private float frameRate;

  private final List<AudioProcessor> processors = new ArrayList<>();

  private final List<onResultListener> listeners = new ArrayList<>();

  private boolean initialized = false;

  PitchDetector getDetector() {
    return detector;
  }

  static double sampleRateFor(double frequency) {
    return PitchDetector2.referenceRate(frequency);
  }

  /** Rebuilds the detector when any parameter changes. */
  void configure(double sampleRate, double lowFrequency, double highFrequency, float frameRate) {
    // The four values are compared exactly, so repeating the same configuration keeps the current
    // detector.
    if (sampleRate != this.sampleRate ||
      lowFrequency != this.lowFrequency ||
      highFrequency != this.highFrequency ||
      frameRate != this.frameRate) {

      this.sampleRate = sampleRate;
      this.lowFrequency = lowFrequency;
      this.highFrequency = highFrequency;
      this.frameRate = frameRate;

      updateState();
    }
  }

  private void updateState() {
    // Until a nonzero sample rate is configured, no detector exists and detector stays null.
    if (sampleRate == UNINITIALIZED_SAMPLE_RATE) {
      return;
    }
    if (initialized) {
      AudioProcessor.LowPassProcessor frequencyFilter =
        new AudioProcessor.LowPassProcessor((int) Math.round(sampleRate), 150f);
      processors.add(frequencyFilter);
    }
    // A new detector object replaces the old one, so whatever state the old one built from earlier
    // frames is dropped.
    detector = PitchDetector2.create(this.sampleRate, this.lowFrequency, this.highFrequency, this.frameRate);
  }

  private synchronized void fireRising() {
    for (onResultListener l : listeners) {
      l.onSpectralOnset(this);
    }
  }

  private void notifyListeners(PitchDetector.Result result) {
    for (onResultListener l : listeners) {
      l.onUpdate(this, result);
    }
  }

  /**
   * Input frame.
   */
  public PitchDetector.Result processInput(float[] floatsIn) {
    // Written as a negated comparison so that NaN and negative sample rates are rejected too.
    if (!(sampleRate > 0)) {
      throw new RuntimeException("Calling Tuner.input before initializing");
    }
    if (detector == null) {
      throw new AssertionError("Tuner.input() cannot be called before initialization");
    }

    for (AudioProcessor p : processors) {
      // Each processor writes back into the same array, so the caller's buffer holds the processed
      // samples afterwards.
      p.process(floatsIn, floatsIn);
    }

    PitchDetector.Result result = detector.analyze(floatsIn);

    result.frame = result.peaks;

    // The rising-onset callback fires even when the result is not ready, while onUpdate needs both
    // an active onset state and a ready result.
    if (result.onsetState == OnsetState.RISING) {
      fireRising();
    }
    if (result.onsetState
      .active && result.ready) {
      notifyListeners(result);
    }
    return result;
  }

  interface onResultListener {
    void onUpdate(TunerProcessor tuner, PitchDetector.Result result);

    void onSpectralOnset(TunerProcessor tuner);
  }

  static final double UNINITIALIZED_SAMPLE_RATE = 0.0;

  TunerProcessor(double lowFrequency, double highFrequency, float frameRate) {
    // Leaves the detector unbuilt until configure supplies a real sample rate.
    this(UNINITIALIZED_SAMPLE_RATE, lowFrequency, highFrequency, frameRate);
  }

  TunerProcessor(double sampleRate, double lowFrequency, double highFrequency, float frameRate) {

    configure(sampleRate, lowFrequency, highFrequency, frameRate);
  }
}
