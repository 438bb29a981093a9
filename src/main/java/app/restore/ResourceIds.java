/*
 * Holds a single resource id as a compile-time integer constant.
 */
package app.restore;

public abstract class ResourceIds {
    public static final int RESTORE_VIEW_ID = 2131296859;

}
