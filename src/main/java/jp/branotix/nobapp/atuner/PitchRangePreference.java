/*
 * Settings entry that lets the user choose the lowest and highest note for analysis and stores
 * them as frequencies. Tapping it opens a dialog with two pitch selectors, loaded from the stored
 * frequencies and kept at least one note apart by updating each other's limits. OK turns the
 * chosen note indexes into boundary frequencies lying halfway, in cents, to the next note outward,
 * saves both in one batch and refreshes the summary. The summary converts the stored frequencies
 * back into note names and octaves. Instance state carries the two selector indexes.
 */
package jp.branotix.nobapp.atuner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import app.music.theory.NoteNaming;
import app.music.theory.Temperament;
import jp.branotix.nobapp.atuner.pro.R;

class PitchRangePreference extends Preference {

    /**
     * Read when the preference is constructed, so AppContainer's settings must already be
     * initialised.
     */
    private AppSettings.AnalysisSettings.PitchRange settings = AppContainer.getSettings().getAnalysis()
            .getPitchRange();

    private Temperament temperament = Temperament.getDefault();

    /**
     * Both selectors belong to the dialog last opened and stay null until the first dialog is
     * shown.
     */
    private PitchSelectorView minControl;

    private PitchSelectorView maxControl;

    /**
     * Each stored bound sits halfway in cents between the chosen note and its outer neighbour, so
     * the chosen notes themselves lie inside the range. For example, a lowest note at 5700 cents
     * with its lower neighbour at 5600 stores the frequency for 5650 cents.
     */
    private void savePitchRange() {
        int minPitchIndex = minControl.getPitchIndex();
        int maxPitchIndex = maxControl.getPitchIndex();
        double minCents = (temperament.centsOfIndex(minPitchIndex) + temperament.centsOfIndex(minPitchIndex - 1)) / 2;
        double maxCents = (temperament.centsOfIndex(maxPitchIndex) + temperament.centsOfIndex(maxPitchIndex + 1)) / 2;
        double minPitch = temperament.frequencyOf(minCents);
        double maxPitch = temperament.frequencyOf(maxCents);

        // Both bounds are written between beginBatch and endBatch, then saveNow persists them
        // before the summary is rebuilt from the stored values.
        settings.beginBatch();
        settings.getMinPitch().setValue(minPitch);
        settings.getMaxPitch().setValue(maxPitch);
        settings.endBatch(true);

        AppContainer.getSettings().saveNow();

        updateSummary();
    }

    private void showRangeDialog() {
        final View dialogView = View.inflate(getContext(), R.layout.view_pitch_range_editor, null);

        minControl = (PitchSelectorView) dialogView.findViewById(R.id.pitchRangeMinControl);
        maxControl = (PitchSelectorView) dialogView.findViewById(R.id.pitchRangeMaxControl);

        minControl.setTemperament(temperament);
        maxControl.setTemperament(temperament);

        double minPitch = settings.getMinPitch().getValue();
        double maxPitch = settings.getMaxPitch().getValue();

        // The stored bounds lie between notes, so the minimum's position is stepped up and the
        // maximum's stepped down, the opposite of the outward shift in savePitchRange.
        int minPitchIndex = temperament.positionFromFrequency(minPitch).stepUp().index();
        int maxPitchIndex = temperament.positionFromFrequency(maxPitch).stepDown().index();

        minControl.setPitchIndex(minPitchIndex);
        maxControl.setPitchIndex(maxPitchIndex);

        // The limits keep the minimum strictly below the maximum: the minimum can go up to max - 1
        // and the maximum down to min + 1.
        minControl.setUpperLimit(maxPitchIndex - 1);
        maxControl.setLowerLimit(minPitchIndex + 1);

        // Each change moves the other selector's limit, so the two selectors cannot cross while
        // the user adjusts them.
        minControl.setOnChangeListener(new PitchSelectorView.PitchChangeListener() {
            @Override
            public void onPitchChanged(int pitchIndex) {
                updateLabels(dialogView);
                maxControl.setLowerLimit(pitchIndex + 1);
            }
        });

        maxControl.setOnChangeListener(new PitchSelectorView.PitchChangeListener() {
            @Override
            public void onPitchChanged(int pitchIndex) {
                updateLabels(dialogView);
                minControl.setUpperLimit(pitchIndex - 1);
            }
        });

        updateLabels(dialogView);

        // Only OK saves; cancel leaves the stored range unchanged.
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePitchRange();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The labels are looked up in the dialog view on every change, and the default temperament is
     * used rather than the field.
     */
    private void updateLabels(View dialogView) {
        PitchLabelView minLabel = (PitchLabelView) dialogView.findViewById(R.id.pitchRangeMinLabel);
        PitchLabelView maxLabel = (PitchLabelView) dialogView.findViewById(R.id.pitchRangeMaxLabel);

        Temperament temperament = Temperament.getDefault();
        Temperament.Pitch minPitch = temperament.positionOfIndex(minControl.getPitchIndex());
        Temperament.Pitch maxPitch = temperament.positionOfIndex(maxControl.getPitchIndex());

        minLabel.setPitch(minPitch);
        maxLabel.setPitch(maxPitch);
    }

    /**
     * The format receives letters, accidental sign and octave for the lower note, then the same
     * three for the upper note.
     */
    private void updateSummary() {
        double minPitch = settings.getMinPitch().getValue();
        double maxPitch = settings.getMaxPitch().getValue();

        int minPitchIndex = temperament.positionFromFrequency(minPitch).stepUp().index();
        int maxPitchIndex = temperament.positionFromFrequency(maxPitch).stepDown().index();

        NoteNaming naming = AppContainer.getSettings().getScale().getNoteLabelSet();
        NoteNaming.NoteLabel minLabel = naming.getLabel(minPitchIndex);
        NoteNaming.NoteLabel maxLabel = naming.getLabel(maxPitchIndex);

        setSummary(String.format(Locale.getDefault(), getContext().getString(R.string.pitch_range_format),
                minLabel.letters, minLabel.accidentalSign, temperament.octaveOfIndex(minPitchIndex),
                maxLabel.letters, maxLabel.accidentalSign, temperament.octaveOfIndex(maxPitchIndex)));
    }

    /**
     * Each constructor fills the summary right away from the stored range.
     */
    public PitchRangePreference(Context context) {
        super(context);
        updateSummary();
    }

    public PitchRangePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateSummary();
    }

    public PitchRangePreference(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        updateSummary();
    }

    /**
     * No default value, because the range is kept in the app settings and not in the preference's
     * own storage.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return null;
    }

    /**
     * Nothing to restore here, for the same reason.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // do nothing
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state carries nothing of the base class.
        super.onRestoreInstanceState(BaseSavedState.EMPTY_STATE);
        // Writing the state into a fresh Parcel and rewinding it lets the two ints be read back
        // without a Creator. The array must have length 2 to match what was written: min index
        // first, then max, with -1 where no selector existed.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        int[] values = new int[2];
        parcel.readIntArray(values);
        parcel.recycle();
        // Selectors exist only after a dialog has been opened.
        if (minControl != null) {
            minControl.setPitchIndex(values[0]);
        }
        if (maxControl != null) {
            maxControl.setPitchIndex(values[1]);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The base state is dropped; the returned object carries only the two indexes.
        super.onSaveInstanceState();
        return new Parcelable() {

            // -1 when no dialog has been opened. Both values are taken when the object is created.
            private final int minIndex = minControl == null ? -1 : minControl.getPitchIndex();

            private final int maxIndex = maxControl == null ? -1 : maxControl.getPitchIndex();

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeIntArray(new int[] {minIndex, maxIndex });
            }
        };
    }

    /**
     * A tap on the entry always builds a new dialog with new selectors.
     */
    @Override
    protected void onClick() {
        showRangeDialog();
    }
}
