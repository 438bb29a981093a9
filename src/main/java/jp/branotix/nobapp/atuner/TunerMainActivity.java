/*
 * Runs the main tuner screen: it reads settings through AppContainer, reacts to their changes and
 * keeps the indicators, quick-setting values and buttons in step with them. Capture only starts
 * through requestAudioPermission, whose grant calls startListening. That method configures the
 * audio reader and analyzer via startCapture and runs a CaptureThread, which reads frames,
 * analyzes them and posts each result to the calling thread, where dispatchPitch hands it to the
 * visible TemperamentViews. The metronome, tuning fork, drawer, coach marks and note selector stop
 * capture while they are open and request permission again when they close, and clickLocked keeps
 * capture and further dialogs from starting meanwhile. Capture also stops in onPause, onStop and
 * onDestroy.
 */
package jp.branotix.nobapp.atuner;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.audio.AudioSource;
import app.audio.MicrophoneSource;
import app.music.theory.NoteNaming;
import app.music.theory.Temperament;
import app.rating.LaunchCounter;
import app.settings.ChangeListener;
import app.settings.MathUtils;
import app.settings.PermissionManager;
import app.settings.PrefNode;

import jp.branotix.nobapp.atuner.pro.R;
import jp.branotix.nobapp.widget.CoachMark;
import jp.branotix.nobapp.widget.CoachMarkView;

/**
 * Besides being an activity it handles drawer menu selections, a one-shot global-layout pass for
 * sizing the note selection button, and the NewFeatureDialog host calls. Being abstract, it is
 * only created through a subclass.
 */
public abstract class TunerMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ViewTreeObserver.OnGlobalLayoutListener, NewFeatureDialog.Host {

    /**
     * Saved only in hideWelcome and handed to NewFeatureDialog through getLaunchCounter().
     */
    private LaunchCounter whatsNewTracker;

    /**
     * Starts true, is cleared in onResume and is set again in onPause. While it is true, a granted
     * permission result still proceeds but does not start listening.
     */
    private boolean paused = true;

    /**
     * Callback for showNoteSelector. onNoteSelected receives the clock index, which is negative
     * for the auto entry, and onDismissed runs whenever the dialog closes, including after a pick.
     */
    private interface NoteSelectionCallback {
        void onNoteSelected(int clockIndex);
        void onDismissed();
    }

    /**
     * Coach mark pulse and fade animators. The list is package-private so FadeInRunnable can add
     * to it, and stopAnimators cancels and empties it.
     */
    final List<ObjectAnimator> animators = new ArrayList<>();

    /**
     * Created on first use by configureAudioReader and reconfigured on later calls. The capture
     * thread sets it to null when start or read fails, so the next configureAudioReader builds a
     * new source.
     */
    private AudioSource audioReader;

    /**
     * onRequestPermissionsResult forwards every result to this manager, which calls back into the
     * request built in requestAudioPermission.
     */
    final PermissionManager permissionHelper = new PermissionManager(this);
    PermissionManager.PermissionRequest permissionRequest;

    /**
     * Set in startListening just before the thread starts, and cleared by the thread itself as the
     * last step of its run. isCapturing treats non-null as capturing, so once stopAndJoin returns
     * capture counts as stopped.
     */
    private CaptureThread captureThread = null;

    /**
     * Built in onCreate from the pitch range and frame rate. It is reconfigured in every
     * startCapture and then fed one frame per read by the capture thread.
     */
    private TunerProcessor pitchAnalyzer;



    /**
     * Style resource applied in onCreate. The settings listener compares a newly chosen theme with
     * it and relaunches only when they differ.
     */
    private int themeId;
    /**
     * Read from the relaunch intent extra and consumed once by onResume, which then opens the
     * drawer and the settings screen.
     */
    private boolean showAdvancedSettings;
    /**
     * Restored from saved state, where it records whether the coach marks were visible; onResume
     * clears it and shows them again.
     */
    private boolean helpShown;


    /**
     * Every TemperamentView under baseLayout, in depth-first order, rebuilt by each refreshUi;
     * pitch results and refreshes go to these.
     */
    List<TemperamentView> tunerViews;
    /**
     * The TemperamentViews under primaryViewContainer; double-tapping one of them shows the next
     * in this order.
     */
    List<TemperamentView> primaryViews;


    /**
     * Identifies the changed node by reference against nodes fetched from the settings tree. The
     * auto-sensitivity and output-stream checks are separate ifs, so they run in addition to
     * whichever branch of the else-if chain matches.
     */
    ChangeListener settingsListener = new ChangeListener() {
        @Override
        public void onChanged(PrefNode element) {
            final AppSettings settings = AppContainer.getSettings();

            // Changing automatic sensitivity counts as a user interaction, whatever else the chain
            // does.
            if (element == settings.getAnalysis().getAutoSensitivity()) {
                trackInteraction();
            }

            if (element == settings.getAppearance().getThemeIndex()) {
                final int newThemeId = settings.getAppearance().getThemeIndex().getValue().styleResId;
                // Only a real change of style relaunches. The new task replaces this one, and its
                // extra makes the new activity's onResume open the drawer and the settings screen
                // again.
                if (themeId != newThemeId) {
                    setTheme(newThemeId);
                    Intent intent = new Intent(TunerMainActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("showAdvancedSettingsOnResume", true);
                    startActivity(intent);
                }
            }
            else if (element == settings.getAppearance().getShadowEdge()) {
                // The shadow edge setting has no dedicated update, so the whole UI is refreshed
                // and rebound.
                refreshUi();
            }
            else if (element == settings.getRotor()) {
                // All three rotor values are reapplied whichever one changed; the view is optional
                // in the layout.
                AppSettings.RotorSettings rotorSettings = settings.getRotor();
                BasicTunerView tunerView = findViewById(R.id.basicTunerView);
                if (tunerView != null) {
                    tunerView.setRotorVisibility(rotorSettings.getVisibility().getValue());
                    tunerView.setRotorSpeed(rotorSettings.getSensitivity().getValue());
                    tunerView.setRotorThickness(rotorSettings.getThickness().getValue());
                }
            }
            else if (element == settings.getAnalysis().getPitchRange()) {
                AppSettings.AnalysisSettings.PitchRange pitchRange = settings.getAnalysis().getPitchRange();
                double minPitch = pitchRange.getMinPitch().getValue();
                double maxPitch = pitchRange.getMaxPitch().getValue();

                for (TemperamentView tunerView : tunerViews) {
                }

                updateNothing();

                // invalidate sampling parameters. these values have to be recreated on next capture.
                if (isCapturing()) {
                    // stopCapture joins the thread, so the restart that follows goes through the
                    // permission request, and its grant runs startListening, which reconfigures
                    // the reader and analyzer.
                    stopCapture();
                    requestAudioPermission();
                }
            }
            else if (element == settings.getScale().getTemperament() ||
                    element == settings.getAppearance().getTemperamentIndicator() ||
                    element == settings.getAppearance().getOctaveStretchIndicator()) {

                // Each view gets its own temperament object, since buildTemperament is called once
                // per view.
                for (TemperamentView tunerView : tunerViews) {
                    tunerView.setTemperament(settings.getScale().getTemperament().buildTemperament());
                }

                // The reference pitch, temperament name and stretch text all derive from the
                // temperament, so they are refreshed together.
                updateReferencePitch();
                updateTemperamentDisplay();
                updateOctaveStretch();
            }
            else if (element == settings.getScale().getTranspositionOffset() ||
                    element == settings.getAppearance().getTranspositionIndicator()) {
                updateTranspositionDisplay();
            }
            else if (element == settings.getScale().getNoteLabel()) {
                // Note labels appear in the notation sample, the reference pitch label, the
                // temperament name and the transposition text, so all of them are redrawn.
                updateNotationDisplay();
                updateReferencePitch();
                updateNothing();
                updateTemperamentDisplay();
                updateTranspositionDisplay();
            }
            else if (element == settings.getScale().getNoteSelection() ||
                    element == settings.getAppearance().getNoteSelectModeButton()) {
                updateNoteSelectionButton();
            }
            else if (element == settings.getAppearance().getTuningForkButton()) {
                updateTuningForkButton();
            }
            else if (element == settings.getAppearance().getMetronomeButton()) {
                updateMetronomeButton();
            }
            else if (element == settings.getBehavior().getLockOrientation()) {
                applyOrientation();
            }

            // change volume control stream to change what volume control controls.
            if (element == settings.getBehavior().getOutputStream()) {
                setVolumeControlStream(settings.getBehavior().getOutputStream().getValue().streamId);
            }
        }
    };

    /**
     * Set while the metronome, tuning fork or a quick setting dialog bound by runQuickSettingClick
     * is open, and cleared by their dismiss callbacks. While it is set, startListening returns
     * without capturing and the starters ignore clicks.
     */
    private boolean clickLocked = false;

    /**
     * Releases the metronome instance first so the button refresh reads it as inactive.
     */
    private void stopMetronome() {
        MetronomeDialog.releaseInstance();
        updateMetronomeButton();
    }

    /**
     * Shares the activity lock with startCapture and startListening. stopAndJoin blocks the caller
     * until the thread finishes its current read and exits. The keep-screen-on flag is cleared
     * even when nothing was capturing.
     */
    private synchronized void stopCapture() {

        if (isCapturing()) {
            captureThread.stopAndJoin();
        }

        setKeepScreenOn(false);
    }

    /**
     * Releases the fork instance before the button refresh, so the button shows it as idle.
     */
    private void stopTuningFork() {
        TuningForkDialog.releaseInstance();
        updateTuningForkButton();
    }

    /**
     * Builds the temperament from settings and shows its base frequency both as a labelled
     * indicator and as the bare quick-setting value.
     */
    private void updateReferencePitch() {
        Temperament chosen = AppContainer.getSettings().getScale().getTemperament().buildTemperament();
        // The registration's division count serves as the key whose label names the reference
        // note.
        final int referenceKey = chosen.registration().getDivisions();
        final double referenceHz = chosen.getBaseFrequency();

        TextView textReferencePitchHz = findViewById(R.id.textReferencePitchHz);
        if (textReferencePitchHz != null) {
            NoteNaming naming = AppContainer.getSettings().getScale().getNoteLabelSet();
            // Whole frequencies drop the decimals and others keep them: 440.0 shows as "440" and
            // 442.5 as "442.5".
            String hzString = referenceHz % 1.0 == 0
                    ? Integer.toString((int) referenceHz) : Double.toString(referenceHz);
            // Locale.US keeps the indicator's number format fixed whatever the device locale.
            textReferencePitchHz.setText(String.format(Locale.US,
                    "%s=%sHz", naming.getLabel(referenceKey).text, hzString));
        }

        TextView quickSettingValueConcertPitch = findViewById(R.id.quickSettingValueConcertPitch);
        if (quickSettingValueConcertPitch != null) {
            // The quick-setting value is rounded to an integer in the device locale, so 442.7
            // shows as "443" here but "442.7" in the indicator.
            String hzString = String.format(Locale.getDefault(), "%.0f", referenceHz);
            quickSettingValueConcertPitch.setText(hzString);
        }
    }

    /**
     * Shows or hides the button per setting, and sets its alpha and enabled state from the
     * metronome's state.
     */
    private void updateMetronomeButton() {
        ImageButton button = findViewById(R.id.metronomeButton);
        if (button != null) {
            boolean showButton = AppContainer.getSettings().getAppearance().getMetronomeButton().getValue();
            button.setVisibility(showButton ? View.VISIBLE : View.GONE);
            // Full alpha while the metronome runs and 0.4 while idle. The button is disabled while
            // the dialog is showing.
            button.setAlpha(MetronomeDialog.isActive() ? 1f : 0.4f);
            button.setEnabled(!MetronomeDialog.isDialogShowing());
        }
    }

    /**
     * Assumes the notation quick-setting view exists; only the tuner view is optional here.
     */
    private void updateNotationDisplay() {

        TextView quickSettingValueNotation = findViewById(R.id.quickSettingValueNotation);
        quickSettingValueNotation.setText(NotationSetting.currentNotationSample(this));

        BasicTunerView tunerView = findViewById(R.id.basicTunerView);
        if (tunerView != null) {
            tunerView.updateNoteLabels();
        }
    }

    /**
     * The alpha here is the reverse of the other buttons: 0.4 when automatic selection is on and
     * full when a note is fixed manually.
     */
    private void updateNoteSelectionButton() {
        View view = findViewById(R.id.noteSelectionModeButton);
        if (view != null) {
            boolean showButton = AppContainer.getSettings().getAppearance().getNoteSelectModeButton().getValue();
            view.setVisibility(showButton ? View.VISIBLE : View.GONE);

            boolean autoNoteSelection = AppContainer.getSettings().getScale()
                    .getNoteSelection()
                    .getAuto().getValue();
            view.setAlpha(autoNoteSelection ? 0.4f : 1f);
        }
    }

    /**
     * Formats the temperament's octave stretch and writes it to the optional indicator and
     * quick-setting views.
     */
    private void updateOctaveStretch() {
        double stretch = AppContainer.getSettings().getScale().getTemperament().buildTemperament().octaveStretch;
        String format;
        // Zero and whole values of 10 or more print with no decimals; all others print via
        // toString. So 0 gives "0 c/oct", 12.0 gives "12 c/oct", 2.5 gives "2.5 c/oct" and 5.0
        // gives "5.0 c/oct".
        if (stretch == 0 || (stretch >= 10 && stretch % 1.0 == 0)) {
            format = "%.0f c/oct";
        }
        else {
            format = "%s c/oct";
        }

        String stretchText = String.format(Locale.getDefault(), format, stretch);

        TextView octaveStretchIndicator = findViewById(R.id.textOctaveStretchIndicator);
        if (octaveStretchIndicator != null) {
            octaveStretchIndicator.setVisibility(
                    AppContainer.getSettings().getAppearance().getOctaveStretchIndicator().getValue()
                            ? View.VISIBLE : View.GONE);
            octaveStretchIndicator.setText(stretchText);
        }

        TextView quickSettingValueOctaveStretch = findViewById(R.id.quickSettingValueOctaveStretch);
        if (quickSettingValueOctaveStretch != null) {
            quickSettingValueOctaveStretch.setText(stretchText);
        }
    }


    private void updateNothing() {
    }


    /**
     * Looks up the temperament's info and writes the same short display name to the quick-setting
     * value and to the indicator.
     */
    private void updateTemperamentDisplay() {
        Temperament temperament = AppContainer.getSettings().getScale().getTemperament().buildTemperament();
        String shortName = TemperamentSetting.findInfo(temperament).getDisplayName(this, temperament);

        TextView quickSettingValueTemperament = findViewById(R.id.quickSettingValueTemperament);
        if (quickSettingValueTemperament != null) {
            quickSettingValueTemperament.setText(shortName);
        }

        TextView temperamentIndicator = findViewById(R.id.textTemperamentIndicator);
        if (temperamentIndicator != null) {
            boolean shouldShow = AppContainer.getSettings().getAppearance().getTemperamentIndicator().getValue();
            // The indicator text is set even while it is hidden, so it is current when the setting
            // shows it.
            temperamentIndicator.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            temperamentIndicator.setText(shortName);
        }
    }


    /**
     * Shows the transposition offset as a note label with a direction mark, or the "none" string
     * at zero.
     */
    private void updateTranspositionDisplay() {
        AppSettings.ScaleSettings scaleSettings = AppContainer.getSettings().getScale();
        final int transposition = scaleSettings.getTranspositionOffset().getValue();
        NoteNaming naming = scaleSettings.getNoteLabelSet();
        String transpositionNote = naming.getLabel(transposition).text;
        String text;
        // One prefix character marks positive offsets and another marks negative ones, so +2 and
        // -2 share the label of index 2 but carry different prefixes.
        if (transposition > 0) {
            text = String.format("\u25B2%s", transpositionNote);
        }
        else if (transposition < 0) {
            text = String.format("\u25BC%s", transpositionNote);
        }
        else {
            text = getString(R.string.transposition_none);
        }

        TextView quickSettingValueTransposition = findViewById(R.id.quickSettingValueTransposition);
        // Both transposition views are used without null checks, so both must exist in the layout.
        quickSettingValueTransposition.setText(text);

        TextView textIndicator = findViewById(R.id.textTranspositionIndicator);
        boolean viewVisible = AppContainer.getSettings().getAppearance().getTranspositionIndicator().getValue();
        textIndicator.setVisibility(viewVisible ? View.VISIBLE : View.GONE);

        // The indicator wraps the same text in a format string, whether or not it is visible.
        textIndicator.setText(String.format(getString(R.string.transposition_indicator_format), text));
    }

    /**
     * Prepares the reader, analyzer and detector for a capture run. startListening calls it only
     * when no thread exists, so the restart branch matters only for other callers.
     */
    private synchronized void startCapture() {

        final AppSettings.AnalysisSettings settings = AppContainer.getSettings().getAnalysis();

        boolean wasRunning = isCapturing();
        if (wasRunning) {
            stopCapture();
        }

        // The reader is configured first because the analyzer is set up with the sample rate the
        // reader reports.
        configureAudioReader();
        final int sampleRate = audioReader.getSampleRate();
        AppSettings.AnalysisSettings.PitchRange pitchRange = settings.getPitchRange();
        final double minPitch = pitchRange.getMinPitch().getValue();
        final double maxPitch = pitchRange.getMaxPitch().getValue();

        pitchAnalyzer.configure(sampleRate, minPitch, maxPitch,
                settings.getBigFrameRate().getValue());

        final PitchDetector detector = pitchAnalyzer.getDetector();
        final boolean autoSensitivity = settings.getAutoSensitivity().getValue();
        // With automatic sensitivity on, the manual tolerance is not applied; the threshold limit
        // is applied in both modes.
        detector.setRunning(autoSensitivity);
        if (!autoSensitivity) {
            detector.setTolerance(settings.getManualSensitivity().getValue());
        }
        detector.setThresholdLimit(settings.getAutoThresholdLimit().getValue());

        // A capture stopped above is resumed through the permission request, whose grant calls
        // startListening.
        if (wasRunning) {
            requestAudioPermission();
        }
    }

    /**
     * A locked orientation forces portrait, and an unlocked one follows the user's rotation
     * preference.
     */
    private void applyOrientation() {
        final boolean portrait = AppContainer.getSettings().getBehavior().getLockOrientation().getValue();
        final int newOrientation = portrait
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_USER;

        setRequestedOrientation(newOrientation);
    }

    /**
     * Same pattern as the metronome button: visibility from the setting, alpha from whether the
     * fork is active, and disabled while its dialog is up.
     */
    private void updateTuningForkButton() {
        View button = findViewById(R.id.tuningForkButton);
        if (button != null) {
            boolean showButton = AppContainer.getSettings().getAppearance().getTuningForkButton().getValue();
            button.setVisibility(showButton ? View.VISIBLE : View.GONE);
            boolean playing = TuningForkDialog.isActive();
            button.setAlpha(playing ? 1f : 0.4f);
            button.setEnabled(! TuningForkDialog.isDialogShowing());
        }
    }

    private void closeDrawer(boolean animate) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(findViewById(R.id.drawer_view), animate);
    }

    /**
     * Tints the note selection button, sizes it from the tuner view and rotates it to match the
     * screen orientation.
     */
    private void updateNoteSelectionLayout() {
        final ImageButton noteSelectButton = findViewById(R.id.noteSelectionModeButton);
        if (noteSelectButton != null) {
            noteSelectButton.getDrawable().setColorFilter(
                    AppContainer.getThemeColors().getForegroundColor(),
                    PorterDuff.Mode.SRC_IN);

            final View basicTunerView = findViewById(R.id.basicTunerView);
            ViewGroup.LayoutParams layoutParams = noteSelectButton.getLayoutParams();
            // An eighth of the tuner view's shorter side, clamped between two dimension resources.
            // A 1080 by 1500 px view gives 135 px before clamping. The view must already be laid
            // out, which is why onGlobalLayout calls this.
            int buttonSize = Math.min(basicTunerView.getWidth(), basicTunerView.getHeight()) / 8;
            int minSize = getResources().getDimensionPixelSize(R.dimen.noteSelectionModeButton_minSize);
            int maxSize = getResources().getDimensionPixelSize(R.dimen.noteSelectionModeButton_maxSize);
            buttonSize = Math.min(Math.max(buttonSize, minSize), maxSize);
            layoutParams.width = buttonSize;
            layoutParams.height = buttonSize;
            noteSelectButton.setLayoutParams(layoutParams);

            // Portrait turns the icon by 180 degrees and landscape by 90.
            final int newRotation = getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT ? 180 : 90;
            noteSelectButton.setRotation(newRotation);
        }
    }

    private void hideWelcome() {
        View welcomeDialogView = findViewById(R.id.welcomeDialogView);
        welcomeDialogView.setVisibility(View.GONE);
        whatsNewTracker.save();
    }

    /**
     * Called from several button clicks, from note selector changes and from auto-sensitivity
     * changes.
     */
    private void trackInteraction() {
        MathUtils.initialize(this);
    }

    /**
     * Always builds a microphone source with the given sample rate and frame length.
     */
    private AudioSource createAudioReader(final int sampleRate, final int frameLength) {
        return new MicrophoneSource(sampleRate, frameLength);
    }

    /**
     * Starts the capture thread unless a dialog holds the click lock or a thread already exists;
     * synchronized with stopCapture and startCapture.
     */
    private synchronized void startListening() {

        if (clickLocked || captureThread != null) {
            return;
        }

        // make sure the app has a microphone -- some tabs might not have
        if (! getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            // Devices without a microphone get the error dialog and no thread.
            showErrorMessage(R.string.microphone_not_available);
            return;
        }

        // If configuration throws, the error is logged and shown, and captureThread stays null.
        try {
            startCapture();
        }
        catch (RuntimeException e) {
            ErrorReport.logError(e);
            showErrorMessage(R.string.microphone_not_available);
            return;
        }

        captureThread = new CaptureThread(new Runnable() {
            // Field initializers run when this object is built inside startListening, so the
            // handler belongs to that thread's looper, and every post below runs there, off the
            // capture thread.
            final Handler handler = new Handler(Looper.myLooper());
            // The frame size is fixed when the thread is built, and one buffer is reused for every
            // read; a later reconfiguration needs a new thread.
            private final int frameSize = audioReader.getFrameSize();
            private final float[] buffer = new float[frameSize];

            // Posted once after the loop so the views redraw after capture ends.
            private final Runnable refreshTask = new Runnable() {
                @Override
                public void run() {
                    for (TemperamentView tunerView : tunerViews) {
                        tunerView.refresh();
                    }
                }
            };

            private final Runnable micFailedTask = new Runnable() {
                @Override
                public void run() {
                    showErrorMessage(R.string.failed_to_initialize_microphone);
                }
            };

            private final Runnable readFailedTask = new Runnable() {
                @Override
                public void run() {
                    showErrorMessage(R.string.failed_to_read_signal);
                }
            };

            @Override
            public void run() {

                // Up to four start attempts, trial 0 to 3, with 100 ms pauses. After the fourth
                // failure the error is posted, the reader is dropped, and captureThread is cleared
                // so a later startListening can try again.
                for (int trial = 0; ; ++trial) {

                    try {
                        audioReader.start();
                        break;
                    }
                    catch (AudioSource.AudioSourceException e) {
                        if (trial >= 3) {
                            handler.post(micFailedTask);
                            audioReader.stop();
                            audioReader = null;
                            captureThread = null;
                            return;
                        }

                        try {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                    }
                }

                // Runs until stopAndJoin or the read-failure path below sets the stop flag.
                while (! captureThread.isStopRequested()) {

                    boolean success = false;
                    // Each frame gets up to four read attempts with 33 ms pauses, since 1000 / 30
                    // is integer division.
                    for (int trial = 0; ; ++trial) {
                        try {
                            audioReader.read(buffer, frameSize);
                            success = true;
                            break;
                        }
                        catch (AudioSource.AudioSourceException e) {
                            e.printStackTrace();
                            if (trial >= 3) {
                                break;
                            }

                            try {
                                Thread.sleep(1000 / 30);
                            }
                            catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }

                    // requestStop is used rather than stopAndJoin because the thread cannot join
                    // itself. Nulling the reader makes configureAudioReader build a fresh one next
                    // time.
                    if (! success) {
                        captureThread.requestStop();
                        handler.post(readFailedTask);

                        audioReader.stop();
                        audioReader = null;
                        break;
                    }

                    // Frames without a result post nothing. Each result is handed to the handler's
                    // thread, and dispatchPitch releases it there.
                    final PitchDetector.Result result = pitchAnalyzer.processInput(buffer);
                    if (result != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatchPitch(result);
                            }
                        });
                    }
                }

                // The reader is null here only after a read failure, which already stopped it.
                if (audioReader != null) {
                    audioReader.stop();
                }
                handler.post(refreshTask);
                // Cleared last, so when stopAndJoin returns isCapturing is already false.
                captureThread = null;
            }
        });

        // captureThread is assigned before start because the running loop reads its stop flag
        // through this field.
        captureThread.start();
        // The flag is only added if the keep-screen-on setting is enabled.
        setKeepScreenOn(true);
    }

    private synchronized void finishApp() {
        finishAndRemoveTask();
    }

    /**
     * Collects TemperamentViews depth-first; a null root yields an empty list.
     */
    private List<TemperamentView> collectViews(ViewGroup root) {
        List<TemperamentView> views = new ArrayList<>();
        collectViewsRecursive(root, views);
        return views;
    }

    private void collectViewsRecursive(ViewGroup parent, List<TemperamentView> views) {
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // The two checks are independent, so a TemperamentView that is also a ViewGroup is
                // added and then searched as well.
                if (child instanceof TemperamentView) {
                    views.add((TemperamentView) child);
                }
                if (child instanceof ViewGroup) {
                    collectViewsRecursive((ViewGroup) child, views);
                }
            }
        }
    }

    /**
     * Finds the toolbar's navigation button by comparing each ImageButton's drawable with the
     * toolbar's navigation icon. Returns null when there is no toolbar or no match, and onCreate
     * then adds no coach mark for it.
     */
    private ImageButton findNavigationButton() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            final int numChildren = toolbar.getChildCount();
            for (int i = 0; i < numChildren; ++i) {
                View child = toolbar.getChildAt(i);
                if (child instanceof ImageButton) {
                    ImageButton imageButton = (ImageButton) child;
                    if (imageButton.getDrawable() == toolbar.getNavigationIcon()) {
                        return imageButton;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Fades out the coach marks, cancels their pulses and resumes capture through the permission
     * request.
     */
    private void dismissCoachMarks() {
        final CoachMarkView coachMarkView = findViewById(R.id.coachMarkView);
        if (coachMarkView != null) {
            coachMarkView.fadeOut(100L);
        }

        final View coachMarksContainer = findViewById(R.id.coachMarksContainer);
        if (coachMarksContainer != null) {
            // Cancels the close button and icon pulses before the container fades out.
            stopAnimators();
            Animation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(300L);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // AlphaAnimation only changes drawing, so the container is set GONE when the
                    // fade ends, otherwise isCoachMarksVisible would still report it.
                    coachMarksContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            coachMarksContainer.startAnimation(animation);
        }

        // Capture is requested at once, while the fade is still running.
        requestAudioPermission();
    }

    /**
     * Sets up the toolbar, the drawer and its listeners, the quick setting entries and the about
     * menu title.
     */
    private void setupDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle is a drawer listener too, which keeps its navigation icon in step with the
        // drawer.
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Opening the drawer stops all audio, and closing it requests permission, which resumes
        // capture on grant.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                stopCapture();
                stopMetronome();
                stopTuningFork();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                requestAudioPermission();
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_drawer_menu);
        navigationView.setNavigationItemSelectedListener(this);

        for (QuickSettingItem item : QuickSettingItem.getItems()) {
            final View itemView = findViewById(item.viewId);
            // Locked items only show an explanation dialog. Unlocked items build their dialog from
            // the factory; unlike runQuickSettingClick, these clicks do not set clickLocked.
            final View.OnClickListener listener = item.locked ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialogBuilder =
                            new AlertDialog.Builder(TunerMainActivity.this)
                            .setMessage(R.string.description_about_locked_items);
                    dialogBuilder.setNegativeButton(android.R.string.ok, null);
                    dialogBuilder.show();
                }
            } : new View.OnClickListener() {

                private final QuickSettingItem.ItemViewFactory factory;
                {
                    factory = item.factory;
                }

                @Override
                public void onClick(View v) {
                    factory.create(TunerMainActivity.this).show();
                }
            };
            itemView.setOnClickListener(listener);

            // The lock icon is optional in an item view; it is tinted with the theme foreground
            // and shown only for locked items.
            final ImageView lock = itemView.findViewById(R.id.lockedItemIcon);
            if (lock != null) {
                lock.getDrawable().setColorFilter(
                        AppContainer.getThemeColors().getForegroundColor(),
                        PorterDuff.Mode.SRC_IN);
                lock.setVisibility(item.locked ? View.VISIBLE : View.GONE);
            }
        }

        // About
        String appName = getString(R.string.app_name);
        // The about entry's title is formatted with the app name.
        navigationView
                .getMenu()
                .findItem(R.id.menuItemAbout)
                .setTitle(getString(R.string.format_about_the_app, appName));
    }

    /**
     * Wires the metronome button as a start and stop toggle, then syncs its look.
     */
    private void setupMetronomeButton() {
        View view = findViewById(R.id.metronomeButton);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackInteraction();
                    if (! MetronomeDialog.isActive()) {
                        startMetronome();
                    }
                    else {
                        stopMetronome();
                    }
                }
            });
            updateMetronomeButton();
        }

    }

    /**
     * Wires the note selection button, which opens the clock selector and stores the choice in
     * settings.
     */
    private void setupNoteSelectionButton() {
        final ImageButton noteSelectButton = findViewById(R.id.noteSelectionModeButton);
        if (noteSelectButton != null) {
            // Starts invisible; updateNoteSelectionButton at the end sets VISIBLE or GONE from the
            // setting.
            noteSelectButton.setVisibility(View.INVISIBLE);
            noteSelectButton.getDrawable().setColorFilter(
                    AppContainer.getThemeColors().getForegroundColor(),
                    PorterDuff.Mode.SRC_IN);

            noteSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackInteraction();

                    AppSettings.ScaleSettings.NoteSelection selection = AppContainer.getSettings()
                            .getScale()
                            .getNoteSelection();

                    // Capture stays off while the selector is open. wasRunning is captured so
                    // onDismissed resumes only what was running.
                    boolean wasRunning = isCapturing();
                    if (wasRunning) {
                        stopCapture();
                    }

                    showNoteSelector(new NoteSelectionCallback() {
                        @Override
                        public void onNoteSelected(int clockIndex) {
                            // Picking the auto entry (-1) sets auto to true and leaves the manual
                            // index as it was; picking index 3 sets auto to false and manual to 3.
                            // Both writes are grouped between beginBatch and endBatch.
                            selection.beginBatch();

                            selection.getAuto()
                                    .setValue(clockIndex < 0);
                            if (clockIndex >= 0) {
                                selection.getManual()
                                        .setValue(clockIndex);
                            }
                            selection.endBatch(true);

                            // Persists right away instead of waiting for a later save.
                            AppContainer.getSettings().saveNow();
                        }

                        @Override
                        public void onDismissed() {
                            if (wasRunning) {
                                requestAudioPermission();
                            }
                        }
                    });
                }
            });
            updateNoteSelectionButton();
        }
    }

    /**
     * Binds a view to a dialog factory through runQuickSettingClick, so the click lock applies.
     * The view must exist.
     */
    private void bindQuickSettingClick(int viewId, QuickSettingItem.ItemViewFactory factory) {
        findViewById(viewId).setOnClickListener(view -> runQuickSettingClick(factory, view));
    }

    /**
     * The indicators on the tuner screen open the same dialogs as their quick setting entries.
     */
    private void bindQuickSettingClicks() {
        bindQuickSettingClick(R.id.textReferencePitchHz, TunerMainActivity::createConcertPitchView);
        bindQuickSettingClick(R.id.textTranspositionIndicator, TranspositionSetting::new);
        bindQuickSettingClick(R.id.textTemperamentIndicator, TemperamentSetting::new);
        bindQuickSettingClick(R.id.textOctaveStretchIndicator, StretchTuningSetting::new);
    }

    /**
     * Derives the sample rate from the maximum pitch and the frame size from the frame rate, then
     * builds the reader or updates the existing one.
     */
    private void configureAudioReader() {
        AppSettings.AnalysisSettings settings = AppContainer.getSettings().getAnalysis();
        AppSettings.AnalysisSettings.PitchRange pitchRange = settings.getPitchRange();
        final double maxFrequencyValue = pitchRange.getMaxPitch().getValue();
        // The analyzer's minimum rate for the maximum pitch is rounded up and passed to
        // MicrophoneSource.findSampleRate, which picks the rate actually used.
        final int sampleRate = MicrophoneSource.findSampleRate(
                (int) Math.ceil(TunerProcessor.sampleRateFor(maxFrequencyValue)));
        // Samples per frame: a 44100 Hz rate at 30 frames per second gives 1470.
        final int frameSize = Math.round(sampleRate / settings.getBigFrameRate().getValue());
        if (audioReader == null) {
            audioReader = createAudioReader(sampleRate, frameSize);
        }
        else {
            audioReader.setSampleRateAndFrameSize(sampleRate, frameSize);
        }
    }

    /**
     * A double tap on any primary view hides the one shown and shows the next.
     */
    private void setupDoubleTapSwitching() {
        View.OnTouchListener listener = new View.OnTouchListener() {

            private final GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // With one primary view or none there is nothing to switch to, and the tap is
                    // not handled.
                    final int n = primaryViews.size();
                    if (n <= 1) {
                        return false;
                    }
                    View currentView = null;
                    View nextView = null;
                    // Takes the first shown view and its successor, wrapping around: with three
                    // views and index 2 shown, index 0 comes next.
                    for (int i = 0; i < n; ++i) {
                        View view = primaryViews.get(i);
                        if (view.isShown()) {
                            currentView = view;
                            final int nextIndex = i + 1;
                            nextView = nextIndex < n
                                            ? TunerMainActivity.this.primaryViews.get(nextIndex)
                                            : TunerMainActivity.this.primaryViews.get(0);
                            break;
                        }
                    }
                    // The next view is shown before the current one is hidden; if none is shown,
                    // nothing changes.
                    if (nextView != null) {
                        nextView.setVisibility(View.VISIBLE);
                    }
                    if (currentView != null) {
                        currentView.setVisibility(View.GONE);
                    }

                    return true;
                }
            };
            // One detector and listener are shared by all primary views, with a handler on the
            // main looper.
            private final GestureDetector detector =
                    new GestureDetector(TunerMainActivity.this, this.listener,
                            new Handler(TunerMainActivity.this.getMainLooper()));

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                this.detector.onTouchEvent(event);
                // Always returns true so the view keeps receiving the whole gesture.
                return true;
            }
        };

        for (View view : primaryViews) {
            view.setOnTouchListener(listener);
        }
    }

    /**
     * Wires the tuning fork button as a start and stop toggle, then syncs its look.
     */
    private void setupTuningForkButton() {
        View view = findViewById(R.id.tuningForkButton);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackInteraction();

                    // Only stopping the fork from the button resumes capture, and only if none is
                    // running; the dismiss callback in startTuningFork handles the dialog case.
                    boolean stopped = false;
                    if (! TuningForkDialog.isActive()) {
                        startTuningFork();
                    }
                    else {
                        stopTuningFork();
                        stopped = true;
                    }

                    // start capturing after tuning fork unless main indicator is running
                    if (stopped && !isCapturing()) {
                        requestAudioPermission();
                    }
                }
            });
            updateTuningForkButton();
        }
    }

    /**
     * Assumes the container exists; only VISIBLE counts as shown.
     */
    private boolean isCoachMarksVisible() {
        final View coachMarksContainer = findViewById(R.id.coachMarksContainer);
        return coachMarksContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Multi-window mode only exists from API 24, so older devices always report false.
     */
    private boolean isInMultiWindow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode();
    }

    private boolean isDrawerOpen() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        return drawer.isDrawerOpen(findViewById(R.id.drawer_view));
    }

    /**
     * Synchronized on the activity, like startCapture, stopCapture and startListening.
     */
    private synchronized boolean isCapturing() {
        return captureThread != null;
    }

    /**
     * Assumes the welcome view exists in the layout.
     */
    private boolean isWelcomeVisible() {
        return findViewById(R.id.welcomeDialogView).getVisibility() == View.VISIBLE;
    }

    /**
     * Turning it on needs both the request and the setting; any other case clears the flag.
     */
    private void setKeepScreenOn(boolean on) {
        if (on && AppContainer.getSettings().getBehavior().getKeepScreenOn().getValue()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void unlockClicks() {
        clickLocked = false;
    }

    /**
     * A second click while a dialog is open is ignored; the dialog's dismiss listener releases the
     * lock.
     */
    private void runQuickSettingClick(QuickSettingItem.ItemViewFactory factory, View view) {
        if (clickLocked) {
            return;
        }
        clickLocked = true;
        factory.create(this)
                .setDismissListener(() -> unlockClicks())
                .show();
    }

    /**
     * Matches ItemViewFactory, so it serves both the quick setting item and the reference pitch
     * indicator, passing 350.0 and 500.0 to the editor.
     */
    private static SettingDialogBase createConcertPitchView(Context context) {
        return new ConcertPitchEditor(context, 350.0, 500.0);
    }

    /**
     * Opens without animation; onResume uses it before starting the settings screen.
     */
    private void openDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.openDrawer(findViewById(R.id.drawer_view), false);
    }

    /**
     * Shows the clock-style note picker in a dialog and reports through the callback.
     */
    private void showNoteSelector(NoteSelectionCallback callback) {
        View noteSelectRadioList = getLayoutInflater().inflate(R.layout.view_note_selector_clock, null);
        final NoteSelectorClockView clockView =
                noteSelectRadioList.findViewById(R.id.noteSelectorClockView);

        AppSettings.ScaleSettings.NoteSelection selection =
                AppContainer.getSettings().getScale().getNoteSelection();

        clockView.setAllowNoSelection(true);
        // The auto entry is labelled with the upper-cased "auto" string and maps to index -1.
        clockView.setNoSelectionLabel(getString(R.string.auto).toUpperCase());

        final boolean isAutoSelect = selection.getAuto().getValue();

        // -1 selects the "auto" label
        clockView.setNoteIndex(isAutoSelect ? -1 : selection.getManual().getValue());
        // Moving the selection only counts as interaction; nothing is stored until the clock is
        // clicked.
        clockView.setOnChangeListener(new NoteSelectorClockView.NoteSelectionListener() {
            @Override
            public void onNoteSelected(int noteIndex) {
                trackInteraction();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(noteSelectRadioList)
                .setTitle(R.string.note_selection)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callback.onDismissed();
                    }
                });
        final AlertDialog dialog = builder.create();
        // Clicking the clock confirms: the dialog closes and the selected index is reported.
        // Cancel reports only onDismissed.
        clockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                callback.onNoteSelected(clockView.getNoteIndex());
            }
        });
        dialog.show();
    }

    /**
     * Looks up the resource and shows it through showErrorDialog.
     */
    private void showErrorMessage(int resourceId) {
        showErrorDialog(getString(resourceId));
    }

    /**
     * Adds a restart hint. In multi-window mode the app stays open; otherwise dismissing the
     * dialog ends the task.
     */
    private void showErrorDialog(String text) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        if (isInMultiWindow()) {
            text += "\n" + getString(R.string.please_restart_if_tuner_wont_work);
        }
        else {
            text += "\n" + getString(R.string.please_restart);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finishApp();
                }
            });
        }

        AlertDialog dialog =
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create();

        // No dialog is shown while the activity is finishing.
        if (! isFinishing()) {
            dialog.show();
        }
    }

    /**
     * fromMenu true comes from the menu and the welcome button, false only from onResume restoring
     * saved state; it chooses between a staged reveal and showing everything at once.
     */
    private void showCoachMarks(final boolean fromMenu) {

        final View coachMarksContainer = findViewById(R.id.coachMarksContainer);
        final CoachMarkView coachMarkView = findViewById(R.id.coachMarkView);
        // Layouts without the coach mark views show nothing.
        if (coachMarksContainer == null || coachMarkView == null) {
            return;
        }
        if (isDrawerOpen()) {
            closeDrawer(false);
        }

        // All audio stops while the coach marks are up; dismissCoachMarks resumes capture.
        stopCapture();
        stopMetronome();
        stopTuningFork();

        coachMarksContainer.setVisibility(View.VISIBLE);

        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(250L);
        coachMarksContainer.startAnimation(fadeIn);

        coachMarkView.prepare();

        View closeButton = findViewById(R.id.coachMarksCloseButtonContainer);

        if (fromMenu) {
            // The close button starts hidden. FadeInRunnable, handed to the coach mark view's
            // fadeIn, makes it visible, fades it in and then pulses it.
            coachMarkView.fadeIn(500L, 350L, new FadeInRunnable(this, closeButton));
            closeButton.setBackgroundResource(R.drawable.ripple_background);
            closeButton.setVisibility(View.GONE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCoachMarks();
                }
            });
        }
        else {
            // When restoring, every mark appears at once and the close button is visible at once,
            // pulsing after 8 s.
            coachMarkView.showAll();

            closeButton.setVisibility(View.VISIBLE);
            closeButton.setBackgroundResource(R.drawable.ripple_background);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCoachMarks();
                }
            });
            pulseView(closeButton, 8000, 2500);
        }

        // The pitch indicator mark opens the tutorial screen, and its icon pulses after 2 s with a
        // 2 s cycle.
        CoachMark concentricCoachMark = findViewById(R.id.coachMarkForPitchIndicator);
        if (concentricCoachMark != null) {
            concentricCoachMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(TunerMainActivity.this, PitchIndicatorTutorialActivity.class));
                }
            });
            pulseView(concentricCoachMark.getIconView(), 2000, 2000);
        }
    }

    /**
     * Fills in the welcome title with the app name and wires its buttons. Both buttons hide the
     * welcome panel first; one then requests audio and the other shows the coach marks.
     */
    private void showWelcome() {
        View welcomeDialogView = findViewById(R.id.welcomeDialogView);

        Button buttonShowTheHelp = welcomeDialogView.findViewById(R.id.buttonShowTheHelp);
        Button buttonStartTuningRightNow = welcomeDialogView.findViewById(R.id.buttonStartTuningRightNow);
        String welcome = getString(R.string.welcome, getString(R.string.app_name));
        ((TextView) welcomeDialogView.findViewById(R.id.welcomeTitleTextView)).setText(welcome);

        buttonStartTuningRightNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWelcome();
                requestAudioPermission();
            }
        });

        buttonShowTheHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWelcome();
                showCoachMarks(true);
            }
        });

        welcomeDialogView.setVisibility(View.VISIBLE);
    }

    /**
     * Pulses alpha between 1 and 0.25 forever. With startDelay 8000 and duration 2500 it waits 8
     * s, fades down over 1250 ms and back over 1250 ms, and repeats. A null view is ignored.
     */
    final void pulseView(View view, long startDelay, long duration) {
        if (view == null) return;
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.25f);
        alphaAnimator.setStartDelay(startDelay);
        alphaAnimator.setDuration(duration / 2);
        // A strong accelerate curve keeps the view near full alpha for most of each half cycle.
        alphaAnimator.setInterpolator(new AccelerateInterpolator(5f));
        alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        alphaAnimator.start();

        // Registered so stopAnimators can cancel it, since it never ends by itself.
        animators.add(alphaAnimator);
    }

    /**
     * Ignored while another dialog holds the click lock. Capture stops before the dialog opens,
     * and its dismiss releases the lock, refreshes the button and requests permission again.
     */
    private void startMetronome() {

        if (clickLocked) {
            return;
        }

        stopCapture();

        clickLocked = true;
        MetronomeDialog.showDialog(this, new MetronomeDialog.DismissListener() {
            @Override
            public void onDismiss() {
                clickLocked = false;
                updateMetronomeButton();
                requestAudioPermission();
            }
        });
        // Called after showDialog, on the instance that showDialog set up.
        MetronomeDialog.restoreFromSettings();
        updateMetronomeButton();
    }

    /**
     * The request object is created once and reused, and every resumption of capture goes through
     * it. A grant starts listening unless paused is set.
     */
    private void requestAudioPermission() {
        // Built on first use only, so denialShown persists for the activity's life. Each callback
        // path ends by calling proceed, either at once or when its dialog closes.
        if (permissionRequest == null) {
            permissionRequest = permissionHelper.newRequest(
                    new String[] {Manifest.permission.RECORD_AUDIO},
                    new PermissionManager.PermissionCallback() {

                        // Ensures the denial explanation is shown only once; later denials proceed
                        // silently.
                        boolean denialShown = false;

                        @Override
                        public void showRationale(String[] permissions, final PermissionManager.Continuation continuation) {
                            AlertDialog.Builder dialogBuilder =
                                    new AlertDialog.Builder(TunerMainActivity.this);
                            dialogBuilder
                                    .setTitle(R.string.permission_request)
                                    .setMessage(R.string.permission_is_required_to_enable_main_indicator)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            continuation.proceed();
                                        }
                                    })
                                    .show();
                        }

                        @Override
                        public void showResult(PermissionManager.PermissionBatch batch, final PermissionManager.Continuation continuation) {

                            // A grant with nothing denied proceeds and then starts listening
                            // unless the activity is paused.
                            if (batch.denied.isEmpty()) {
                                continuation.proceed();
                                if (paused) {
                                    return;
                                }

                                startListening();
                            }
                            else {
                                if (denialShown) {
                                    continuation.proceed();
                                    return;
                                }

                                // The first denial shows why the main indicator cannot work, and
                                // proceeds when that dialog closes.
                                String message = getString(R.string.the_permission_was_denied) + "\n" +
                                        getString(R.string.main_indicator_doesnt_work);
                                new AlertDialog.Builder(TunerMainActivity.this)
                                        .setTitle(R.string.permission_request)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                continuation.proceed();
                                            }
                                        })
                                        .show();

                                denialShown = true;
                            }
                        }
                    }
            );
        }
        // Runs on every call, including after an earlier denial.
        permissionRequest.request();
    }

    /**
     * Ignored while the click lock is held.
     */
    private void startTuningFork() {
        if (clickLocked) {
            return;
        }

        // When the relative pitch index setting is locked, no dialog or lock is used and capture
        // is left as it is; only the restore and button refresh run.
        boolean wasShownBefore =
                AppContainer.getSettings().getTuningFork().getRelativePitchIndex().isLocked();

        if (! wasShownBefore) {
            stopCapture();
            // The lock is released in the dismiss callback.
            clickLocked = true;
            TuningForkDialog.showDialog(this, new TuningForkDialog.ForkDismissListener() {
                @Override
                public void onDismiss(boolean keepOn) {
                    clickLocked = false;
                    // Capture resumes if the fork stopped on close, or if it keeps sounding and the
                    // hold-tuner-on setting is on.
                    boolean resumeCapture = !keepOn
                            || AppContainer.getSettings().getTuningFork().getHoldTunerOn().getValue();

                    // The button is refreshed before capture resumes, so it reflects whether the
                    // fork is still sounding.
                    updateTuningForkButton();
                    if (resumeCapture) {
                        requestAudioPermission();
                    }
                }
            });
        }
        TuningForkDialog.restoreFromSettings();
        updateTuningForkButton();
    }

    /**
     * Cancels every registered animator, including the close button fade-in, and empties the list
     * so later pulses start from a clean list.
     */
    private void stopAnimators() {
        for (ObjectAnimator animator : animators) {
            animator.cancel();
        }
        animators.clear();
    }

    /**
     * Runs on the thread that built the capture thread's handler. Only VISIBLE views get the
     * result.
     */
    void dispatchPitch(PitchDetector.Result result) {
        for (TemperamentView tunerView : tunerViews) {
            if (tunerView.getVisibility() == View.VISIBLE) {
                tunerView.update(result);
            }
        }
        // The result is released after every view has been updated, so views must not hold on to
        // it.
        result.release();
    }

    /**
     * A Thread with a volatile stop flag that the capture loop checks between frames.
     */
    private static class CaptureThread extends Thread {

        private volatile boolean stopRequested = false;

        boolean isStopRequested() {
            return stopRequested;
        }

        /**
         * Sets the flag without joining; the capture loop uses it on itself after a read failure.
         */
        void requestStop() {
            stopRequested = true;
        }

        /**
         * Blocks the caller until run returns. An interrupt only prints its trace, and then the
         * wait ends.
         */
        void stopAndJoin() {
            stopRequested = true;
            try {
                join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        CaptureThread(Runnable runnable) {
            super(runnable);
        }
    }

    /**
     * Lets NewFeatureDialog show its dialogs through the support fragment manager.
     */
    @Override
    public FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * Rewrites every display from settings and rebinds the buttons and quick setting clicks. The
     * view lists are rebuilt here, so it must run after setContentView and before
     * setupDoubleTapSwitching.
     */
    void refreshUi() {
        updateReferencePitch();
        updateTemperamentDisplay();
        updateOctaveStretch();
        updateNothing();
        updateTranspositionDisplay();
        updateNotationDisplay();
        updateNoteSelectionButton();

        // Rebinding replaces the previous click listeners, so repeated calls do not stack
        // handlers.
        setupTuningForkButton();
        setupMetronomeButton();
        bindQuickSettingClicks();
        setupNoteSelectionButton();

        ViewGroup baseLayout = findViewById(R.id.baseLayout);
        // Everything that uses tunerViews or primaryViews depends on these lists being rebuilt.
        tunerViews = collectViews(baseLayout);
        primaryViews = collectViews(findViewById(R.id.primaryViewContainer));

        baseLayout.setBackgroundColor(AppContainer.getThemeColors().getBackgroundColor());

        // Only the primary views get a temperament here; the settings listener updates all
        // tunerViews.
        for (TemperamentView tunerView : primaryViews) {
            tunerView.setTemperament(
                    AppContainer.getSettings().getScale().getTemperament().buildTemperament());
        }

        AppSettings.RotorSettings rotorSettings = AppContainer.getSettings().getRotor();
        BasicTunerView tunerView = findViewById(R.id.basicTunerView);
        if (tunerView != null) {
            tunerView.setRotorVisibility(rotorSettings.getVisibility().getValue());
            tunerView.setRotorSpeed(rotorSettings.getSensitivity().getValue());
            tunerView.setRotorThickness(rotorSettings.getThickness().getValue());
        }

        ToggleButton thresholdModeToggleButton = findViewById(R.id.thresholdModeToggleButton);
        thresholdModeToggleButton.getBackground().setColorFilter(
                AppContainer.getThemeColors().getForegroundColor(),
                PorterDuff.Mode.SRC_IN);

        // Checked state uses the background color as text color and unchecked uses the foreground,
        // inverting against the tinted background.
        thresholdModeToggleButton.setTextColor(
                new ColorStateList(
                        new int[][] {{android.R.attr.state_checked}, {}},
                        new int[] {
                                AppContainer.getThemeColors().getBackgroundColor(),
                                AppContainer.getThemeColors().getForegroundColor()
                        }));

        SignalLevelView levelView = findViewById(R.id.signalLevelView);
        // A new SensitivityController is created on every refresh with the current analyzer, level
        // view and toggle.
        new SensitivityController(this, pitchAnalyzer, levelView, thresholdModeToggleButton);
    }

    /**
     * Drawer menu items share the options menu handling.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public LaunchCounter getLaunchCounter() {
        return whatsNewTracker;
    }

    /**
     * The back button closes an open start drawer before falling back to the default behavior.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Redraws and rebinds for the new configuration and resizes and rotates the note selection
     * button.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshUi();
        updateNoteSelectionLayout();
    }

    /**
     * The order matters: settings are loaded before the theme is read, and the theme is set before
     * setContentView inflates the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        whatsNewTracker = new LaunchCounter(this, 2050104, false);
        // Present when the settings listener relaunched after a theme change.
        showAdvancedSettings = getIntent().getBooleanExtra("showAdvancedSettingsOnResume", false);

        AppContainer.initSettings(this);

        themeId =
                AppContainer.getSettings().getAppearance().getThemeIndex().getValue().styleResId;
        this.setTheme(themeId);

        AppContainer.initThemeColors(this);

        // Removed again in onDestroy.
        AppContainer.getSettings().addListener(settingsListener);

        applyOrientation();
        setVolumeControlStream(AppContainer.getSettings().getBehavior().getOutputStream().getValue().streamId);

        AppSettings.AnalysisSettings settings = AppContainer.getSettings().getAnalysis();
        AppSettings.AnalysisSettings.PitchRange pitchRange = settings.getPitchRange();
        double minPitch = pitchRange.getMinPitch().getValue();
        double maxPitch = pitchRange.getMaxPitch().getValue();

        // Built before setContentView and refreshUi; refreshUi hands it to the sensitivity
        // controller.
        pitchAnalyzer = new TunerProcessor(minPitch, maxPitch, settings.getBigFrameRate().getValue());

        setContentView(R.layout.activity_main);

        // refreshUi fills primaryViews, which setupDoubleTapSwitching then needs.
        refreshUi();
        setupDoubleTapSwitching();
        setupDrawer();

        // register GlobalLayoutListener
        final View rootView = findViewById(R.id.basicTunerView);
        // The listener runs once after layout, when the tuner view has a size for the button.
        if (rootView != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        // The coach marks start hidden; showCoachMarks reveals them.
        findViewById(R.id.coachMarksContainer).setVisibility(View.GONE);
        CoachMarkView coachMarkView =
                findViewById(R.id.coachMarkView);
        if (coachMarkView != null) {
            ImageButton button = findNavigationButton();
            if (button != null) {
                // Points the first coach mark at the toolbar's navigation button. The 16 dp
                // separation becomes pixels, 32 px at density 2.0.
                CoachMark coachMark =
                        coachMarkView.addCoachMark(0, button, CoachMark.Direction.East,
                                getString(R.string.open_setting_panel), null, 0);
                coachMark.setRadiusScale(0.8f);
                coachMark.setSeparation(16.0f * getResources().getDisplayMetrics().density);
            }
        }

        // A new install gets the welcome panel; otherwise the new-feature dialog is built and
        // shown.
        if (whatsNewTracker.isNewInstall()) {
            showWelcome();
        }
        else {
            // report changes
            NewFeatureDialog.FeatureDialogBuilder builder =
                    new NewFeatureDialog.FeatureDialogBuilder(this);
            builder.add(2020100, R.string.new_feature_2020100);
            builder.add(2020200, R.string.new_feature_2020200);
            builder.add(2030000, R.string.new_feature_2030000);
            builder.add(2030200, R.string.new_feature_2030200);
            builder.addFeature(2040000, R.string.new_feature_2040000,
                    AppContainer.getSettings().getAppearance().getOctaveStretchIndicator().getFullKey(), false);
            builder.add(2050000, R.string.new_feature_2050000);

            builder.show();
        }
    }

    /**
     * Stops capture and detaches the settings listener so later settings changes do not call into
     * this activity.
     */
    @Override
    protected void onDestroy() {
        stopCapture();
        AppContainer.getSettings().removeListener(settingsListener);
        super.onDestroy();
    }

    /**
     * Removes itself after the first pass, so sizing runs once; later changes go through
     * onConfigurationChanged.
     */
    @Override
    public void onGlobalLayout() {

        updateNoteSelectionLayout();

        // finish listening.
        final View rootView = findViewById(R.id.basicTunerView);
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Back closes the coach marks first and then the drawer; otherwise the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isCoachMarksVisible()) {
                dismissCoachMarks();
                return true;
            }

            if (isDrawerOpen()) {
                closeDrawer(true);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Settings and About open their screens and Help shows the staged coach marks; other items go
     * to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menuItemSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        else if (id == R.id.menuItemHelp) {
            showCoachMarks(true);
        }
        else if (id == R.id.menuItemAbout) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // All audio stops while paused. The paused flag is set so a permission result arriving
        // now does not start capture.
        stopTuningFork();
        stopMetronome();
        stopCapture();

        paused = true;
    }

    /**
     * The permission manager decides which request the result belongs to.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.dispatchResult(requestCode, permissions, grantResults);
    }

    /**
     * Read before the super call; onResume acts on it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        helpShown = inState.getBoolean("helpShown", false);
        super.onRestoreInstanceState(inState);
    }

    /**
     * Clears paused first so a grant can start listening, then does at most one thing: restore the
     * coach marks, reopen settings after a theme relaunch, or request audio when no drawer,
     * welcome panel or coach marks are showing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        paused = false;

        if (helpShown) {
            helpShown = false;
            showCoachMarks(false);
        }
        else if (showAdvancedSettings) {
            showAdvancedSettings = false;
            openDrawer();
            startActivity(new Intent(this, SettingsActivity.class));
        }
        else if (! isDrawerOpen() && ! isWelcomeVisible() && ! isCoachMarksVisible()) {
            requestAudioPermission();
        }
    }

    /**
     * Stores whether the coach marks are visible so onResume can show them again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("helpShown", isCoachMarksVisible());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops capture again here, since onPause already did but onStop can run on its own path.
     */
    @Override
    protected void onStop() {
        stopCapture();
        super.onStop();
    }

    /**
     * Quick setting entries in the drawer, each with a view id, a dialog factory and a locked
     * flag.
     */
    private static class QuickSettingItem {

        /**
         * Built once per process on first getItems call; the locked flags are read at that moment.
         */
        private static List<QuickSettingItem> items;

        final int viewId;
        final ItemViewFactory factory;
        final boolean locked;

        private interface ItemViewFactory {
            SettingDialogBase create(Context context);
        }

        static List<QuickSettingItem> getItems() {
            if (items == null) {
                initItems();
            }
            return items;
        }

        static void initItems() {
            items = new ArrayList<>();
            addItem(R.id.quickSettingItemConcertPitch,
                    TunerMainActivity::createConcertPitchView,
                    AppContainer.getSettings().getScale().getTemperament().getPitch().isLocked());

            addItem(R.id.quickSettingItemOctaveStretch,
                    StretchTuningSetting::new,
                    AppContainer.getSettings().getScale().getTemperament().getStretch().isLocked());

            addItem(R.id.quickSettingItemTransposition,
                    TranspositionSetting::new,
                    AppContainer.getSettings().getScale().getTranspositionOffset().isLocked());

            // The temperament item counts as locked when either its name or its key setting is
            // locked.
            addItem(R.id.quickSettingItemTemperament,
                    TemperamentSetting::new,
                    AppContainer.getSettings().getScale().getTemperament().getName().isLocked() ||
                            AppContainer.getSettings().getScale().getTemperament().getKey().isLocked());

            addItem(R.id.quickSettingItemNotation,
                    NotationSetting::new,
                    AppContainer.getSettings().getScale().getNoteLabel().getLanguage().isLocked());
        }

        static void addItem(int viewId, ItemViewFactory factory, boolean locked) {
            items.add(new QuickSettingItem(viewId, factory, locked));
        }

        QuickSettingItem(int viewId, ItemViewFactory factory, boolean locked) {
            this.viewId = viewId;
            this.factory = factory;
            this.locked = locked;
        }
    }
}
