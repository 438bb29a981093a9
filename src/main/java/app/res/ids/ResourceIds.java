/*
 * Holds two fixed integer constants for use by other code.
 */
package app.res.ids;

public abstract class ResourceIds {
    public final static int
        firstResId = 0x7f0a0002,
        secondResId = 0x7f0a0032;
}
