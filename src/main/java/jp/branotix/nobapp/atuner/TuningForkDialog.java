/*
 * Plays a sustained tone made of ten harmonics, at a pitch chosen from the current temperament,
 * and shows one dialog at a time for its volume, its pitch and whether the tone keeps sounding
 * after the dialog closes. The controls write each change to the tuning fork settings and then,
 * only if a player exists, change its volume or rebuild it at the new pitch. startEngine creates
 * the player and is reached from restoreFromSettings. The player is stopped and discarded when the
 * dialog closes with keep-on turned off, and the caller's listener is told which way it went. The
 * static instance and dialog fields hold the shared state.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import app.audio.AdditiveWaveSource;
import app.audio.SoundPlayer;
import app.music.theory.NoteNaming;
import app.music.theory.Temperament;
import jp.branotix.nobapp.atuner.pro.R;

class TuningForkDialog {

  /**
   * Null whenever no tone is playing: startEngine assigns a new player, and stopEngine stops it
   * and sets the field back to null.
   */
  private SoundPlayer engine = null;

  interface ForkDismissListener {
    void onDismiss(boolean keepOn);
  }

  //--------
  // Static

  private static TuningForkDialog instance = null;

  private static TuningForkDialog getInstance() {
    if (instance == null) {
      instance = new TuningForkDialog();
    }
    return instance;
  }

  private static androidx.appcompat.app.AlertDialog dialog = null;

  static boolean isDialogShowing() {
    return dialog != null && dialog.isShowing();
  }

  /**
   * True only while the instance holds a player object, which stopEngine clears.
   */
  static boolean isActive() {
    return instance != null && instance.isEngineActive();
  }

  /**
   * Maps slider steps 0 to 12 linearly onto MIN_GAIN to MAX_GAIN, so step 6 gives 0.1 + 0.5 * 0.9
   * = 0.55; steps outside the range throw.
   */
  private static float indexToVolume(int volumeIndex) {
    if (volumeIndex < 0 || 12 < volumeIndex) {
      throw new AssertionError();
    }
    return MIN_GAIN + volumeIndex / 12.0f * (MAX_GAIN - MIN_GAIN);
  }

  /**
   * Rounded and clamped inverse of indexToVolume: gain 0.55 gives step 6, and any gain above 1.0
   * lands on 12.
   */
  private static int gainToProgress(float gain) {
    return Math.min(Math.max(Math.round((gain - MIN_GAIN) / (MAX_GAIN - MIN_GAIN) * 12f), 0), 12);
  }

  private static void setupVolumeControls(final View view) {
    final AppSettings settings = AppContainer.getSettings();

    final SeekBar volumeControlBar = view.findViewById(R.id.volumeControlBar);
    volumeControlBar.setMax(12);
    volumeControlBar.setProgress(gainToProgress(settings.getTuningFork().getVolume().getValue()));
    volumeControlBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
          return;
        }

        float newGain = indexToVolume(progress);
        if (newGain != settings.getTuningFork().getVolume().getValue()) {
          settings.getTuningFork().getVolume().setValue(newGain);
          // applyVolume does nothing when no tone is playing; the saved value is then used when
          // the next tone starts.
          getInstance().applyVolume();
          syncVolumeBar(newGain, volumeControlBar);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });

    syncVolumeBar(settings.getTuningFork().getVolume().getValue(), volumeControlBar);
  }

  private static void syncVolumeBar(float gain, SeekBar volumeControlBar) {
    volumeControlBar.setProgress(gainToProgress(gain));
  }

  /**
   * NumberPicker wrapper whose index runs backwards from the highest pitch, so index 0 shows
   * maxIndex and the last index shows minIndex.
   */
  private static class PitchPicker {
    interface PitchListener {
      void onPitchChanged(int pitch);
    }

    private final NumberPicker picker;

    /**
     * Both bounds are temperament indices, taken in the constructor from indexOfCents for two
     * fixed arguments.
     */
    private final int maxIndex;

    private final int minIndex;

    /**
     * pitch = maxIndex - index in both directions; if minIndex were 48 and maxIndex 59, index 0
     * would be pitch 59 and index 11 pitch 48.
     */
    private int indexToPitchValue(int index) {
      return maxIndex - index;
    }

    private int pitchToIndex(int t) {
      return maxIndex - t;
    }

    private void configureRange() {
      int minValue = 0;
      // maxValue is the number of labels, one more than the highest index set on the picker, so
      // every index from 0 to maxIndex - minIndex gets a label.
      int maxValue = maxIndex - minIndex + 1;

      picker.setMinValue(minValue);
      picker.setMaxValue(maxIndex - minIndex);

      int displayNum = maxValue;
      // Wrapping is off, so scrolling stops at the lowest and highest pitch instead of jumping
      // across the range.
      picker.setWrapSelectorWheel(false);
      String[] displayedValues = new String[displayNum];
      NoteNaming naming = AppContainer.getSettings().getScale().getNoteLabelSet();
      for (int i = 0; i < displayNum; ++i) {
        // Each label comes from the note naming chosen in the scale settings, for the pitch its
        // index stands for.
        displayedValues[i] = naming.getLabel(indexToPitchValue(i)).text;
      }
      picker.setDisplayedValues(displayedValues);
    }

    int getMaxPitch() { return maxIndex; }
    int getMinPitch() { return minIndex; }

    int getPitch() {
      return indexToPitchValue(picker.getValue());
    }

    void setListener(final PitchListener listener) {
      picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldIndex, int newIndex) {
          listener.onPitchChanged(indexToPitchValue(newIndex));
        }
      });
    }

    void setPitch(int value) {
      picker.setValue(pitchToIndex(value));
    }

    PitchPicker(NumberPicker picker) {
      this.picker = picker;
      Temperament generator =
        AppContainer.getSettings().getScale().getTemperament().buildTemperament();
      this.minIndex = generator.indexOfCents(4.0);
      this.maxIndex = generator.indexOfCents(4.916666666666667);
      configureRange();
    }
  }

  /**
   * Moves the picker to the pitch if it is somewhere else. Each button is enabled only when its
   * tag offset keeps the pitch within the picker's bounds.
   */
  private static void updatePitchButtons(
    int pitch, PitchPicker picker, List<Button> buttons) {

    if (pitch != picker.getPitch()) {
      picker.setPitch(pitch);
    }

    int low = picker.getMinPitch();
    int high = picker.getMaxPitch();

    for (Button b : buttons) {
      int pitchOffset = (int)b.getTag() + pitch;
      b.setEnabled(low <= pitchOffset && pitchOffset <= high);
    }
  }

  private static void setKeepOnChecked(boolean value, CheckBox keepOnCheckBox) {
    keepOnCheckBox.setChecked(value);
  }

  /**
   * Stores the keep-on choice that the dismiss listener reads when the dialog closes.
   */
  private static void setupKeepOnCheckBox(View view) {
    final AppSettings settings = AppContainer.getSettings();

    final CheckBox keepOnCheckBox = view.findViewById(R.id.checkKeepOnAfterClose);
    setKeepOnChecked(
      settings.getTuningFork().getKeepOnAfterClose().getValue(),
      keepOnCheckBox);
    keepOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked != settings.getTuningFork().getKeepOnAfterClose().getValue()) {
          settings.getTuningFork().getKeepOnAfterClose().setValue(isChecked);
        }
      }
    });
    setKeepOnChecked(
      settings.getTuningFork().getKeepOnAfterClose().getValue(),
      keepOnCheckBox);
  }

  private static void setupPitchControls(final View view) {

    final AppSettings settings = AppContainer.getSettings();

    final List<Button> buttons = new ArrayList<>();

    final PitchPicker picker = new PitchPicker(view.findViewById(R.id.tuningForkPitchPicker));

    Temperament tunerTemperament =
      AppContainer.getSettings().getScale().getTemperament().buildTemperament();
    // Saved pitches are relative to the temperament index equal to its division count: if
    // getDivisions() returned 12, picker pitch 21 would be stored as 9, and initialPitch adds the
    // 12 back.
    final int base = tunerTemperament.registration().getDivisions();

    picker.setListener(new PitchPicker.PitchListener() {
      @Override
      public void onPitchChanged(int newPitch) {
        int newPitchStep = newPitch - base;
        // Only a changed step is saved. restartEngine then rebuilds a playing tone at the new
        // pitch and does nothing when no tone is playing.
        if (newPitchStep != settings.getTuningFork().getRelativePitchIndex().getValue()) {
          settings.getTuningFork().getRelativePitchIndex().setValue(newPitchStep);
          getInstance().restartEngine();
          updatePitchButtons(newPitch, picker, buttons);
        }
      }
    });

    int initialPitch = tunerTemperament.registration().getDivisions() + settings.getTuningFork().getRelativePitchIndex().getValue();

    updatePitchButtons(initialPitch, picker, buttons);
  }

  private static androidx.appcompat.app.AlertDialog createDialog(
    final Context context, final ForkDismissListener dismissListener) {

    // The dialog never starts a tone itself; it only edits the settings and adjusts a tone that is
    // already playing.
    View view = LayoutInflater.from(context).inflate(R.layout.view_tuning_fork, null);

    tintIcon(view);
    setupVolumeControls(view);
    setupPitchControls(view);
    setupKeepOnCheckBox(view);

    androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
    dialogBuilder.setView(view);
    dialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // Saves the settings at once only when the close button is used.
        AppContainer.getSettings().saveNow();
      }
    });
    dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        // Cleared before releaseInstance runs, so its dismiss check sees no open dialog and a new
        // dialog can be shown.
        dialog = null;
        // Read once and passed to the listener, so the caller knows whether the tone was stopped
        // here or left alone.
        boolean keepOn = AppContainer.getSettings().getTuningFork().getKeepOnAfterClose().getValue();
        if (!keepOn) {
          TuningForkDialog.releaseInstance();
        }
        if (dismissListener != null) {
          dismissListener.onDismiss(keepOn);
        }
      }
    });

    return dialogBuilder.create();
  }

  private static void tintIcon(View view) {
    ImageView iconView = view.findViewById(R.id.iconView);
    if (iconView != null) {
      Drawable iconDrawable = iconView.getDrawable();
      iconDrawable.setColorFilter(AppContainer.getThemeColors().getTintColor(), PorterDuff.Mode.SRC_IN);
    }
  }

  private static void dismissIfShowing() {
    if (isDialogShowing()) {
      dialog.dismiss();
    }
  }

  static void showDialog(final Context context, final ForkDismissListener dismissListener) {
    if (isDialogShowing()) {
      return;
    }

    dialog = createDialog(context, dismissListener);
    dialog.show();
  }

  /**
   * Releases any running tone, then starts a new one from the stored pitch and volume. After the
   * release, applyVolume and restartEngine find no player and do nothing, so startEngine alone
   * builds the player and passes the saved volume to its source.
   */
  static void restoreFromSettings() {
    releaseInstance();
    TuningForkDialog fork = getInstance();
    fork.applyVolume();
    fork.restartEngine();
    fork.startEngine();
  }

  /**
   * A rebuild is needed for a pitch change because startEngine computes the tone's period from the
   * saved pitch when it creates the source.
   */
  private void restartEngine() {
    if (isEngineActive()) {
      stopEngine();
      startEngine();
    }
  }

  private void applyVolume() {
    if (isEngineActive()) {
      float volume = AppContainer.getSettings().getTuningFork().getVolume().getValue();
      engine.setVolume(volume);
    }
  }

  private boolean isEngineActive() {
    return engine != null;
  }

  /**
   * Stopping first halts the previous player before the field is replaced.
   */
  private void startEngine() {
    stopEngine();

    final SoundPlayer.StreamType streamType =
      AppContainer.getSettings().getBehavior().getOutputStream().getValue();

    final AppSettings.TuningForkSettings fork = AppContainer.getSettings().getTuningFork();

    final Temperament tunerTemperament =
      AppContainer.getSettings().getScale().getTemperament().buildTemperament();
    final int toneIndex = fork.getRelativePitchIndex().getValue();
    // Frequency at the temperament index equal to the division count plus the saved step, the same
    // offset setupPitchControls uses for the picker.
    final float baseFreq =
      (float) tunerTemperament.frequencyAtIndex(
        tunerTemperament.registration().getDivisions() + toneIndex);
    final float volume = fork.getVolume().getValue();

    float rate = SoundPlayer.findSampleRate(streamType);
    final int[] harmonics = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

    // Length of one cycle of the fundamental, in samples: at a rate of 48000 and 440 Hz it is
    // about 109.09.
    final float period = rate / baseFreq;

    AdditiveWaveSource source = new InversePowerScale(
      period, volume, harmonics);

    engine = new SoundPlayer(source, streamType);
    engine.play(0.2);
  }

  /**
   * Gives partial n the amplitude 1/n, so the second harmonic sounds at 0.5 and the tenth at 0.1
   * relative to the fundamental.
   */
  private static class InversePowerScale extends AdditiveWaveSource {

    InversePowerScale(float period, float volume, final int[] harmonics) {
      super(period, volume, harmonics);
    }

    @Override
    protected float amplitudeOf(int partial) {
      double gain = Math.pow(partial, -1.0);
      return (float) gain;
    }
  }

  /**
   * Stops and discards the player only when one exists, then closes the dialog if it is open. The
   * dismiss listener may call back into this method, but by then the engine is null and the call
   * does nothing.
   */
  static void releaseInstance() {
    if (isActive())  {
      instance.stopEngine();
      if (isDialogShowing()) {
        dismissIfShowing();
      }
    }
  }

  private void stopEngine() {
    if (isEngineActive()) {
      engine.stop(0.1);
      engine = null;
    }
  }

  private static final float MIN_GAIN = 0.1f;

  private static final float MAX_GAIN = 1.0f;

  private TuningForkDialog() {}

}
