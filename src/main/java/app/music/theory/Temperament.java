/*
 * Maps musical positions, measured in octaves, to frequencies for twelve-step tunings, and keeps a
 * static registry that creates tunings by name. The static block registers fifteen concrete
 * tunings in a LinkedHashMap keyed by class. TemperamentRegistry.create looks up a name and calls
 * that entry's factory, falling back to equal tuning when the name is unknown. Every concrete
 * tuning extends GeneratedTemperament, which turns a table of per-step offsets in cents into step
 * positions and midpoint bounds; FifthTemperament derives that table from twelve fifth widths.
 * Pitch objects are mutable positions that route every conversion through their owning
 * Temperament, whose frequencyOf and frequencyToCents invert each other around reference index 57.
 */
package app.music.theory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.settings.MathUtils;

/**
 * Abstract Java implementation of 12-note-per-octave tuning systems.
 */

public abstract class Temperament {

    static {
        // Every registration passes 12 as rootOffset and 57 as the divisions value, in that
        // parameter order, and only the equal tuning is registered with pure set to false. Each
        // factory forwards its three arguments unchanged to the matching constructor. A repeated
        // name makes register throw AssertionError, which would abort initialisation of
        // Temperament itself.
        TemperamentRegistry.register(EqualTemperament.class, "Equal12", 12, 57, false,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new EqualTemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(PureMajorTemperament.class, "PureMajor", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new PureMajorTemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(PureMinorTemperament.class, "PureMinor", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new PureMinorTemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(PythagoreanTemperament.class, "Pythagorean", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new PythagoreanTemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        // This name contains a slash and a digit; create matches names with String.equals, so
        // callers must pass it exactly as written here.
        TemperamentRegistry.register(QuarterCommaMeantone.class, "1/4CommaMeantone", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new QuarterCommaMeantone(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(WerckmeisterIIITemperament.class, "WerckmeisterIII", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new WerckmeisterIIITemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(WerckmeisterIVTemperament.class, "WerckmeisterIV", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new WerckmeisterIVTemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(WerckmeisterVTemperament.class, "WerckmeisterV", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new WerckmeisterVTemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(YoungITemperament.class, "YoungI", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new YoungITemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(YoungIITemperament.class, "YoungII", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new YoungIITemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(KirnbergerITemperament.class, "KirnbergerI", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new KirnbergerITemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(KirnbergerIITemperament.class, "KirnbergerII", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new KirnbergerIITemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(KirnbergerIIITemperament.class, "KirnbergerIII", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new KirnbergerIIITemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(VallottiTemperament.class, "Vallotti", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new VallottiTemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });

        TemperamentRegistry.register(KellnerTemperament.class, "Kellner", 12, 57, true,
                new TemperamentRegistry.Factory() {
                    @Override
                    public Temperament create(double _frequencyKey49, double _octaveStretch, int tuningReferenceKey) {
                        return new KellnerTemperament(_frequencyKey49, _octaveStretch, tuningReferenceKey);
                    }
                });
    }

    /**
     * Stays null until the first getDefault call, which fills it and then reuses it.
     */
    private static Temperament defaultInstance = null;

    /**
     * Stores the values as given; GeneratedTemperament passes keyOffset already wrapped with
     * MathUtils.floorModInt against its step count.
     */
    protected Temperament(double baseFrequency, double octaveStretch, int keyOffset) {
        this.baseFrequency = baseFrequency;
        this.octaveStretch = octaveStretch;

        this.referenceKey = keyOffset;
    }

    private final double baseFrequency;
    /**
     * Widens every octave: frequencyOf and frequencyToCents use the exponent factor 1 +
     * octaveStretch / 1200, so a value of 12 makes one position unit span a ratio of 2^1.01
     * instead of 2.
     */
    public final double octaveStretch;

    private final int referenceKey;

    public abstract int getStepCount();

    /**
     * Positions here are whole octaves plus a fraction, not hundredths of a semitone: in equal
     * tuning, index 57 maps to 4.75.
     */
    public abstract double centsOfIndex(int index);

    /**
     * Returns the index of the nearest step, not the one below; floorStep, ceilStep, octaveOf and
     * wrappedStepOf all start from it.
     */
    public abstract int indexOfCents(double cents);

    /**
     * Frequency at position 0; frequencyOf multiplies it by a stretched power of two.
     */
    abstract double pitchScale();

    /**
     * keyIndex is not range-checked: with twelve steps indexOf(4, 9) is 57, and indexOf(4, 12)
     * equals indexOf(5, 0).
     */
    public int indexOf(int octave, int keyIndex) {
        return octave * getStepCount() + keyIndex;
    }

    /**
     * Position 0, whose frequency is pitchScale().
     */
    public Pitch origin() {
        return new Pitch(0);
    }

    /**
     * Read from the class's registry entry, so it throws IllegalArgumentException for a subclass
     * that was never registered.
     */
    public boolean isPure() {
        return registration().isPure();
    }

    /**
     * A mutable position in octaves tied to the enclosing Temperament. stepUp and stepDown return
     * new objects, while the set, snap and round methods overwrite cents in place.
     */
    public class Pitch {
        public Pitch(double cents) {
            this.cents = cents;
        }

        public double cents;

        /**
         * Goes through ceilStep, which returns the step at or above the position, so a pitch
         * already on a step gets a new Pitch at that same step.
         */
        public Pitch stepUp() {
            return new Pitch(ceilStep(this.cents));
        }

        /**
         * Positive when this pitch lies above the given step's position, in octaves.
         */
        public double deviationFromStep(int step) {
            return Temperament.this.deviationFromStep(this.cents, step);
        }

        public Pitch stepDown() {
            return new Pitch(floorStep(this.cents));
        }

        public double frequency() {
            return frequencyOf(this.cents);
        }

        /**
         * Both this and octave() go through the nearest index, so a position just under an octave
         * boundary, such as 4.97 in equal tuning, reports step 0 and octave 5.
         */
        public int stepIndex() {
            return wrappedStepOf(this.cents);
        }

        public int octave() {
            return octaveOf(this.cents);
        }

        public int index() {
            return indexOfCents(this.cents);
        }

        /**
         * Inverse of frequency(): in the default tuning, setting 880 gives 5.75.
         */
        public void setFrequency(double frequency) {
            this.cents = frequencyToCents(frequency);
        }

        public void set(Pitch other) {
            this.cents = other.cents;
        }

        public void setStep(int index) {
            this.cents = centsOfIndex(index);
        }

        /**
         * Moves to the position of the nearest step, using the enclosing temperament's midpoints.
         */
        public void snapToStep() {
            this.cents = Temperament.this.nearestStep(cents);
        }

        /**
         * precision is treated as a step index, not as decimal places; see roundToGrid for the
         * arithmetic.
         */
        public void roundTo(int precision) {
            this.cents = Temperament.this.roundToGrid(cents, precision);
        }

        public Temperament getTemperament() {
            return Temperament.this;
        }
    }

    /**
     * One entry per registered tuning class, holding its name, flags and factory. The static map
     * holds every entry in registration order, which sets the search order of findByName and
     * isRegistered.
     */
    public static final class TemperamentRegistry {
        /**
         * Filled on the first getIntervals call, then the same array is returned every time, so a
         * change made by one caller is seen by later callers.
         */
        private NoteNaming[] intervalCache = null;
        private static final LinkedHashMap<Class, TemperamentRegistry> registry = new LinkedHashMap<>();

        public interface Factory {
            public Temperament create(double frequencyKey49, double octaveStretch, int tuningReferenceKey);
        }

        final Class type;
        final String name;
        final int divisions, rootOffset;
        final boolean pure;
        final Factory factory;

        /**
         * Protected; the shown code creates entries only through register, which keeps names
         * unique.
         */
        protected TemperamentRegistry(Class type, String name, int rootOffset, int divisions, boolean pure, Factory factory) {
            this.type = type;
            this.name = name;
            this.rootOffset = rootOffset;
            this.divisions = divisions;
            this.pure = pure;
            this.factory = factory;
        }

        /**
         * Collects every NoteNaming whose stepCount equals rootOffset, 12 for all shown
         * registrations, in NoteNaming.getAll order. When nothing matches, a zero-length array is
         * cached, and findInterval then returns null.
         */
        public NoteNaming[] getIntervals() {
            if (intervalCache == null) {
                List list = new ArrayList<>();
                for (NoteNaming interval : NoteNaming.getAll())
                    if (interval.stepCount == getRootOffset())
                        list.add(interval);

                intervalCache = new NoteNaming[list.size()];
                list.toArray(intervalCache);
            }
            return intervalCache;
        }

        /**
         * Calls the factory on each call; every factory registered here constructs a new object.
         */
        public final Temperament build(final double frequencyKey49, final double octaveStretch, final int tuningReferenceKey) {
            return factory.create(frequencyKey49, octaveStretch, tuningReferenceKey);
        }

        /**
         * An unknown or null name falls back to the equal tuning, because the
         * IllegalArgumentException from findByName is caught. For example, create("Vallotti", 440,
         * 0, 0) builds a VallottiTemperament, while "vallotti" builds an EqualTemperament because
         * matching is case-sensitive.
         */
        public static Temperament create(String name, double frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            TemperamentRegistry reg;
            // Loads Temperament, whose static block fills the registry, before the name is looked up.
            Temperament.defaultRegistration();
            try {
                reg = findByName(name);
            } catch (IllegalArgumentException ex) {
                reg = Temperament.defaultRegistration();
            }
            return reg.build(frequencyKey49, octaveStretch, tuningReferenceKey);
        }

        /**
         * Applies four rules in order and returns the first hit. The rules are: same language and
         * same accidental (a null accidental matches any); same language; same accidental;
         * otherwise the first interval. It returns null only when getIntervals is empty.
         */
        public NoteNaming findInterval(NoteNaming.NoteLanguage language, NoteNaming.Accidental accidental) {
            NoteNaming[] intervals = getIntervals();
            if (intervals.length == 0)
                return null;

            for (NoteNaming interval : intervals)
                if (interval.language == language && (interval.accidental == accidental || accidental == null))
                    return interval;

            for (NoteNaming interval : intervals)
                if (interval.language == language)
                    return interval;

            for (NoteNaming interval : intervals)
                if (interval.accidental == accidental)
                    return interval;

            return intervals[0];
        }

        /**
         * Looks up the exact runtime class, so a subclass of a registered class is not found and
         * this throws.
         */
        public static TemperamentRegistry forClass(Class temperamentClass) {
            if (!registry.containsKey(temperamentClass))
                throw new IllegalArgumentException(temperamentClass.getName() + " is not registered");

            return registry.get(temperamentClass);
        }

        /**
         * Linear scan in registration order; the first matching name wins, and add already keeps
         * names unique.
         */
        private static TemperamentRegistry findByName(String name) {
            for (TemperamentRegistry reg : registry.values())
                if (reg.getName().equals(name))
                    return reg;

            throw new IllegalArgumentException(name + " is not registered");
        }

        /**
         * Same scan as findByName, but it answers false instead of throwing.
         */
        static boolean isRegistered(String name) {
            for (TemperamentRegistry reg : registry.values())
                if (reg.getName().equals(name))
                    return true;

            return false;
        }

        static void register(Class classObject, String name, int rootOffset, int subDivisions, boolean pure, Factory factory) {
            TemperamentRegistry.add(new TemperamentRegistry(classObject, name, rootOffset, subDivisions, pure, factory));
        }

        /**
         * The duplicate check compares names only, while the map is keyed by class; put would
         * replace an existing entry for the same class under a new name.
         */
        private static void add(TemperamentRegistry reg) {
            if (isRegistered(reg.getName()))
                throw new AssertionError(reg.getName() + " is already registered");

            registry.put(reg.getType(), reg);
        }

        /**
         * Returns the value register received as subDivisions, 57 for every shown registration.
         */
        public final int getDivisions() {
            return divisions;
        }

        public final String getName() {
            return name;
        }

        public final Class getType() {
            return type;
        }

        public final boolean isPure() {
            return pure;
        }

        /**
         * Returns 12 for every shown registration; getIntervals filters note names on it.
         */
        public final int getRootOffset() {
            return rootOffset;
        }
    }

    /**
     * Builds the equal tuning once, with 440 at the reference index, no stretch and key offset 0,
     * and returns that same instance on later calls.
     */
    public static Temperament getDefault() {
        if (defaultInstance == null)
            defaultInstance = defaultRegistration().build(440, 0, 0);

        return defaultInstance;
    }

    /**
     * Finds the nearest step and moves one index up when that step lies below the input. In equal
     * tuning, 4.76 is nearest to index 57 at 4.75, which is below, so the result is index 58 at
     * about 4.833. An input exactly on a step returns that step.
     */
    public final double ceilStep(double cents) {
        int index = indexOfCents(cents);
        double f = centsOfIndex(index);

        return f >= cents ? f : centsOfIndex(index + 1);
    }

    /**
     * The result is in the same octave units as cents.
     */
    public final double deviationFromStep(double cents, int step) {
        return cents - centsOfIndex(step);
    }

    @Override
    public int hashCode() {
        // Mixes with XOR the same four values that equals compares.
        return getClass().hashCode() ^
                Double.valueOf(getBaseFrequency()).hashCode() ^
                Double.valueOf(octaveStretch).hashCode() ^
                getKeyOffset();
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same runtime class, so two tunings with identical numbers but
        // different classes are unequal; the doubles are compared with plain !=.
        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        Temperament other = (Temperament) obj;
        if (this.getBaseFrequency() != other.getBaseFrequency())
            return false;

        if (this.octaveStretch != other.octaveStretch)
            return false;

        if (this.getKeyOffset() != other.getKeyOffset())
            return false;

        return true;
    }

    /**
     * Delegates to the class's registry entry, so every instance of one class shares the same
     * interval list and fallback rules.
     */
    public NoteNaming findInterval(NoteNaming.NoteLanguage language, NoteNaming.Accidental accidental) {
        return registration().findInterval(language, accidental);
    }

    /**
     * Throws IllegalArgumentException if getClass() was never registered.
     */
    public final TemperamentRegistry registration() {
        return TemperamentRegistry.forClass(getClass());
    }

    /**
     * The equal tuning entry. create also calls this to force class loading and uses it as the
     * fallback for unknown names.
     */
    public static TemperamentRegistry defaultRegistration() {
        return TemperamentRegistry.forClass(EqualTemperament.class);
    }

    /**
     * Round trip through the nearest index: 4.76 in equal tuning becomes 4.75.
     */
    public final double nearestStep(double cents) {
        return centsOfIndex(indexOfCents(cents));
    }

    /**
     * Mirror of ceilStep. For 4.76 in equal tuning, the nearest step 4.75 is not above, so it is
     * returned. For 4.74 the nearest step is still 4.75, which is above, so index 56 at about
     * 4.667 is returned.
     */
    public final double floorStep(double cents) {
        int index = indexOfCents(cents);
        double f = centsOfIndex(index);
        return f <= cents ? f : centsOfIndex(index - 1);
    }

    /**
     * Same as centsOfIndex(indexOf(octave, step)), with no range check on step.
     */
    public final double centsOfStep(int octave, int step) {
        return centsOfIndex(octave * getStepCount() + step);
    }

    /**
     * In the default tuning pitchScale is 440 / 2^4.75, about 16.35, so position 4.75 gives 440
     * and 5.75 gives 880. A nonzero octaveStretch scales the exponent, not the result.
     */
    public final double frequencyOf(final double cents) {
        final double scale = 1 + octaveStretch / 1200;
        return pitchScale() * Math.pow(2, scale * cents);
    }

    /**
     * In the default tuning, octave 4 step 9 is index 57 and returns 440.
     */
    public final double frequencyAtStep(int octave, int step) {
        return frequencyAtIndex(indexOf(octave, step));
    }

    public final double frequencyAtIndex(int index) {
        return frequencyOf(centsOfIndex(index));
    }

    public final double getBaseFrequency() {
        return baseFrequency;
    }

    /**
     * Snaps to the nearest position that differs from step divisions of octave 0 by a whole number
     * of octaves. In equal tuning with divisions 9, a is 0.75: 4.6 gives floor(4.35) + 0.75 =
     * 4.75, and 4.2 gives floor(3.95) + 0.75 = 3.75.
     */
    public final double roundToGrid(double cents, int divisions) {
        double a = centsOfStep(0, divisions);
        return Math.floor(cents - a + 0.5) + a;
    }

    public final int getKeyOffset() {
        return referenceKey;
    }

    /**
     * Returns the exact step position wrapped in a new Pitch.
     */
    public final Pitch positionOfIndex(int index) {
        return positionAt(centsOfIndex(index));
    }

    /**
     * Wraps the value as given, without snapping it to a step.
     */
    public final Pitch positionAt(double cents) {
        return new Pitch(cents);
    }

    /**
     * Uses the nearest index, so 4.97 in equal tuning counts as octave 5 even though its whole
     * part is 4.
     */
    public final int octaveOf(double cents) {
        int index = indexOfCents(cents);
        return MathUtils.floorDivide(index, getStepCount());
    }

    /**
     * Floors the real quotient, so index -1 gives octave -1 rather than 0.
     */
    public final int octaveOfIndex(int index) {
        return (int) Math.floor(((double) index) / getStepCount());
    }

    public final int wrappedStepOf(double cents) {
        return wrapStep(indexOfCents(cents));
    }

    /**
     * Folds an index into a step number within one octave; with twelve steps, 57 becomes 9.
     */
    public final int wrapStep(int index) {
        return MathUtils.floorModInt(index, getStepCount());
    }

    /**
     * Inverse of frequencyOf: divides out pitchScale, takes the base-2 log, then removes the
     * stretch factor.
     */
    public final double frequencyToCents(double frequency) {
        double scale = 1 + octaveStretch / 1200;

        double ratio = frequency / pitchScale();
        return MathUtils.log2(ratio) / scale;
    }

    public final Pitch positionFromFrequency(double frequency) {
        return new Pitch(frequencyToCents(frequency));
    }

    /**
     * Builds a tuning from twelve fifth widths listed in circle-of-fifths order, and converts them
     * to per-step cent offsets from equal tuning before GeneratedTemperament sees them. In every
     * subclass shown, the twelve widths multiply to 2^7 in exact arithmetic, which is seven
     * octaves, so the chain closes.
     */
    abstract static class FifthTemperament extends GeneratedTemperament {
        /**
         * Divides natural logs to turn them into base-2 logs.
         */
        static final double LOG_2 = Math.log(2);

        /**
         * Turns each ratio in [1, 2) into cents with 1200 * log2 and subtracts the equal-tuning
         * value 100 * i. For the Pythagorean chain, position 7 holds 1.5, giving about 701.955 -
         * 700 = 1.955, and position 2 holds 1.125, giving about 3.91.
         */
        private static double[] toCentOffsets(double[] fifthWidths, int rootOffset) {
            double[] fifths = computeRatios(fifthWidths, rootOffset);

            double[] offsets = new double[12];
            for (int i = 0; i < 12; i++)
                offsets[i] = Math.log(fifths[i]) * 1200 / LOG_2 - i * 100;

            return offsets;
        }

        /**
         * Walks the circle of fifths from rootOffset. Each step moves the chromatic position by 7
         * and multiplies by the width stored for the position just left, so the position 7k places
         * past the start gets the product of the first k widths. With rootOffset 0 and pure
         * fifths, position 7 gets 1.5 and position 2 gets 2.25.
         */
        private static double[] computeRatios(double[] chain, int rootOffset) {
            int index = MathUtils.floorModInt(rootOffset, chain.length);
            double[] fifthWidths = reorderByFifths(chain);

            double[] ratios = new double[12];
            double pitch = 1;
            for (int i = 0; i < 12; i++) {
                ratios[index] = pitch;
                pitch *= fifthWidths[index];
                index = MathUtils.floorModInt(index + 7, 12);
            }

            // Dividing by ratios[0] makes position 0 exactly 1 whatever position the walk started
            // at.
            double base = ratios[0];
            for (int i = 0; i < 12; i++) {
                ratios[i] /= base;
                // n is the power of two that brings the ratio into [1, 2): 2.25 gives n =
                // ceil(-1.17) = -1 and becomes 1.125, while 1.5 gives n = 0 and stays.
                int n = (int) Math.ceil(-Math.log(ratios[i]) / LOG_2);
                ratios[i] *= Math.pow(2, n);
            }

            return ratios;
        }

        static double power(double i, double j) {
            return Math.pow(i, j);
        }

        // Moves entry i to position 7 * i (mod 12).
        private static double[] reorderByFifths(double[] intervals) {
            // Because 7 and 12 share no factor, j visits every one of the twelve slots exactly
            // once, so none keeps its initial zero.
            double[] reordered = new double[12];
            int j = 0;
            for (int i = 0; i < 12; i++) {
                reordered[j] = intervals[i];
                j += 7;
                j = MathUtils.floorModInt(j, 12);
            }
            return reordered;
        }

        /**
         * About 1.01364: twelve pure fifths compared with seven octaves.
         */
        static final double PYTHAGOREAN_COMMA = power(3.0 / 2.0, 12) / power(2, 7);
        /**
         * 81/80, about 1.0125: four pure fifths, lowered two octaves, compared with a pure major
         * third.
         */
        static final double SYNTONIC_COMMA = power(3.0 / 2.0, 4) / 4 / (5.0 / 4.0);
        /**
         * About 1.00113: the Pythagorean comma divided by the syntonic comma.
         */
        static final double COMMA_DIFFERENCE = PYTHAGOREAN_COMMA / SYNTONIC_COMMA;
        /**
         * About 1.4953; four such fifths multiply to 5, which is a pure major third two octaves
         * up.
         */
        static final double QUARTER_ROOT_FIVE = power(5, 0.25);

        /**
         * Always uses reference index 57. keyOffset serves as the start of the walk in
         * computeRatios, and GeneratedTemperament also wraps it and rotates the offsets by it.
         */
        FifthTemperament(double frequencyKey49, double octaveStretch, int keyOffset, double[] intervals) {
            super(frequencyKey49, 57, octaveStretch, keyOffset, toCentOffsets(intervals, keyOffset));
        }
    }

    public static final class EqualTemperament extends GeneratedTemperament {
        public EqualTemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            // Zero offsets put step i at exactly i / 12, so the midpoints are (2i + 1) / 24 and
            // index 57 sits at 4.75.
            super(_frequencyKey49, 57, octaveStretch, tuningReferenceKey, new double[12]);
        }
    }

    public static final class PureMajorTemperament extends FifthTemperament {
        /**
         * Eight pure fifths, three narrowed by the syntonic comma at entries 2, 5 and 10, and
         * entry 8 set to 3 / (5/4)^3, about 1.536. The twelve multiply to 2^7.
         */
        private static double[] pureMajorRatios() {
            double[] ratios = new double[12];

            ratios[0] = 3.0 / 2.0;
            ratios[1] = 3.0 / 2.0;
            ratios[2] = 3.0 / 2.0 / SYNTONIC_COMMA;
            ratios[3] = 3.0 / 2.0;
            ratios[4] = 3.0 / 2.0;
            ratios[5] = 3.0 / 2.0 / SYNTONIC_COMMA;
            ratios[6] = 3.0 / 2.0;
            ratios[7] = 3.0 / 2.0;
            ratios[8] = 3.0 / power(5.0 / 4.0, 3);
            ratios[9] = 3.0 / 2.0;
            ratios[10] = 3.0 / 2.0 / SYNTONIC_COMMA;
            ratios[11] = 3.0 / 2.0;

            return ratios;
        }

        public PureMajorTemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            super(_frequencyKey49, octaveStretch, tuningReferenceKey, pureMajorRatios());
        }
    }

    public static final class PureMinorTemperament extends FifthTemperament {
        public PureMinorTemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            super(_frequencyKey49, octaveStretch, tuningReferenceKey, pureMinorRatios());
        }

        /**
         * Same parts as the pure major chain in other places: the narrowed fifths are entries 2, 7
         * and 10, and the wide one is entry 5.
         */
        private static double[] pureMinorRatios() {
            double[] ratios = new double[12];

            ratios[0] = 3.0 / 2.0;
            ratios[1] = 3.0 / 2.0;
            ratios[2] = 3.0 / 2.0 / SYNTONIC_COMMA;
            ratios[3] = 3.0 / 2.0;
            ratios[4] = 3.0 / 2.0;
            ratios[5] = 3.0 / power(5.0 / 4.0, 3);
            ratios[6] = 3.0 / 2.0;
            ratios[7] = 3.0 / 2.0 / SYNTONIC_COMMA;
            ratios[8] = 3.0 / 2.0;
            ratios[9] = 3.0 / 2.0;
            ratios[10] = 3.0 / 2.0 / SYNTONIC_COMMA;
            ratios[11] = 3.0 / 2.0;

            return ratios;
        }
    }

    public static final class PythagoreanTemperament extends FifthTemperament {
        public PythagoreanTemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            // Eleven pure fifths, with entry 8 narrowed by the whole Pythagorean comma so the
            // chain closes.
            super(_frequencyKey49, octaveStretch, tuningReferenceKey,
                    new double[]{
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2 / PYTHAGOREAN_COMMA,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2
                    });
        }
    }

    public static final class QuarterCommaMeantone extends FifthTemperament {
        public QuarterCommaMeantone(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            super(_frequencyKey49, octaveStretch, tuningReferenceKey, quarterCommaRatios());
        }

        /**
         * Eleven entries of 5^(1/4). Entry 8, 2^7 / 5^2.75, is exactly what the other eleven leave
         * to reach 2^7.
         */
        private static double[] quarterCommaRatios() {
            double[] ratios = new double[12];

            ratios[0] = QUARTER_ROOT_FIVE;
            ratios[1] = QUARTER_ROOT_FIVE;
            ratios[2] = QUARTER_ROOT_FIVE;
            ratios[3] = QUARTER_ROOT_FIVE;
            ratios[4] = QUARTER_ROOT_FIVE;
            ratios[5] = QUARTER_ROOT_FIVE;
            ratios[6] = QUARTER_ROOT_FIVE;
            ratios[7] = QUARTER_ROOT_FIVE;
            ratios[8] = power(2, 7) / power(5, 2.75);
            ratios[9] = QUARTER_ROOT_FIVE;
            ratios[10] = QUARTER_ROOT_FIVE;
            ratios[11] = QUARTER_ROOT_FIVE;

            return ratios;
        }
    }

    public static final class WerckmeisterIIITemperament extends FifthTemperament {
        public WerckmeisterIIITemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            // Entries 0, 1, 2 and 5 are 2^(7/4) / 1.5^2, about 1.4949, which is a pure fifth
            // narrowed by a quarter of the Pythagorean comma. The other eight entries are pure.
            super(_frequencyKey49, octaveStretch, tuningReferenceKey,
                    new double[]{
                            power(2, 7.0 / 4) / power(3.0 / 2.0, 2),
                            power(2, 7.0 / 4) / power(3.0 / 2.0, 2),
                            power(2, 7.0 / 4) / power(3.0 / 2.0, 2),
                            3.0 / 2,
                            3.0 / 2,
                            power(2, 7.0 / 4) / power(3.0 / 2.0, 2),
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2
                    });
        }
    }

    public static final class WerckmeisterIVTemperament extends FifthTemperament {
        /**
         * Five fifths narrowed and two widened by a third of the Pythagorean comma, plus five
         * pure. The net three thirds make one whole comma, so the chain closes.
         */
        private static double[] werckmeisterIVRatios() {
            double[] ratios = new double[12];

            ratios[0] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 3);
            ratios[1] = 3.0 / 2;
            ratios[2] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 3);
            ratios[3] = 3.0 / 2;
            ratios[4] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 3);
            ratios[5] = 3.0 / 2;
            ratios[6] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 3);
            ratios[7] = 3.0 / 2;
            ratios[8] = 3.0 / 2 * power(PYTHAGOREAN_COMMA, 1.0 / 3);
            ratios[9] = 3.0 / 2 * power(PYTHAGOREAN_COMMA, 1.0 / 3);
            ratios[10] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 3);
            ratios[11] = 3.0 / 2;

            return ratios;
        }

        public WerckmeisterIVTemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            super(_frequencyKey49, octaveStretch, tuningReferenceKey, werckmeisterIVRatios());
        }
    }

    public static final class WerckmeisterVTemperament extends FifthTemperament {
        /**
         * Five fifths narrowed and one widened by a quarter of the Pythagorean comma, plus six
         * pure, for a net of one comma.
         */
        private static double[] werckmeisterVRatios() {
            double[] ratios = new double[12];

            ratios[0] = 3.0 / 2;
            ratios[1] = 3.0 / 2;
            ratios[2] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 4);
            ratios[3] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 4);
            ratios[4] = 3.0 / 2;
            ratios[5] = 3.0 / 2;
            ratios[6] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 4);
            ratios[7] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 4);
            ratios[8] = 3.0 / 2 * power(PYTHAGOREAN_COMMA, 1.0 / 4);
            ratios[9] = 3.0 / 2;
            ratios[10] = 3.0 / 2;
            ratios[11] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 4);

            return ratios;
        }

        public WerckmeisterVTemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            super(_frequencyKey49, octaveStretch, tuningReferenceKey, werckmeisterVRatios());
        }
    }

    public static final class YoungITemperament extends FifthTemperament {
        /**
         * Entries 0 to 3 are each narrowed by 3/16 of the syntonic comma, three quarters of it in
         * all. Entries 4, 5, 10 and 11 are each narrowed by a quarter of what that leaves of the
         * Pythagorean comma, and entries 6 to 9 are pure.
         */
        private static double[] youngIRatios() {
            double[] ratios = new double[12];

            ratios[0] = 3.0 / 2 / power(SYNTONIC_COMMA, 3.0 / 16);
            ratios[1] = 3.0 / 2 / power(SYNTONIC_COMMA, 3.0 / 16);
            ratios[2] = 3.0 / 2 / power(SYNTONIC_COMMA, 3.0 / 16);
            ratios[3] = 3.0 / 2 / power(SYNTONIC_COMMA, 3.0 / 16);
            ratios[4] = 3.0 / 2 / power(PYTHAGOREAN_COMMA / (power(SYNTONIC_COMMA, 3.0 / 4)), 1.0 / 4);
            ratios[5] = 3.0 / 2 / power(PYTHAGOREAN_COMMA / (power(SYNTONIC_COMMA, 3.0 / 4)), 1.0 / 4);
            ratios[6] = 3.0 / 2;
            ratios[7] = 3.0 / 2;
            ratios[8] = 3.0 / 2;
            ratios[9] = 3.0 / 2;
            ratios[10] = 3.0 / 2 / power(PYTHAGOREAN_COMMA / (power(SYNTONIC_COMMA, 3.0 / 4)), 1.0 / 4);
            ratios[11] = 3.0 / 2 / power(PYTHAGOREAN_COMMA / (power(SYNTONIC_COMMA, 3.0 / 4)), 1.0 / 4);

            return ratios;
        }

        public YoungITemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            super(_frequencyKey49, octaveStretch, tuningReferenceKey, youngIRatios());
        }
    }

    public static final class YoungIITemperament extends FifthTemperament {
        /**
         * The first six fifths are narrowed by a sixth of the Pythagorean comma and the last six
         * are pure.
         */
        private static double[] youngIIRatios() {
            double[] ratios = new double[12];

            ratios[0] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 6);
            ratios[1] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 6);
            ratios[2] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 6);
            ratios[3] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 6);
            ratios[4] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 6);
            ratios[5] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 6);
            ratios[6] = 3.0 / 2;
            ratios[7] = 3.0 / 2;
            ratios[8] = 3.0 / 2;
            ratios[9] = 3.0 / 2;
            ratios[10] = 3.0 / 2;
            ratios[11] = 3.0 / 2;

            return ratios;
        }

        public YoungIITemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            super(_frequencyKey49, octaveStretch, tuningReferenceKey, youngIIRatios());
        }
    }

    /**
     * Entry 2 is narrowed by the syntonic comma and entry 6 by the comma difference; together they
     * remove exactly the Pythagorean comma.
     */
    public static final class KirnbergerITemperament extends FifthTemperament {
        public KirnbergerITemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            super(_frequencyKey49, octaveStretch, tuningReferenceKey,
                    new double[]{
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2 / SYNTONIC_COMMA,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2 / COMMA_DIFFERENCE,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2
                    });
        }
    }

    public static final class KirnbergerIITemperament extends FifthTemperament {
        public KirnbergerIITemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            super(_frequencyKey49, octaveStretch, tuningReferenceKey, kirnbergerIIRatios());
        }

        /**
         * Entries 2 and 3 are each narrowed by half the syntonic comma and entry 6 by the comma
         * difference, which again totals one Pythagorean comma.
         */
        private static double[] kirnbergerIIRatios() {
            double[] ratios = new double[12];

            ratios[0] = 3.0 / 2;
            ratios[1] = 3.0 / 2;
            ratios[2] = 3.0 / 2 / Math.sqrt(SYNTONIC_COMMA);
            ratios[3] = 3.0 / 2 / Math.sqrt(SYNTONIC_COMMA);
            ratios[4] = 3.0 / 2;
            ratios[5] = 3.0 / 2;
            ratios[6] = 3.0 / 2 / COMMA_DIFFERENCE;
            ratios[7] = 3.0 / 2;
            ratios[8] = 3.0 / 2;
            ratios[9] = 3.0 / 2;
            ratios[10] = 3.0 / 2;
            ratios[11] = 3.0 / 2;

            return ratios;
        }
    }

    public static final class KirnbergerIIITemperament extends FifthTemperament {
        /**
         * Entries 0 to 3 are each narrowed by a quarter of the syntonic comma and entry 6 by the
         * comma difference; the rest are pure.
         */
        private static double[] kirnbergerIIIRatios() {
            double[] ratios = new double[12];

            ratios[0] = 3.0 / 2 / power(SYNTONIC_COMMA, 1.0 / 4);
            ratios[1] = 3.0 / 2 / power(SYNTONIC_COMMA, 1.0 / 4);
            ratios[2] = 3.0 / 2 / power(SYNTONIC_COMMA, 1.0 / 4);
            ratios[3] = 3.0 / 2 / power(SYNTONIC_COMMA, 1.0 / 4);
            ratios[4] = 3.0 / 2;
            ratios[5] = 3.0 / 2;
            ratios[6] = 3.0 / 2 / COMMA_DIFFERENCE;
            ratios[7] = 3.0 / 2;
            ratios[8] = 3.0 / 2;
            ratios[9] = 3.0 / 2;
            ratios[10] = 3.0 / 2;
            ratios[11] = 3.0 / 2;

            return ratios;
        }

        public KirnbergerIIITemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            super(_frequencyKey49, octaveStretch, tuningReferenceKey, kirnbergerIIIRatios());
        }
    }

    public static final class VallottiTemperament extends FifthTemperament {
        /**
         * Entries 0 to 4 and 11 are each narrowed by a sixth of the Pythagorean comma, and entries
         * 5 to 10 are pure.
         */
        private static double[] vallottiRatios() {
            double[] ratios = new double[12];

            ratios[0] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 6);
            ratios[1] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 6);
            ratios[2] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 6);
            ratios[3] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 6);
            ratios[4] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 6);
            ratios[5] = 3.0 / 2;
            ratios[6] = 3.0 / 2;
            ratios[7] = 3.0 / 2;
            ratios[8] = 3.0 / 2;
            ratios[9] = 3.0 / 2;
            ratios[10] = 3.0 / 2;
            ratios[11] = 3.0 / 2 / power(PYTHAGOREAN_COMMA, 1.0 / 6);

            return ratios;
        }

        public VallottiTemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            super(_frequencyKey49, octaveStretch, tuningReferenceKey, vallottiRatios());
        }
    }

    public static final class KellnerTemperament extends FifthTemperament {
        public KellnerTemperament(double _frequencyKey49, double octaveStretch, int tuningReferenceKey) {
            // Five entries of (4/3)^(7/5), about 1.4959, and seven pure fifths. The five multiply
            // to (4/3)^7, and 1.5^7 * (4/3)^7 = 2^7.
            super(_frequencyKey49, octaveStretch, tuningReferenceKey,
                    new double[]{
                            power(4.0 / 3.0, 7.0 / 5),
                            power(4.0 / 3.0, 7.0 / 5),
                            power(4.0 / 3.0, 7.0 / 5),
                            power(4.0 / 3.0, 7.0 / 5),
                            3.0 / 2,
                            power(4.0 / 3.0, 7.0 / 5),
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2,
                            3.0 / 2
                    });
        }
    }

    /**
     * Stores one octave of step positions and the midpoints between them. Every index and position
     * lookup repeats that octave with whole-number shifts.
     */
    public abstract static class GeneratedTemperament extends Temperament {
        /**
         * The index whose frequency equals baseFrequency; pitchScale solves for that.
         */
        private final int referenceIndex;
        final int stepCount;
        // Step positions within one octave, in octaves.
        private final double[] steps;
        // Midpoints between neighbouring steps, used to find the nearest step.
        private final double[] bounds;

        /**
         * The super call must store the wrapped key offset first, because initSteps reads it
         * through getKeyOffset.
         */
        public GeneratedTemperament(double baseFrequency, int referenceIndex, double octaveStretch, int keyOffset, double[] centOffsets) {
            super(baseFrequency, octaveStretch, MathUtils.floorModInt(keyOffset, centOffsets.length));
            this.referenceIndex = referenceIndex;
            this.stepCount = centOffsets.length;
            this.steps = new double[stepCount];
            this.bounds = new double[stepCount];
            initSteps(centOffsets);
        }

        private void initSteps(double[] centOffsets) {
            for (int i = 0; i < stepCount; i++) {
                // Rotates the offset pattern by the key offset. With key offset 2, step 2 takes
                // centOffsets[0].
                int source = MathUtils.floorModInt(i - getKeyOffset(), stepCount);
                // Converts the cent offset to octaves and adds the equal position i / stepCount; a
                // 1.955 offset at step 7 gives 7/12 + 0.00163.
                steps[i] = (double) i / stepCount + centOffsets[source] / 1200.0;
            }

            for (int i = 0; i < stepCount - 1; i++)
                bounds[i] = (steps[i] + steps[i + 1]) / 2.0;

            // The last midpoint pairs the top step with the next octave's step 0, which is one
            // unit higher; equal tuning gives 23/24.
            bounds[stepCount - 1] = (steps[stepCount - 1] + steps[0] + 1.0) / 2.0;
        }

        @Override
        public int indexOfCents(double cents) {
            // Splits the position into a whole octave and a fraction, then returns the first step
            // whose upper midpoint lies above that fraction. In equal tuning, 4.76 has fraction
            // 0.76, which is below bounds[9] = 19/24, so the index is 48 + 9 = 57.
            int octave = (int) Math.floor(cents);
            double fraction = cents - octave;
            for (int i = 0; i < stepCount; i++)
                if (fraction < bounds[i])
                    return stepCount * octave + i;

            // A fraction at or above the last midpoint belongs to step 0 of the next octave; 4.97
            // in equal tuning gives 60.
            return octave * stepCount + stepCount;
        }

        @Override
        final double pitchScale() {
            // Divides baseFrequency by the stretched power of two at the reference index, so
            // frequencyAtIndex(57) returns baseFrequency. With 440, no stretch and equal tuning,
            // this is 440 / 2^4.75, about 16.35.
            double scale = octaveStretch / 1200.0 + 1.0;
            return getBaseFrequency() / Math.pow(2.0, centsOfIndex(referenceIndex) * scale);
        }

        @Override
        public int getStepCount() {
            return stepCount;
        }

        @Override
        public double centsOfIndex(int index) {
            // Floor division keeps step within one octave's range for negative indices: -1 gives
            // octave -1 and step 11, so the result is -1 + steps[11].
            int octave = (int) Math.floor((double) index / stepCount);
            int step = index - stepCount * octave;
            return octave + steps[step];
        }
    }
}
