/*
 * Saves a list preference's selected value as an int. Persistence hooks parse the entry string
 * into an int and format the stored int back to text, and the change listener receives an Integer.
 */
package jp.branotix.nobapp.lib.preference;

import android.content.Context;
import android.util.AttributeSet;

import app.ui.prefs.BaseListPreference;

public class IntListPreference extends BaseListPreference {
	
	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean callChangeListener(Object newValue) {
		return super.callChangeListener(Integer.parseInt(newValue.toString()));
	}
	
	@Override
	protected int getPersistedInt(int defaultReturnValue) {
		if (isPersistent()) {
			try {
				// A value saved earlier as a string throws ClassCastException and is parsed
				// instead; a non-numeric string then throws NumberFormatException.
				defaultReturnValue = super.getPersistedInt(0);
			} catch(ClassCastException e) {
				defaultReturnValue = Integer.parseInt(super.getPersistedString("0"));
			}
		}
		return defaultReturnValue; 
	}
	
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return String.valueOf(getPersistedInt(Integer.parseInt(defaultReturnValue)));
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		setValue(restoreValue? getPersistedString("0") : defaultValue.toString());
	}
	
	@Override
	protected boolean persistString(String value) {
		return persistInt(Integer.parseInt(value));
	}
}
