/*
 * Abstract list preference built from a context and XML attributes; its setValue override forwards
 * unchanged to the platform ListPreference.
 */
package app.ui.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public abstract class BaseListPreference extends ListPreference {
    public BaseListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
    }
}
