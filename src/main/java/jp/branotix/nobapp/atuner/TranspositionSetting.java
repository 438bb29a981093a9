/*
 * A settings dialog whose view holds a transposition picker and an indicator checkbox, both filled
 * from the stored settings when the view is built. Edits are reported through the view's
 * ValueChangeListener. The dialog methods cast the view back to TranspositionSettingView to read
 * its current values.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.ScrollView;

import app.music.theory.NoteNaming;
import jp.branotix.nobapp.atuner.pro.R;

/**
 * Settings dialog for the transposition offset and the indicator checkbox; hasChanges and applyChanges
 * compare and write both values against the stored settings.
 */
final class TranspositionSetting extends SettingDialogBase {


    @Override
    protected View createView(Context context) {
        return new TranspositionSettingView(context);
    }

    @Override
    protected String getTitle(Context context) {
    	return context.getString(R.string.transposition);
    }

	@Override
	protected boolean hasChanges(View view) {
		TranspositionSettingView settingView = (TranspositionSettingView) view;
		// The indicator state lives in the appearance transpositionIndicator preference.
		boolean indicator = AppContainer.getSettings().getAppearance().getTranspositionIndicator().getValue();
		// The indicator is compared first, and any difference returns true at once; the offset is
		// checked only when the indicators match.
		if(indicator != settingView.isIndicatorChecked()) return true;
		return (AppContainer.getSettings().getScale().getTranspositionOffset().getValue()
				!= settingView.getTransposition());
	}

	@Override
	protected void applyChanges(View view) {
		TranspositionSettingView settingView = (TranspositionSettingView) view;
		AppContainer.getSettings().getAppearance().getTranspositionIndicator().setValue(settingView.isIndicatorChecked());
		AppContainer.getSettings().getScale().getTranspositionOffset().setValue(settingView.getTransposition());
		// Both preferences are set before a single saveNow, so they are persisted together.
		AppContainer.getSettings().saveNow();
	}

    TranspositionSetting(Context context) {
        super(context);
    }

    /**
     * A ScrollView around the inflated layout; it reads its initial values from the settings once,
     * in its constructor.
     */
    private static class TranspositionSettingView extends ScrollView implements ValueView {
        private TranspositionPicker picker;
        private CheckBox indicatorCheckBox;
        private ValueChangeListener listener = null;
        
        private void setUp() {
        	AppSettings.ScaleSettings scaleSettings = AppContainer.getSettings().getScale();
        	NoteNaming labelSet = scaleSettings.getNoteLabelSet();
            View.inflate(getContext(), R.layout.view_transposition_setting, this);
            picker = (TranspositionPicker) findViewById(R.id.picker_transpositionOffset);
            // The picker's labels come from the note label set, plus the transposition_none
            // string, before the stored offset is applied.
            picker.populateDisplayedValues(labelSet, getContext().getString(R.string.transposition_none));
            picker.setTransposition(scaleSettings.getTranspositionOffset().getValue());
            // Listeners are attached only after the initial values are set, so filling in the
            // stored offset and checkbox state reports no change.
            picker.setOnValueChangedListener((picker1, oldVal, newVal) -> TranspositionSettingView.this.onPickerChanged(picker1, oldVal, newVal));
            
            indicatorCheckBox = (CheckBox) findViewById(R.id.check_transposition_indicator_enabled);
            indicatorCheckBox.setChecked(AppContainer.getSettings().getAppearance().getTranspositionIndicator().getValue());
            indicatorCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> TranspositionSettingView.this.onIndicatorChanged(buttonView, isChecked));
        }

        private void onPickerChanged(NumberPicker picker, int oldVal, int newVal) {
            listener.onValueChanged();
        }

        private void onIndicatorChanged(CompoundButton buttonView,
                boolean isChecked) {
        	// With no listener set, the change is simply not reported.
        	if(listener != null) {
        		listener.onValueChanged();
        	}
        }

		int getTransposition() {
			return picker.getTransposition();
		}

		boolean isIndicatorChecked() {
			return indicatorCheckBox.isChecked();
		}

		public TranspositionSettingView(Context context) {
            super(context);
            setUp();
        }

        /**
         * Only one listener is kept; a later call replaces the earlier one.
         */
        @Override
        public void setOnValueChangeListener(ValueChangeListener listener) {
            this.listener = listener;
        }
    }

}
