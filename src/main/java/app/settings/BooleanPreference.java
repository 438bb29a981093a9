/*
 * Boolean leaf stored with the native boolean type. Loading falls back to the current value when
 * the key is absent, and parsing treats any text other than "true" (case ignored) as false.
 */
package app.settings;

import android.content.SharedPreferences;

class BooleanPreference extends ValuePreference<Boolean> {

    BooleanPreference(PreferenceTree parent, final String key, boolean defValue) {
        super(parent, key, defValue);
    }

    @Override
    protected void loadValue(SharedPreferences prefs) {
        setValue(prefs.getBoolean(getFullKey(), getValue()));
    }
    
    @Override
    protected void saveValue(SharedPreferences.Editor editor) {
        editor.putBoolean(getFullKey(), getValue());
    }

    @Override
    public void parseValue(String text) {
        setValue(Boolean.parseBoolean(text));
    }

    @Override
    public String formatValue() {
        return String.valueOf(getValue());
    }
}
