/*
 * Builds the stretch-tuning dialog, where the user types the octave stretch as text and toggles a
 * stretch indicator. The view starts from the stored stretch and indicator flag and notifies the
 * base dialog on every keystroke or toggle. hasChanges accepts only stretch values from 0 to 25.
 * applyChanges rebuilds the current temperament with the new stretch, keeping its name, base
 * frequency and key offset, then stores it together with the indicator flag and saves.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.music.theory.Temperament;

import jp.branotix.nobapp.atuner.pro.R;

final class StretchTuningSetting extends SettingDialogBase {
    private static class StretchTuningView extends FrameLayout implements ValueView {
        private final EditText stretchInput;
        private final CompoundButton indicatorCheck;

        /**
         * Last value passed to setValues; it is returned when the text does not parse.
         */
        private double lastStretch;

        private ValueView.ValueChangeListener valueChangeListener;

        private StretchTuningView(Context context){
            super(context);
            this.lastStretch = 0f;
            inflate(getContext(), R.layout.view_octave_stretch_setting, this);
            this.stretchInput = findViewById(R.id.octaveStretchEditView);
            // Every text change, including partial input, notifies the listener so OK is
            // re-evaluated.
            this.stretchInput.addTextChangedListener(new TextWatcher(){
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    StretchTuningView.this.notifyChanged();
                }
                @Override
                public void afterTextChanged(Editable editable) {}
            });

            this.indicatorCheck = findViewById(R.id.check_show_indicator);
            this.indicatorCheck.setOnCheckedChangeListener(this::onIndicatorChanged);
        }

        private boolean isIndicatorChecked(){
            return this.indicatorCheck.isChecked();
        }

        /**
         * Unparseable text, such as an empty field or a lone "-", yields lastStretch, so it reads
         * as the starting value rather than as an error.
         */
        private double getStretchValue(){
            try{
                return Double.parseDouble(this.stretchInput.getText().toString());
            }catch(NumberFormatException e){
                return this.lastStretch;
            }
        }

        /**
         * Called from createView before the listener is attached, so the setText and setChecked
         * calls here do not enable OK.
         */
        private void setValues(final double stretch, final boolean indicatorChecked){
            this.lastStretch = stretch;
            this.stretchInput.setText(String.valueOf(stretch));
            this.indicatorCheck.setChecked(indicatorChecked);
        }

        private void onIndicatorChanged(CompoundButton button, boolean checked){
            this.notifyChanged();
        }

        private void notifyChanged(){
            if (this.valueChangeListener != null) {
                this.valueChangeListener.onValueChanged();
            }
        }

        public void setOnValueChangeListener(ValueView.ValueChangeListener listener){
            this.valueChangeListener = listener;
        }
    }

    private boolean isIndicatorEnabled(){
        return AppContainer.getSettings().getAppearance().getOctaveStretchIndicator().getValue();
    }

    private double getStretch(){
        return AppContainer.getSettings().getScale().getTemperament().getStretch().getValue();
    }

    @Override
    protected View createView(final Context context) {
        StretchTuningView view = new StretchTuningView(context);
        view.setValues(this.getStretch(), this.isIndicatorEnabled());
        return view;
    }

    @Override
    protected String getTitle(Context context) {
        return context.getString(R.string.stretch_tuning);
    }

    @Override
    protected boolean hasChanges(View v) {
        final StretchTuningView view = (StretchTuningView)v;
        final double stretchValue = view.getStretchValue();
        // Out-of-range values keep OK disabled even if the indicator also changed: 30 or -1
        // returns false, while 0 and 25 pass.
        if(stretchValue < 0d || 25d < stretchValue){
            return false;
        }
        // Uses exact double comparison, so typing 1.0 over a stored 1 counts as unchanged.
        return stretchValue != this.getStretch() || view.isIndicatorChecked() != this.isIndicatorEnabled();
    }

    @Override
    protected void applyChanges(View v) {
        final StretchTuningView view = (StretchTuningView)v;
        final double stretch = view.getStretchValue();
        // The stored temperament is rebuilt so that only the stretch changes; its name, base
        // frequency and key offset carry over to the registry call.
        final Temperament current = AppContainer.getSettings().getScale().getTemperament().buildTemperament();
        final double baseFreq = current.getBaseFrequency();
        final Temperament stretched = Temperament.TemperamentRegistry.create(
                current.registration().getName(), baseFreq, stretch, current.getKeyOffset());
        final boolean indicatorEnabled = view.isIndicatorChecked();
        AppContainer.getSettings().getAppearance().getOctaveStretchIndicator().setValue(indicatorEnabled);
        AppContainer.getSettings().getScale().getTemperament().applyTemperament(stretched);
        AppContainer.getSettings().saveNow();
    }

    StretchTuningSetting(Context context) {
        super(context);
    }
}
