/*
 * A NumberPicker for choosing a transposition in steps. Its index order is reversed: index 0 is
 * the highest positive step, the middle index is 0, and the last index is the most negative step.
 * populateDisplayedValues rebuilds the labels from a NoteNaming and keeps the previously selected
 * step. getTransposition and setTransposition convert between steps and indexes.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import app.music.theory.NoteNaming;
import app.settings.MathUtils;

/**
 * 移調値を選べるピッカー UI。
 */
public final class TranspositionPicker extends NumberPicker {
    private int halfRange = 1;

    private void configureWheel() {
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setFocusableInTouchMode(false);
        setWrapSelectorWheel(false);
    }

    private int transpositionToIndex(int steps) {
        // Example with halfRange 12: there are 23 entries, and steps are clamped to ±11, so 3
        // becomes index 8, 0 becomes 11 and -11 becomes 22.
        int clamped = Math.max(-(halfRange - 1), Math.min((halfRange - 1), steps));
        return (halfRange - 1) - clamped;
    }

    private int indexToTransposition(int index) {
        return (halfRange - 1) - index;
    }

    public void populateDisplayedValues(NoteNaming naming, String currentLabelText) {
        // Read with the old range, before halfRange changes.
        int lastInitSteps = getTransposition();
        halfRange = naming.stepCount;
        // Example: a stepCount of 12 gives 23 entries, indexes 0 to 22.
        final int noteCount = 2 * halfRange - 1;
        setMinValue(0);
        setMaxValue(noteCount - 1);
        String[] displayedValues = new String[noteCount];
        for (int i = 0; i < displayedValues.length; ++i) {
            int steps = halfRange - 1 - i;
            if (steps == 0) {
                displayedValues[i] = currentLabelText;
            } else {
                // floorModInt maps negative steps into range, for example -3 with 12 gives 9.
                NoteNaming.NoteLabel label = naming.getLabel(MathUtils.floorModInt(steps, halfRange));
                String arrow = (steps > 0 ? "\u25b2 " : "\u25bc ");
                // A full-width space stands in for an empty accidental sign.
                String accidentalSign = (label.accidentalSign.isEmpty() ? "\u3000" : label.accidentalSign);
                displayedValues[i] = arrow + label.letters + accidentalSign;
            }
        }
        setDisplayedValues(displayedValues);
        // 表示値を入れ替えた後も以前の移調値を保つ
        setTransposition(lastInitSteps);
    }

    public TranspositionPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureWheel();
    }

    public int getTransposition() {
        return indexToTransposition(getValue());
    }

    public void setTransposition(int steps) {
        setValue(transpositionToIndex(steps));
    }
}
