/*
 * Maps the steps of a scale to printable note names in several naming languages, and draws those
 * names on a canvas. A static block registers a fixed set of namings in a shared list. Each naming
 * is built from a label array whose null gaps are filled from a neighbouring entry plus the
 * accidental's glyph. Callers fetch a naming with find or findDefault, then read wrapped labels
 * with getLabel. A NoteLabel can create a LabelRenderer, which measures its parts once with the
 * given paints and then draws the letters, the accidental and an optional octave number at offsets
 * from one anchor point.
 */
package app.music.theory;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class NoteNaming {
    /**
     * Registry filled only by register from the static block. find scans it in insertion order, so
     * the earliest entry wins when a query matches more than one.
     */
    private static List instances = new ArrayList();
    public final Accidental accidental;
    public final NoteLanguage language;
    /**
     * Filled by the constructor with one label per step, index 0 being C. After construction it
     * holds no nulls, and getLabel wraps any int index into it.
     */
    private final NoteLabel labels[];
    /**
     * Length of the label array given to the constructor; every shown registration passes 12.
     */
    public final int stepCount;

    /**
     * Holds the layout of one label: the x position of each part relative to the label's left
     * edge. These are computed once in the constructor, so each draw only calls drawText.
     */
    public static class LabelRenderer {
        /**
         * Chooses which point of the label is placed at the x passed to drawAligned. Left has no
         * case in the switch and so keeps an offset of 0.
         */
        public static enum Alignment {
            Left, SecondLetter, Accidental, Octave, Right, Center,
        }

        private final NoteLabel label;
        private final Paint firstPaint;  // mandatory
        private final Paint secondPaint; // mandatory
        private final Paint accidentalPaint; // mandatory
        private final Paint octavePaint; // optional
        public final float firstLetterWidth;
        public final float accidentalX;
        public final float octaveX;
        public final float rightX;
        public final float ascent;
        public final float accidentalAscent;
        public final float lineSpacing;

        LabelRenderer(NoteLabel label,
                      Paint firstPaint,
                      Paint secondPaint,
                      Paint accidentalPaint,
                      Paint octavePaint) {
            this.label = label;
            this.firstPaint = firstPaint;
            this.secondPaint = secondPaint;
            this.accidentalPaint = accidentalPaint;
            this.octavePaint = octavePaint;
            // label.letters must be non-empty, since substring(0, 1) throws on an empty string. A
            // one-letter label leaves the second part as an empty string.
            this.firstLetterWidth = firstPaint.measureText(label.letters.substring(0, 1));
            float secondLetterWidth = secondPaint.measureText(label.letters.substring(1));
            float accidentalSignWidth = accidentalPaint.measureText(label.accidentalSign);
            // The accidental is pulled back by a tenth of its own width so it slightly overlaps
            // the letters, and the octave starts 80% of the sign's width after that. Example:
            // letters 10 + 5 wide and a sign 10 wide give accidentalX 14 and octaveX 22.
            this.accidentalX = firstLetterWidth + secondLetterWidth
                    + -0.1f*accidentalSignWidth;
            this.octaveX = accidentalX + accidentalSignWidth*0.8f;
            // Without an octave paint the label ends where the octave would start. With one, room
            // for a single digit "0" is added, so a two-digit octave reaches past rightX.
            this.rightX = (octavePaint == null ? octaveX
                           : (octaveX + octavePaint.measureText("0")));
            Paint.FontMetrics metrics = firstPaint.getFontMetrics();
            // Android reports ascent as a negative distance above the baseline, so negating it
            // gives a positive height. lineSpacing adds the leading to that height.
            this.ascent = -metrics.ascent;
            this.accidentalAscent = -accidentalPaint.getFontMetrics().ascent;
            this.lineSpacing = metrics.leading - metrics.ascent;
        }

        private void drawAligned(Canvas canvas, Alignment alignment, float x, float y,
                                 Integer octave) {
            float offsetX = 0;
            switch (alignment) {
            case SecondLetter: offsetX = firstLetterWidth; break;
            case Accidental: offsetX = accidentalX; break;
            case Octave: offsetX = octaveX; break;
            case Right: offsetX = rightX; break;
            case Center: offsetX = rightX/2; break;
            }
            // Shifting x left by the chosen offset puts that anchor at the caller's x. Example:
            // Center with rightX 30 draws the label's left edge at x - 15.
            x -= offsetX;
            canvas.drawText(label.letters, 0, 1,
                            x, y, firstPaint);
            if (label.letters.length() > 1)
                canvas.drawText(label.letters, 1, label.letters.length(),
                                x+firstLetterWidth, y, secondPaint);
            // The sign's baseline moves down by the difference in ascents so that its top lines up
            // with the first letter's top: (y + accidentalAscent - ascent) - accidentalAscent
            // equals y - ascent.
            if (!label.accidentalSign.isEmpty())
                canvas.drawText(label.accidentalSign,
                                x + accidentalX, y + accidentalAscent - ascent, accidentalPaint);
            // The octave number is drawn only when an octave paint was supplied and an octave is
            // given.
            if (octavePaint != null && octave != null) {
                canvas.drawText(octave.toString(), x+octaveX, y, octavePaint);
            }
        }

        /**
         * Always anchors at the left edge. The int octave is boxed and never null, so the number
         * is drawn whenever an octave paint exists.
         */
        public void draw(Canvas canvas, float x, float y, int octave) {
            drawAligned(canvas, Alignment.Left, x, y, octave);
        }
    }

    /**
     * One note name, split into letters and an accidental sign. Equality and hashing use those two
     * fields, and text is their concatenation.
     */
    public static class NoteLabel {
        public final String letters;
        public final String accidentalSign;
        public final String text;

        NoteLabel(String letters, String accidentalSign) {
            this.letters = letters;
            // A null sign is stored as an empty string so that renderers and hasAccidentalSign can
            // call isEmpty on it.
            if (accidentalSign == null)
                this.accidentalSign = "";
            else {
                this.accidentalSign = accidentalSign;
                // Only the local parameter grows here: this.letters keeps the bare letters, while
                // text gets the sign appended.
                letters += accidentalSign;
            }
            this.text = letters;
        }

        public LabelRenderer createLayout(Paint firstPaint, Paint secondPaint, Paint accidentalPaint,
                                          Paint octavePaint) {
            return new LabelRenderer(this, firstPaint, secondPaint, accidentalPaint,
                                     octavePaint);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof NoteLabel))
                return false;
            NoteLabel otherNote = (NoteLabel) other;
            return this.letters.equals(otherNote.letters)
                    && this.accidentalSign.equals(otherNote.accidentalSign);
        }

        @Override
        public int hashCode() {
            // XOR of both string hashes; this agrees with equals, since both use only letters and
            // accidentalSign.
            return this.letters.hashCode() ^ this.accidentalSign.hashCode();
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    public static enum NoteLanguage {
        English("english"), German("german"), Dutch("dutch"), Italian("italian"),
        French("french");

        public static final NoteLanguage DEFAULT = English;

        public final String languageName;

        private NoteLanguage(String label) {
            this.languageName = label;
        }

        /**
         * Lowercases the input and compares it for an exact match with each languageName. Returns
         * null for an unknown name and throws NullPointerException for a null one.
         */
        public static NoteLanguage fromName(String languageName) {
            languageName = languageName.toLowerCase();
            for (NoteLanguage value : NoteLanguage.values())
                if (value.languageName.equals(languageName))
                    return value;
            return null;
        }
    }

    public static enum Accidental {
        Sharp("sharp", 1, "\u266F"), Flat("flat", -1, "\u266D");

        public static final Accidental DEFAULT = Sharp;

        public final String accidentalName;
        /**
         * Step shift from the natural note to the altered one: +1 raises and -1 lowers. The
         * constructor subtracts it to find the natural note that a gap borrows from.
         */
        public final int offset;
        public final String glyph;

        private Accidental(String accidentalName, int offset, String glyph) {
            this.accidentalName = accidentalName;
            this.offset = offset;
            this.glyph = glyph;
        }

        /**
         * Same lookup rules as NoteLanguage.fromName: a lowercased exact match, or null when
         * nothing matches.
         */
        public static Accidental fromName(String accidentalName) {
            accidentalName = accidentalName.toLowerCase();
            for (Accidental value : Accidental.values())
                if (value.accidentalName.equals(accidentalName))
                    return value;
            return null;
        }
    }

    static {
        // Nulls mark the altered steps. The same array serves both accidentals, so the sharp
        // naming fills index 1 from C and the flat naming fills it from D.
        String labels12[] = {
                "C", null, "D", null, "E", "F", null, "G", null, "A", null, "B",
        };
        register(NoteLanguage.English, Accidental.Sharp, labels12);
        register(NoteLanguage.English, Accidental.Flat, labels12);

        // Every German and Dutch entry is spelled out, so these namings carry no accidental glyph
        // and differ only in the listed names.
        register(NoteLanguage.German, Accidental.Sharp,
                 "C Cis D Dis E F Fis G Gis A Ais H".split(" "));
        register(NoteLanguage.German, Accidental.Flat,
                 "C Des D Es E F Ges G As A B H".split(" "));

        register(NoteLanguage.Dutch, Accidental.Sharp,
                 "C Cis D Dis E F Fis G Gis A Ais B".split(" "));
        register(NoteLanguage.Dutch, Accidental.Flat,
                 "C Des D Es E F Ges G As A Bes B".split(" "));


        String labelsFixDo12[] = {
                "Do", null, "Re", null, "Mi", "Fa", null, "Sol", null, "La", null, "Si",
        };
        register(NoteLanguage.Italian, Accidental.Sharp, labelsFixDo12);
        register(NoteLanguage.Italian, Accidental.Flat, labelsFixDo12);

        String labelsMovDo12[] = {
                "Ut", null, "R\u00e9", null, "Mi", "Fa", null, "Sol", null, "La", null, "Si",
        };
        register(NoteLanguage.French, Accidental.Sharp, labelsMovDo12);
        register(NoteLanguage.French, Accidental.Flat, labelsMovDo12);
    }

    private static void register(NoteLanguage language, Accidental accidental,
                                 String[] labels) {
        // Rejects a second naming with the same step count, language and accidental. Because
        // accidental is non-null here, find matches it exactly.
        if (find(labels.length, language, accidental) != null)
            throw new AssertionError("Duplicate instances");
        instances.add(new NoteNaming(language, accidental, labels));
    }

    /**
     * Construct a letter labeling for a scale.
     * @param labels The labeling sequence. labels[0] corresponds to the C note.
     *               If accidental is non-null, then 'labels' may contain null at some positions.
     * @param accidental If given, any null entry in labels takes the entry shifted by the
     *                   accidental's offset, followed by the accidental's glyph.
     */
    NoteNaming(NoteLanguage language, Accidental accidental, String[] labels) {
        this.stepCount = labels.length;
        this.language = language;
        this.accidental = accidental;

        this.labels = new NoteLabel[this.stepCount];
        for (int i = 0; i < labels.length; ++i) {
            String letters = labels[i];
            String accidentalSign = null;
            if (letters == null) {
                if (accidental == null)
                    throw new AssertionError("Null label is not allowed unless accidentalSign is given");
                // Example for 12 steps: a null at index 1 with Sharp (offset 1) borrows index 0,
                // giving C plus the sharp glyph. With Flat (offset -1) it borrows index 2, giving
                // D. floorMod wraps index 11 - (-1) back to 0.
                int index = floorMod(i - accidental.offset, this.stepCount);
                letters = labels[index];
                if (letters == null)
                    throw new AssertionError("labels[" + i + "] and labels[" + index + "] are both null");
                accidentalSign = accidental.glyph;
            }
            this.labels[i] = new NoteLabel(letters, accidentalSign);
        }
    }

    public static NoteNaming find(int stepCount, NoteLanguage language, Accidental accidental) {
        for (Object obj : instances) {
            NoteNaming naming = (NoteNaming) obj;
            // A null accidental matches any accidental, so the first registered naming for that
            // language wins. For example, find(12, German, null) returns the Sharp one.
            if (naming.stepCount == stepCount && naming.language == language
                    && (naming.accidental == accidental || accidental == null))
                return naming;
        }
        return null;
    }

    public static NoteNaming findDefault(int stepCount) {
        return find(stepCount, NoteLanguage.DEFAULT, Accidental.DEFAULT);
    }

    public static NoteNaming[] getAll() {
        // Copies the registry into a new array in registration order, so callers cannot change the
        // list through the result.
        NoteNaming array[] = new NoteNaming[instances.size()];
        int n = 0;
        for (Object obj : instances)
            array[n++] = (NoteNaming) obj;
        return array;
    }

    public NoteLabel getLabel(int index) {
        // Wraps any int, negatives included: with 12 steps, -1 gives index 11 and 13 gives index
        // 1.
        return this.labels[floorMod(index, this.stepCount)];
    }

    public final NoteLabel getLabelOffset(int index, int offset) {
        // Subtracts offset before wrapping, so index 0 with offset 3 reads the label at step 9.
        return getLabel(index - offset);
    }

    public boolean hasAccidentalSign() {
        // True when any step shows an accidental sign. It is false for the German and Dutch
        // namings, whose gaps are all spelled out.
        for (NoteLabel label : this.labels)
            if (!label.accidentalSign.isEmpty())
                return true;
        return false;
    }

    public boolean hasMultiLetterLabel() {
        // True when any label has more than one letter, such as German Cis or Italian Do. It is
        // false for English, whose names are single letters.
        for (NoteLabel label : labels)
            if (label.letters.length() > 1)
                return true;
        return false;
    }

    private static int floorMod(int a, int b) {
        // Java's % keeps the sign of a, so a negative remainder is moved into range: floorMod(-1,
        // 12) first gives -1, then 11. A b of 0 throws ArithmeticException.
        int result = a % b;
        if ((b > 0) ? (result < 0) : (result > 0))
            result += b;
        return result;
    }
}
