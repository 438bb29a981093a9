/*
 * Numeric helpers: base-2 logarithm and powers of two, division and modulo that round toward
 * negative infinity, array maxima, and a formatter that writes a fixed-decimal number into a
 * reused StringBuilder by building its characters in reverse and flipping them at the end.
 */
package app.settings;

import android.content.Context;

public abstract class MathUtils {
    public static final double NATURAL_LOG_2 = Math.log(2.0);

    public static int nextPowerOfTwo(double value) {
        // Rounds log2 up and raises two to it; 100 gives log2 about 6.64, ceiling 7, result 128.
        return powerOfTwo((int) Math.ceil(log2(value)));
    }

    public static int floorDivide(int a, int b) {
        // Only negative a with nonnegative b is floored; -7 / 2 gives -4 instead of Java's -3.
        if (a < 0 && b >= 0 && a % b != 0)
            return a / b - 1;
        return a / b;
    }

    public static double log2(double value) {
        return Math.log(value) / NATURAL_LOG_2;
    }

    public static float maxFloat(float[] arr) {
        // An empty array returns negative infinity.
        float max = Float.NEGATIVE_INFINITY;

        for(float cur: arr) {
            if (cur > max) max = cur;
        }

        return max;
    }
    
    public static int maxInt(int[] arr) {
        // An empty array returns Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;

        for(int cur: arr) {
            if (cur > max) max = cur;
        }

        return max;
    }

    public static double floorModDouble(double a, double b) {
        double ret = a % b;
        // Shifts a remainder onto the sign of b; -1 mod 3 gives 2 rather than -1.
        if ((b > 0.0d) ? ret < 0.0d : ret > 0.0d) {
            ret += b;
        }
        return ret;
    }

    public static int floorModInt(int a, int b) {
        int ret = a % b;
        if ((b > 0) ? ret < 0 : ret > 0) {
            ret += b;
        }
        return ret;
    }

    public static int powerOfTwo(int x) {
        // An x of 31 gives a negative int, and Java uses only the low five bits of the shift
        // count.
        return 1 << x;
    }

    public static void initialize(Context context) {
        // Nothing to initialize.
    }
    
    public static final class NumberFormatter {
        private boolean signed;
        private int minWidth;
        private char padChar;
        private int decimals;
        private String suffix;

        public NumberFormatter(boolean signed, int minWidth, char padChar, int decimals, CharSequence suffix) {
            this.signed = signed;
            this.minWidth = minWidth;
            this.padChar = padChar;
            this.decimals = decimals;
            this.suffix = suffix != null ? suffix.toString() : null;
        }

        public NumberFormatter(boolean signed, int decimals, CharSequence suffix) {
            this(signed, 0, ' ', decimals, suffix);
        }

        public void format(StringBuilder out, double value) {
            out.setLength(0);

            // The value is scaled by 10^decimals, rounded half up and made positive, and the sign
            // is added later; 3.14159 with 2 decimals gives 314.
            int n = (int) Math.abs(Math.floor(Math.pow(10, decimals) * value + 0.5));

            // counts only the integer digits; the minimum width applies to them
            int digits = 0;

            if (decimals > 0) {
                // Digits go in least significant first; 314 with 2 decimals appends 4, 1, '.', 3,
                // which reads 3.14 after the reversal.
                for (int d = 0; d < decimals; d ++) {
                    out.append(n % 10);
                    n /= 10;
                }

                out.append('.');
            }

            if (n == 0) { //zero is special
                out.append(0);
                digits ++;
            } else {
                while (n > 0) {
                    out.append(n % 10);
                    n /= 10;

                    digits ++;
                }
            }

            // Padding comes out ahead of the integer digits after reversal, so width 3 with '0'
            // turns 3.14 into 003.14, and a sign goes in front of the padding.
            while (digits < minWidth) {
                out.append(padChar);
                digits ++;
            }

            if (signed) {
                // In signed mode zero gets ±; otherwise only negative values get a sign.
                out.append((char) (value > 0 ? '+' : (value < 0 ? '-' : '±')));
            } else if (value < 0) {
                out.append(((char) '-'));
            }

            out.reverse();

            if (suffix != null) out.append(suffix);
        }
    }
}
