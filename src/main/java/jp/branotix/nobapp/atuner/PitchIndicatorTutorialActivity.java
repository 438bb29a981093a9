/*
 * Walks the user through the tuner's pitch display as a fixed sequence of steps, each pairing an
 * explanatory string with a simulated detector result that is fed to the tuner view. onCreate
 * applies settings and theme, inflates the layout, builds the step list, wires the buttons and
 * shows step zero. Next and back find the current step's position in the list and move one step
 * either way. Each change fades the text out and back in, swapping the text at the midpoint and
 * applying the tuner state when the fade ends. The shared currentStep field is what navigation and
 * the button states are computed from.
 */
package jp.branotix.nobapp.atuner;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import java.util.ArrayList;
import java.util.List;

import app.music.theory.Temperament;
import app.settings.MathUtils;
import audio.spectrum.OnsetState;
import jp.branotix.nobapp.atuner.pro.R;

/**
 * Tutorial that explains the pitch indicator step by step.
 */
public class PitchIndicatorTutorialActivity extends AppCompatActivity {

    /**
     * contains informations showing to the user.
     */
    static class TutorialStep {
        final String text;
        /**
         * Index into the default temperament's pitches; every step built in buildSteps uses 57.
         */
        final int pitchIndex;
        /**
         * Detuning from that pitch in cents, where 1200 cents double the frequency.
         */
        final double centsOffset;
        /**
         * Chooses a rising onset with higher confidence, or a dropping onset with low confidence,
         * in createTunerState.
         */
        final boolean rising;
        /**
         * Passed to the tuner view to switch its in-tune colour on or off.
         */
        final boolean inTune;
        /**
         * Tuner view component to highlight; null for the steps that highlight none.
         */
        final BasicTunerView.AccentComponent accent;

        TutorialStep(String text, int pitchIndex, double centsOffset, boolean rising, boolean inTune,
                BasicTunerView.AccentComponent accent) {
            this.text = text;
            this.pitchIndex = pitchIndex;
            this.centsOffset = centsOffset;
            this.rising = rising;
            this.inTune = inTune;
            this.accent = accent;
        }
    }

    /**
     * Steps in display order, filled once by buildSteps. Positions come from indexOf, which
     * matches by identity here because TutorialStep does not override equals, and each addStep
     * call creates a new object.
     */
    private final List<TutorialStep> steps = new ArrayList<>();

    /**
     * Null until showStep(0) runs in onCreate; indexOf then returns -1 for it.
     */
    private TutorialStep currentStep = null;

    /**
     * Extra text appended to the last step by updateText; stays null until buildSteps runs.
     */
    private String closingText = null;

    private BasicTunerView tunerView;

    private TextView contentView;

    private ViewGroup closeButton;

    private ViewGroup nextButton;

    private ViewGroup backButton;

    /**
     * The text argument comes after the flags here, unlike in the TutorialStep constructor.
     */
    private void addStep(int pitchIndex, double centsOffset, boolean rising, boolean inTune, String text,
            BasicTunerView.AccentComponent accent) {
        steps.add(new TutorialStep(text, pitchIndex, centsOffset, rising, inTune, accent));
    }

    private void navigateUp() {
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Builds a detector result by hand so the tuner view can show a step without audio input. The
     * pitch at the step's index has its frequency multiplied by 2^(cents/1200); for -25 cents that
     * factor is about 0.9857 and for +25 about 1.0145, so a frequency f is shown as about 0.9857 f
     * or 1.0145 f.
     */
    private PitchDetector.Result createTunerState(TutorialStep step) {
        PitchDetector.Result state = new PitchDetector.Result(null, 0, 0);
        state.ready = true;
        state.onsetState = step.rising ? OnsetState.RISING : OnsetState.DROPPING;
        state.confidence = step.rising ? 0.5f : 0.1f;
        state.level = 0.2f;
        state.threshold = 0.4f;
        Temperament.Pitch position = Temperament.getDefault().positionOfIndex(step.pitchIndex);
        // Math.pow gives a double, which is cast to float before the frequency is scaled.
        position.setFrequency(position.frequency() * (float) Math.pow(2, step.centsOffset / 1200));
        state.frame = new PitchDetector.Frame(0L, (float) position.frequency(), 0f, 0f, 0f);
        return state;
    }

    /**
     * The order of the addStep calls is the order shown. All 11 steps use the same pitch index and
     * differ in cents offset (0, -25, +25, +5), highlighted component and flags. Only the first
     * step is not rising, and only the last is in tune.
     */
    private void buildSteps() {
        addStep(57, 0, false, false,
                getString(R.string.tutorial_no_pitch_detected), null);
        addStep(57, 0, true, false,
                getString(R.string.tutorial_any_pitch_detected), null);
        addStep(57, 0, true, false,
                getString(R.string.tutorial_pitch_selected_automatically),
                BasicTunerView.AccentComponent.NoteName);
        addStep(57, 0, true, false, getString(R.string.tutorial_octave_number),
                BasicTunerView.AccentComponent.Octave);
        addStep(57, 0, true, false, getString(R.string.tutorial_error_in_cent),
                BasicTunerView.AccentComponent.ErrorInCent);
        addStep(57, 0, true, false,
                getString(R.string.tutorial_frequency_in_hz), BasicTunerView.AccentComponent.Frequency);
        addStep(57, -25, true, false,
                getString(R.string.tutorial_when_pitch_is_low), BasicTunerView.AccentComponent.Rotor);
        addStep(57, 25, true, false,
                getString(R.string.tutorial_when_pitch_is_high), BasicTunerView.AccentComponent.Rotor);
        addStep(57, 25, true, false, getString(R.string.tutorial_error_bar),
                BasicTunerView.AccentComponent.ErrorBar);
        addStep(57, 5, true, false,
                getString(R.string.tutorial_pitch_approaches_in_tune), BasicTunerView.AccentComponent.Rotor);
        addStep(57, 0, true, true,
                getString(R.string.tutorial_pitch_in_tune), null);

        // getString needs the activity's resources, so this runs from onCreate and not in a field
        // initializer.
        closingText = getString(R.string.tutorial_tap_close_to_finish);
    }

    /**
     * The group gets the click listener, and its children are made non-clickable so that a tap on
     * a label or icon inside reaches the group's listener instead of being taken by the child.
     */
    private void bindButton(ViewGroup viewGroup, View.OnClickListener listener) {
        viewGroup.setOnClickListener(listener);
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            viewGroup.getChildAt(i).setClickable(false);
        }
    }

    private void setupButtons() {
        tunerView.enableFallbackNotation();

        bindButton(closeButton, (v) -> onCloseClick(v));
        bindButton(nextButton, (v) -> onNextClick(v));
        bindButton(backButton, (v) -> onBackClick(v));
    }

    private void onCloseClick(View view) {
        navigateUp();
    }

    private void onNextClick(View view) {
        goNext();
    }

    private void onBackClick(View view) {
        goBack();
    }

    /**
     * Out-of-range indexes are ignored, so next on the last step and back on the first do nothing.
     */
    private void showStep(int index) {
        if ((index < 0) || (index >= steps.size())) {
            return;
        }

        final TutorialStep step = steps.get(index);
        animateToStep(step);
    }

    private void animateToStep(TutorialStep step) {
        // Showing the step that is already current does not restart the animation.
        if (step == currentStep) {
            return;
        }

        // Set before the animation starts, so updateNavigation and any quick next/back taps
        // already see the new step while the text and tuner view change later.
        currentStep = step;

        // Alpha goes from 1 to 0 in 150 ms, then repeats once in reverse back to 1, 300 ms in all.
        // The repeat point is the moment the text is fully transparent.
        ObjectAnimator animator = ObjectAnimator.ofFloat(contentView, View.ALPHA.getName(),
                new float[] {1.0f, 0.0f});
        animator.setDuration(150);
        animator.setRepeatCount(1);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // The text is swapped while it is invisible, so the change is hidden by the fade.
                updateText(step);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The tuner view changes only once the text has faded back in.
                applyStep(step);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // do nothing
            }
        });

        animator.start();

        // Button states update at once and do not wait for the fade.
        updateNavigation();

        notifyTutorialShown();
    }

    /**
     * indexOf is -1 when no step is current, so this would show step 0; on the last step, index +
     * 1 equals the size and showStep ignores it.
     */
    private void goNext() {
        showStep(steps.indexOf(currentStep) + 1);
    }

    /**
     * On the first step this asks for index -1, which showStep rejects.
     */
    private void goBack() {
        showStep(steps.indexOf(currentStep) - 1);
    }

    /**
     * If the layout has a toolbar it becomes the action bar with an up arrow. Otherwise, any
     * action bar the window already has only gets the up arrow enabled.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Disabled buttons are dimmed to 25% opacity as well as made non-interactive.
     */
    private void setEnabledWithAlpha(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.25f);
    }

    private void updateText(TutorialStep step) {
        // Only the last step gets the closing text. An unknown step has index -1 and never counts
        // as last.
        if ((closingText != null) && (steps.indexOf(step) >= (steps.size() - 1))) {
            contentView.setText(String.format("%s\n\n%s", step.text, closingText));
        } else {
            contentView.setText(step.text);
        }
    }

    /**
     * Back is enabled above index 0 and next below the last index, and close is visible only on
     * the last step. With the 11 steps built here, close appears at index 10.
     */
    private void updateNavigation() {
        int index = steps.indexOf(currentStep);

        setEnabledWithAlpha(backButton, index > 0);
        setEnabledWithAlpha(nextButton, index < (steps.size() - 1));
        if (index == (steps.size() - 1)) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Accent and colour settings are applied before the data, so the new data is shown with them.
     */
    private void applyStep(TutorialStep step) {
        tunerView.setAccentComponent(step.accent);
        tunerView.setInTuneColorEnabled(step.inTune);
        tunerView.setData(createTunerState(step));
    }

    private void notifyTutorialShown() {
        // Runs on every step change and only passes this activity to MathUtils.initialize.
        MathUtils.initialize(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings have to be loaded before the theme is read from them.
        AppContainer.initSettings(this);

        // The theme is set before super.onCreate and setContentView, so the inflated layout uses
        // it.
        setTheme(AppContainer.getSettings().getAppearance()
                .getThemeIndex().getValue().styleResId);

        AppContainer.initThemeColors(this);

        // Theme colours are initialised before the layout is inflated, so they are ready when the
        // views are built.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pitch_indicator_tutorial);

        tunerView = findViewById(R.id.pitchIndicator);
        contentView = findViewById(R.id.textContent);
        closeButton = findViewById(R.id.tutorialCloseButton);
        nextButton = findViewById(R.id.tutorialNextButton);
        backButton = findViewById(R.id.tutorialBackButton);

        setupToolbar();

        // Steps are built before setupButtons and showStep(0), which need the views and the step
        // list.
        buildSteps();
        setupButtons();

        showStep(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow leaves the tutorial the same way the close button does.
        if (id == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
