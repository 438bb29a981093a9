/*
 * Float leaf stored with the native float type, falling back to the current value when the key is
 * absent. parseValue throws NumberFormatException on malformed text.
 */
package app.settings;

import android.content.SharedPreferences;

class FloatPreference extends ValuePreference<Float> {

    FloatPreference(PreferenceTree parent, String key, float defValue) {
        super(parent, key, defValue);
    }

    @Override
    protected void loadValue(SharedPreferences prefs) {
        setValue(prefs.getFloat(getFullKey(), getValue()));
    }

    @Override
    protected void saveValue(SharedPreferences.Editor editor) {
        editor.putFloat(getFullKey(), getValue());
    }

    @Override
    public void parseValue(String text) {
        setValue(Float.parseFloat(text));
    }

    @Override
    public String formatValue() {
        return String.valueOf(getValue());
    }
}
