/*
 * Holds a single resource id as a compile-time integer constant.
 */
package app.resources;

public abstract class StyleIds {
    public static final int resId = 2131820598;

}
