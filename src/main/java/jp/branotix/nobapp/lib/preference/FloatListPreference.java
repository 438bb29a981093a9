/*
 * Stores a list preference's choice as a float rather than as text. The string persistence hooks
 * convert to and from float, and the change listener receives a Float. Reading falls back to
 * parsing a stored string when the saved value is not a float. A value can be snapped to the
 * nearest entry value before it is set.
 */
package jp.branotix.nobapp.lib.preference;

import android.content.Context;
import android.util.AttributeSet;

import app.ui.prefs.BaseListPreference;

public class FloatListPreference extends BaseListPreference {
	
	/**
	 * When true, setValue replaces a value with the nearest entry value; it starts false.
	 */
	private boolean snapToEntry = false;	// Entry値に補正するかどうか
	
	/**
	 * Entryの中で最も近い値を検索する
	 * @param v	検索値
	 * @return	近い値
	 */
	private String findNearestEntry(String v) {
		CharSequence[] entryValues = getEntryValues();
		// An empty entry list has no nearest value, so the search fails at once.
		if (entryValues.length==0) throw new AssertionError();
		float fv = Float.parseFloat(v);
		float nearestValue = Float.NaN;
		CharSequence nearest = null;
		for (CharSequence ev:entryValues) {
			float fEv = Float.parseFloat(ev.toString());
			// An exact match returns immediately. Otherwise the first entry seeds the search, and
			// a later entry replaces it only when strictly closer, so ties keep the earlier one.
			// Example: entries 1, 2, 4 with v 3 gives 2.
			if (fEv==fv) return ev.toString();
			
			if (nearest==null) {
				nearest = ev;
				nearestValue = fEv;
			} else {
				float delta1 = Math.abs(fEv-fv);
				float delta0 = Math.abs(nearestValue-fv);
				if (delta1<delta0) {
					nearest = ev;
					nearestValue = fEv;
				}
			}
		}
		return nearest.toString();
	}

	public FloatListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected boolean callChangeListener(Object newValue) {
		return super.callChangeListener(Float.parseFloat(newValue.toString()));
	}
	
	@Override
	protected float getPersistedFloat(float defaultReturnValue) {
		if (isPersistent()) {
			try {
				// If the key holds a string instead of a float, the ClassCastException branch
				// parses that string.
				defaultReturnValue = super.getPersistedFloat(0);
			} catch(ClassCastException e) {
				defaultReturnValue = Float.parseFloat(super.getPersistedString("0"));
			}
		}
		return defaultReturnValue; 
	}
	
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// String reads go through the float reader, so the list sees text such as "1.5".
		return String.valueOf(getPersistedFloat(Float.parseFloat(defaultReturnValue)));
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		setValue(restoreValue? getPersistedString("0") : defaultValue.toString());
	}
	
	@Override
	protected boolean persistString(String value) {
		return persistFloat(Float.parseFloat(value));
	}
	
	@Override
	public void setValue(String value) {
		super.setValue(snapToEntry ? findNearestEntry(value) : value);
	}
}
