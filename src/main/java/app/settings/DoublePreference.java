/*
 * Double leaf stored as a string, since SharedPreferences has no double type. Malformed stored
 * text makes parseDouble throw NumberFormatException during load, and loadSafely then resets this
 * leaf to its default.
 */
package app.settings;

import android.content.SharedPreferences;

class DoublePreference extends ValuePreference<Double> {

    public DoublePreference(PreferenceTree parent, String key, double defValue) {
        super(parent, key, defValue);
    }

    @Override
    protected void loadValue(SharedPreferences prefs) {
        parseValue(prefs.getString(getFullKey(), String.valueOf(getValue())));
    }

    @Override
    protected void saveValue(SharedPreferences.Editor editor) {
        editor.putString(getFullKey(), String.valueOf(getValue()));
    }

    @Override
    public void parseValue(String text) {
        setValue(Double.parseDouble(text));
    }

    @Override
    public String formatValue() {
        return String.valueOf(getValue());
    }
}
