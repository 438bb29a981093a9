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

  private PitchDetector engineState = null;

  private double frequency;

  private double lowFrequency, highFrequency;

  private float gain;

  private final List<AudioProcessor> processors = new ArrayList<>();

  private final List<onResultListener> listeners = new ArrayList<>();

  private boolean initialized = false;

  PitchDetector getResult() {
    return engineState;
  }

  static double toPitch(double frequency) {
    return PitchDetector2.referenceRate(frequency);
  }

  /** Rebuilds the detector when any parameter changes. */
  void configure(double frequency, double lowFrequency, double highFrequency, float gain) {
    // Exact comparison. The fields start at 0, so calling the constructor with all-zero arguments
    // builds nothing.
    if (frequency != this.frequency ||
      lowFrequency != this.lowFrequency ||
      highFrequency != this.highFrequency ||
      gain != this.gain) {

      this.frequency = frequency;
      this.lowFrequency = lowFrequency;
      this.highFrequency = highFrequency;
      this.gain = gain;

      updateState();
    }
  }

  private void updateState() {
    // Until a nonzero frequency is configured, no detector exists and engineState stays null.
    if (frequency == UNINITIALIZED_FREQUENCY) {
      return;
    }
    if (initialized) {
      AudioProcessor.LowPassProcessor frequencyFilter =
        new AudioProcessor.LowPassProcessor((int) Math.round(frequency), 150f);
      processors.add(frequencyFilter);
    }
    engineState = PitchDetector2.create(this.frequency, this.lowFrequency, this.highFrequency, this.gain);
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
    // Written as a negated comparison so that NaN and negative frequencies are rejected too.
    if (!(frequency > 0)) {
      throw new RuntimeException("Calling Tuner.input before initializing");
    }
    if (engineState == null) {
      throw new AssertionError("Tuner.input() cannot be called before initialization");
    }

    for (AudioProcessor p : processors) {
      // Processors filter in place, so the caller's array is modified before analysis.
      p.process(floatsIn, floatsIn);
    }

    PitchDetector.Result result = engineState.analyze(floatsIn);

    // frame refers to the same object as peaks rather than a separate one.
    result.frame = result.peaks;

    // Onset listeners fire on every rising frame, even one that is not ready; update listeners
    // need both active and ready.
    if (result.spectrum == OnsetState.RISING) {
      fireRising();
    }
    if (result.spectrum
      .active && result.ready) {
      notifyListeners(result);
    }
    return result;
  }

  interface onResultListener {
    void onUpdate(TunerProcessor tuner, PitchDetector.Result result);

    void onSpectralOnset(TunerProcessor tuner);
  }

  static final double UNINITIALIZED_FREQUENCY = 0.0;

  TunerProcessor(double lowFrequency, double highFrequency, float gain) {
    this(UNINITIALIZED_FREQUENCY, lowFrequency, highFrequency, gain);
  }

  TunerProcessor(double frequency, double lowFrequency, double highFrequency, float gain) {

    configure(frequency, lowFrequency, highFrequency, gain);
  }
}
