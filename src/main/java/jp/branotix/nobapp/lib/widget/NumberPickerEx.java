/*
 * Extends NumberPicker so that setValue finishes with the picker's own one-step change routine,
 * found by reflection, instead of a direct jump. The constructor looks the method up into a static
 * field. setValue first jumps to the neighbour of the target, and stepValue then invokes the
 * routine for the last step.
 */
package jp.branotix.nobapp.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NumberPickerEx extends NumberPicker {
	
	/**
	 * 値を1ステップ増減します。
	 * @param increment	インクリメントの場合はtrue、デクリメントの場合はfalseを指定
	 */
	private void stepValue(boolean increment) {
		// Does nothing when the lookup failed; an IllegalAccessException is only printed and
		// leaves the value at the neighbour.
		if (changeValueMethod!=null) {
			int prev = getValue();
			try {
				changeValueMethod.invoke(this, increment);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				// changeValueByOneが例外を出した場合は直接値を変更する
				
				super.setValue(prev+(increment? 1 : -1));
			}
		}
	}
	
	/**
	 * Shared by all instances and reassigned by each constructor; it stays null if the method is
	 * not found, and setValue then sets the value directly.
	 */
	private static Method changeValueMethod; // NumberPicker#changeValueByOne
	private void findChangeValueMethod() {
		try {
			changeValueMethod = NumberPicker.class.getDeclaredMethod("changeValueByOne", boolean.class);
			changeValueMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	public NumberPickerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		findChangeValueMethod();
	}
	
	/**
	 * 1つ手前の値をセットしてから、changeValueByOneで目的の値に動かします。
	 */
	@Override
	public void setValue(int value) {
		int prev = super.getValue();
		if (value != prev) {
			if (changeValueMethod!=null) {
				// NumberPickerのメソッドを使う
				
				int oneStepBefore = value - Integer.signum(value-prev);
				// Example: prev 3 and value 7 gives oneStepBefore 6, then an increment reaches 7;
				// going from 7 down to 3 sets 4 and then decrements.
				super.setValue(oneStepBefore);
				stepValue(value>prev);
				
			} else {
				super.setValue(value);
			}
		}
	}
}
