/*
 * Int leaf stored with the native int type, falling back to the current value when the key is
 * absent. parseValue throws NumberFormatException on malformed text.
 */
package app.settings;

import android.content.SharedPreferences;

class IntPreference extends ValuePreference<Integer> {

    IntPreference(PreferenceTree parent, String key, int defValue) {
        super(parent, key, defValue);
    }

    @Override
    protected void loadValue(SharedPreferences prefs) {
        setValue(prefs.getInt(getFullKey(), getValue()));
    }

    @Override
    protected void saveValue(SharedPreferences.Editor editor) {
        editor.putInt(getFullKey(), getValue());
    }

    @Override
    public void parseValue(String text) {
        setValue(Integer.parseInt(text));
    }

    @Override
    public String formatValue() {
        return String.valueOf(getValue());
    }
}
