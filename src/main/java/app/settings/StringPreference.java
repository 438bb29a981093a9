/*
 * String leaf stored with the native string type. parseValue and formatValue pass the text through
 * unchanged, so a null value stays null.
 */
package app.settings;

import android.content.SharedPreferences;

class StringPreference extends ValuePreference<String> {

    StringPreference(PreferenceTree parent, String key, String defValue) {
        super(parent, key, defValue);
    }

    @Override
    protected void loadValue(SharedPreferences prefs) {
        setValue(prefs.getString(getFullKey(), getValue()));
    }

    @Override
    protected void saveValue(SharedPreferences.Editor editor) {
        editor.putString(getFullKey(), getValue());
    }

    @Override
    public void parseValue(String text) {
        setValue(text);
    }

    @Override
    public String formatValue() {
        return getValue();
    }
}
