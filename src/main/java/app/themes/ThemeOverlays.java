/*
 * Builds the Context a view should inflate with when it declares a popup theme. wrapWithTheme
 * reads popupTheme, allowing it to come from a default style; when it is set and the incoming
 * context is not already a ContextThemeWrapper with that theme, it wraps the context in one and
 * then layers the view's own theme attribute on top. In every other case the incoming context is
 * returned unchanged.
 */
package app.themes;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import androidx.appcompat.R;

public abstract class ThemeOverlays {
    /**
     * Index 0 is android:theme and index 1 the AppCompat theme attribute; getThemeResId reads them
     * in this order.
     */
    private static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] POPUP_THEME_ATTRS = {R.attr.popupTheme};

    private static int getThemeResId(Context context, AttributeSet attributeSet) {
        int themeId;
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);
        int androidThemeId = typedArray.getResourceId(0, 0);
        int appThemeId = typedArray.getResourceId(1, 0);
        typedArray.recycle();
        // android:theme wins when both are set; with only the AppCompat attribute set that one is
        // returned, and with neither the result is 0.
        if (androidThemeId != 0) {
            themeId = androidThemeId;
        } else {
            themeId = appThemeId;
            if (appThemeId != 0) {
                return appThemeId;
            }
        }
        return themeId;
    }

    private static int getPopupThemeId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        // Unlike getThemeResId this passes the default style attribute and resource, so the popup
        // theme may come from a style rather than the tag itself.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, POPUP_THEME_ATTRS, defStyleAttr, defStyleRes);
        int resourceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resourceId;
    }

    public static Context wrapWithTheme(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int themeResId;
        int popupThemeId = getPopupThemeId(context, attributeSet, defStyleAttr, defStyleRes);
        boolean alreadyThemed = false;
        if (context instanceof ContextThemeWrapper) {
            if (((ContextThemeWrapper) context).getThemeResId() == popupThemeId) {
                alreadyThemed = true;
            }
        }
        Context result = context;
        if (popupThemeId != 0) {
            result = context;
            if (!alreadyThemed) {
                ContextThemeWrapper wrapper = new ContextThemeWrapper(context, popupThemeId);
                themeResId = getThemeResId(context, attributeSet);
                Context themed = wrapper;
                if (themeResId != 0) {
                    // Forced application lets the view's own theme override matching values from
                    // the popup theme.
                    wrapper.getTheme().applyStyle(themeResId, true);
                    themed = wrapper;
                }
                return themed;
            }
        }
        return result;
    }
}
