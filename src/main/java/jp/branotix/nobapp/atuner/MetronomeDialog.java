/*
 * Runs a metronome click player through a single shared instance and shows one dialog at a time
 * for changing its volume, its tempo and whether it keeps beating after the dialog closes.
 * showDialog builds the dialog through createDialog, which wires each control so that a user
 * change is written to the metronome settings first and then sent to the player engine. Closing
 * the dialog stops the engine unless the keep-beat setting is on. restoreFromSettings starts
 * playback again from the stored volume and tempo. The static instance and dialog fields are the
 * state that all these paths share.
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

import app.audio.ClickPatternSource;
import app.audio.SoundPlayer;
import jp.branotix.nobapp.atuner.pro.R;

/**
 * Holds one click player; the static methods create it lazily through getInstance and pass it to
 * the control listeners.
 */
class MetronomeDialog {
  /**
   * Assigned only in the constructor, using the sample rate of the configured output stream;
   * stopEngine halts it but never replaces it, so later calls reuse the same player.
   */
  private SoundPlayer.ControllablePlayer engine = null;

  interface DismissListener {
    void onDismiss();
  }

  //--------
  // Static

  private static MetronomeDialog instance = null;

  /**
   * Creates the instance, and with it the audio engine, on first use; releaseInstance leaves this
   * field set, so every later call returns the same object.
   */
  private static MetronomeDialog getInstance() {
    if (instance == null) {
      instance = new MetronomeDialog();
    }
    return instance;
  }

  /**
   * Set by showDialog and cleared by the dismiss listener, so showDialog can open a new dialog
   * once the previous one is gone.
   */
  private static androidx.appcompat.app.AlertDialog dialog = null;

  static boolean isDialogShowing() {
    return dialog != null && dialog.isShowing();
  }

  /**
   * Returns false before any instance exists, so callers can ask without creating the engine.
   */
  static boolean isActive() {
    return instance != null && instance.isPlaying();
  }

  /**
   * A player that reports it is stopping counts as not playing, even while isPlaying is still
   * true.
   */
  private boolean isPlaying() {
    return engine.isPlaying() && !engine.isStopping();
  }

  /**
   * Maps slider steps 0 to 12 linearly onto gains 0.2 to 2.0, so step 6 gives 0.2 + 0.5 * 1.8 =
   * 1.1; steps outside the slider range throw.
   */
  private static float indexToVolume(int volumeIndex) {
    if (volumeIndex < 0 || 12 < volumeIndex) {
      throw new AssertionError();
    }
    return 0.2f + volumeIndex / 12.0f * 1.8f;
  }

  /**
   * Inverse of indexToVolume, rounded to the nearest step and clamped so that a stored gain
   * outside 0.2 to 2.0 still gives a valid position: gain 1.1 gives (0.9 / 1.8) * 12 = 6, while
   * gain 3.0 gives 18.67, rounds to 19 and is clamped to 12.
   */
  private static int gainToProgress(float gain) {
    return Math.min(Math.max(Math.round((gain - 0.2f) / 1.8f * 12f), 0), 12);
  }

  private static void setupVolumeControls(final MetronomeDialog metronome, View view) {

    final AppSettings settings = AppContainer.getSettings();

    final SeekBar volumeControlBar = view.findViewById(R.id.volumeControlBar);
    volumeControlBar.setMax(12);
    volumeControlBar.setProgress(gainToProgress(settings.getMetronome().getVolume().getValue()));
    volumeControlBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code, such as by syncVolumeBar, is ignored, so it cannot write the
        // setting back.
        if (!fromUser) {
          return;
        }

        float newGain = indexToVolume(progress);
        // The setting is written before the engine so the saved and played volumes match;
        // syncVolumeBar then snaps the thumb to the step of the new gain.
        if (newGain != settings.getMetronome().getVolume().getValue()) {
          settings.getMetronome().getVolume().setValue(newGain);
          metronome.setVolume(newGain);
          syncVolumeBar(newGain, volumeControlBar);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });

    syncVolumeBar(settings.getMetronome().getVolume().getValue(), volumeControlBar);
  }

  private static void syncVolumeBar(float gain, SeekBar volumeControlBar) {
    volumeControlBar.setProgress(gainToProgress(gain));
  }

  /**
   * Wraps the tempo NumberPicker with a reversed index, so index 0 shows the fastest tempo and the
   * list runs down to TEMPO_MIN.
   */
  private static class TempoPicker {
    interface TempoListener {
      void onTempoChanged(int tempo);
    }

    private final NumberPicker picker;
    /**
     * index = TEMPO_TOP - tempo in both directions: tempo 300 is index 0, tempo 120 is index 180,
     * and tempo 30 is index 270.
     */
    private int indexToTempo(int index) {
      return TEMPO_TOP - index;
    }

    private int tempoToIndex(int t) {
      return TEMPO_TOP - t;
    }

    private void configureRange() {
      picker.setMinValue(0);
      picker.setMaxValue(tempoToIndex(TEMPO_MIN));
      // One label for each tempo from TEMPO_MIN to TEMPO_TOP, which is 271 entries with the
      // current constants; each is stored at its reversed index, so the text shown matches
      // getTempo().
      String[] values = new String[TEMPO_TOP - TEMPO_MIN + 1];
      for (int t = TEMPO_MIN; t <= TEMPO_MAX; ++t) {
        values[tempoToIndex(t)] = String.valueOf(t);
      }
      picker.setDisplayedValues(values);
    }

    int getTempo() {
      return indexToTempo(picker.getValue());
    }

    /**
     * The picker reports indices; the listener receives them already converted to tempos.
     */
    void setListener(final TempoListener listener) {
      picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldIndex, int newIndex) {
          listener.onTempoChanged(indexToTempo(newIndex));
        }
      });
    }

    void setTempoValue(int tempo) {
      picker.setValue(tempoToIndex(tempo));
    }

    TempoPicker(NumberPicker picker) {
      this.picker = picker;
      configureRange();
    }
  }

  private static void setupTempoControls(final MetronomeDialog metronome, View view) {

    final AppSettings settings = AppContainer.getSettings();

    final List<Button> buttons = new ArrayList<>();

    final TempoPicker picker = new TempoPicker(view.findViewById(R.id.metronomeTempoPicker));

    // The listener compares against the stored tempo so that a value already saved is not written
    // or sent again. The buttons list is filled only after this listener is set, but the callback
    // reads the list when it runs, so it sees both buttons.
    picker.setListener(new TempoPicker.TempoListener() {
      @Override
      public void onTempoChanged(int newTempo) {
        if (newTempo != settings.getMetronome().getTempo().getValue()) {
          settings.getMetronome().getTempo().setValue((float)newTempo);
          metronome.setTempo(newTempo);
          updateTempoButtons(newTempo, picker, buttons);
        }
      }
    });

    buttons.add(view.findViewById(R.id.buttonTempoM10));
    buttons.add(view.findViewById(R.id.buttonTempoP10));

    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Each button's tag holds its signed step, set from its label in the loop below.
        float delta = (int) view.getTag();
        float newTempo = metronome.getTempo() + delta;
        // With snapping, the result is rounded to a multiple of the step: from 123, +10 gives 133
        // and snaps to 130, while -10 gives 113 and snaps to round(-11.3) * -10 = 110.
        if (settings.getMetronome().getSnapTempo().getValue()) {
          newTempo = Math.round(newTempo / delta) * delta;
        }
        // Clamping after snapping keeps the result inside the picker's range; for example, 25
        // becomes 30.
        if (newTempo < TEMPO_MIN) {
          newTempo = TEMPO_MIN;
        }
        if (newTempo > TEMPO_MAX) {
          newTempo = TEMPO_MAX;
        }
        // Only a real change is saved, applied to the engine and shown in the picker and buttons.
        if (newTempo != metronome.getTempo()) {
          settings.getMetronome().getTempo().setValue(newTempo);
          metronome.setTempo(newTempo);
          updateTempoButtons(newTempo, picker, buttons);
        }
      }
    };

    for (Button b : buttons) {
      // A label such as "+10" or "-10" has any leading plus sign removed and becomes the integer
      // tag read by the click listener and by updateTempoButtons.
      b.setTag(Integer.parseInt(b.getText().toString().replaceFirst("^\\+", "")));
      b.setOnClickListener(clickListener);

      final Drawable d = b.getBackground();
      d.setColorFilter(AppContainer.getThemeColors().getTintColor(), PorterDuff.Mode.SRC_IN);
      b.setTextColor(AppContainer.getThemeColors().getTextColor());
    }

    // First sync of the picker and button states from the saved tempo.
    updateTempoButtons(settings.getMetronome().getTempo().getValue(), picker, buttons);
  }

  /**
   * Rounds the tempo to a whole number and moves the picker to it. A button is enabled only when
   * adding its step stays within TEMPO_MIN to TEMPO_MAX, so at 295 the +10 button is disabled
   * because 305 is above 300.
   */
  private static void updateTempoButtons(
    float tempo, TempoPicker picker, List<Button> buttons) {

    final int tempoValue = Math.round(tempo);

    // An unchanged value is skipped, so the picker stays where the user just put it.
    if (tempoValue != picker.getTempo()) {
      picker.setTempoValue(tempoValue);
    }

    for (Button b : buttons) {
      int tempoOffset = (int)b.getTag() + tempoValue;
      b.setEnabled(TEMPO_MIN <= tempoOffset && tempoOffset <= TEMPO_MAX);
    }
  }

  private static void setCheckedSafe(boolean value, CheckBox keepOnCheckBox) {
    keepOnCheckBox.setChecked(value);
  }

  /**
   * The checkbox only records the keep-beat setting; the dismiss listener in createDialog reads it
   * to decide whether to stop the engine.
   */
  private static void setupKeepOnCheckBox(MetronomeDialog metronome, View view) {

    final AppSettings settings = AppContainer.getSettings();

    final CheckBox keepOnCheckBox = view.findViewById(R.id.checkKeepOnAfterClose);
    setCheckedSafe(
      settings.getMetronome().getKeepBeat().getValue(),
      keepOnCheckBox);
    keepOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked != settings.getMetronome().getKeepBeat().getValue()) {
          settings.getMetronome().getKeepBeat().setValue(isChecked);
        }
      }
    });
    setCheckedSafe(
      settings.getMetronome().getKeepBeat().getValue(),
      keepOnCheckBox);
  }

  private static androidx.appcompat.app.AlertDialog createDialog(
    final Context context, final DismissListener dismissListener) {

    // Getting the instance here builds the engine before any control listener can call into it.
    final MetronomeDialog metronome = getInstance();

    View view = LayoutInflater.from(context).inflate(R.layout.view_metronome, null);

    tintIcon(view);
    setupVolumeControls(metronome, view);
    setupTempoControls(metronome, view);
    setupKeepOnCheckBox(metronome, view);

    androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);

    dialogBuilder.setView(view);

    dialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // Writes the settings at once when the close button is pressed; other ways of dismissing
        // do not call saveNow here.
        AppContainer.getSettings().saveNow();
      }
    });

    dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        // Cleared first so that isDialogShowing reports false to releaseInstance and a new dialog
        // can be opened.
        dialog = null;
        if (!AppContainer.getSettings().getMetronome().getKeepBeat().getValue()) {
          MetronomeDialog.releaseInstance();
        }
        if (dismissListener != null) {
          dismissListener.onDismiss();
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

  /**
   * Does nothing while the previous dialog is still showing, so a second call cannot stack
   * dialogs.
   */
  static void showDialog(
    final Context context, final DismissListener dismissListener) {

    if (isDialogShowing()) {
      return;
    }

    dialog = createDialog(context, dismissListener);
    dialog.show();
  }

  private static final int TEMPO_MIN = 30;

  private static final int TEMPO_MAX = 300;

  /**
   * Anchor of the reversed picker index: tempoToIndex(TEMPO_TOP) is 0.
   */
  private static final int TEMPO_TOP = 300;

  /**
   * Stops any running click, then applies the stored volume and tempo to the shared instance and
   * starts playing, whether or not a dialog is open.
   */
  static void restoreFromSettings() {
    releaseInstance();
    MetronomeDialog metronome = getInstance();
    AppSettings.MetronomeSettings settings = AppContainer.getSettings().getMetronome();
    metronome.setVolume(settings.getVolume().getValue());
    metronome.setTempo(settings.getTempo().getValue());
    metronome.startPlayback();
  }

  /** Starts playback. */
  private void startPlayback() {
    engine.play(0);
  }

  float getTempo() {
    return engine.getTempo();
  }

  void setTempo(float tempo) {
    engine.setTempo(tempo);
  }

  void setVolume(float volume) {
    engine.setVolume(volume);
  }

  /**
   * Stops the engine only while it is playing and not already stopping, and closes the dialog if
   * it is open; the instance itself is kept for reuse.
   */
  static void releaseInstance() {
    if (isActive()) {
      instance.stopEngine();
      if (isDialogShowing()) {
        dismissIfShowing();
      }
    }
  }

  private void stopEngine() {
    engine.stop(0.1);
  }

  //-------------
  // Constructor

  private MetronomeDialog() {

    SoundPlayer.StreamType streamType =
      AppContainer.getSettings().getBehavior().getOutputStream().getValue();
    // The click source is built for the same sample rate as the configured output stream that the
    // engine plays on.
    int rate = SoundPlayer.findSampleRate(streamType);

    ClickPatternSource source = new ClickPatternSource(1, rate,
      60, 1000, 40);

    engine = new SoundPlayer.ControllablePlayer(source, streamType);
  }
}
