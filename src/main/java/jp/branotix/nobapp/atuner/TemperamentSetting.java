/*
 * Builds the temperament dialog, which lists the supported temperaments as radio buttons, offers a
 * key picker for key-dependent ones and toggles a temperament indicator. A static table pairs each
 * temperament class with its name resource and whether it depends on a key. Button IDs are table
 * indices, so the table order is both the display order and the ID map. The view starts from the
 * stored temperament, updates the picker's labels and visibility as the selection changes, and
 * notifies the base dialog on any edit. On OK the selected class and key are built with the stored
 * pitch and stretch, applied with the indicator flag, and saved.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.music.theory.NoteNaming;
import app.music.theory.Temperament;

import jp.branotix.nobapp.atuner.pro.R;

final class TemperamentSetting extends SettingDialogBase {
    /**
     * Describes one selectable temperament; keyDependent is taken from the registry's isPure when
     * the entry is created.
     */
    static final class TemperamentInfo {
        final boolean keyDependent;
        final Class temperamentClass;

        final Temperament.TemperamentRegistry getFactory(){
            return Temperament.TemperamentRegistry.forClass(temperamentClass);
        }
        private final int nameResId;

        /**
         * Accepts only a temperament of exactly this class, not a subclass. For a pure
         * temperament, the key label comes from the naming that matches the user's language and
         * accidental, indexed by the key offset. That label fills the format resource, with %name%
         * and %key% replaced. Other temperaments get the plain name.
         */
        final String getDisplayName(final Context context, final Temperament temperament){
            if(temperament.getClass() != this.temperamentClass){
                throw new IllegalArgumentException("Temperament must be " + this.temperamentClass.getName());
            }
            if(temperament.isPure()){
                final int keyIndex = temperament.getKeyOffset();
                final AppSettings.ScaleSettings.NoteLabel settings =
                        AppContainer.getSettings().getScale().getNoteLabel();
                final NoteNaming noteLabelSet = temperament.findInterval(
                        settings.getLanguage().getValue(), settings.getAccidental().getValue());
                // A missing naming for these settings is treated as an impossible state rather
                // than shown as an empty key.
                if(noteLabelSet == null){
                    throw new java.lang.AssertionError("noteLabelSet == null");
                }
                final String keyName = noteLabelSet.getLabel(keyIndex).text;
                return context.getString(R.string.temperament_key_dependent_name_format)
                        .replace("%name%", getName(context))
                        .replace("%key%", keyName);
            }else{
                return getName(context);
            }
        }

        final String getName(final Context context){
            return context.getString(this.nameResId);
        }

        TemperamentInfo(final Class cls, final int nameResId){
            this.temperamentClass = cls;
            this.keyDependent = Temperament.TemperamentRegistry.forClass(cls).isPure();
            this.nameResId = nameResId;
        }
    }

    /**
     * Fifteen entries. Each entry's index becomes its radio button ID in initLayout and its
     * position in the dialog. findInfo scans this same table, so a temperament class absent here
     * cannot be matched.
     */
    private static final TemperamentInfo[] temperaments = new TemperamentInfo[]{
            new TemperamentInfo(Temperament.EqualTemperament.class, R.string.temperament_name_Equal),
            new TemperamentInfo(Temperament.PureMajorTemperament.class, R.string.temperament_name_PureMajor),
            new TemperamentInfo(Temperament.PureMinorTemperament.class, R.string.temperament_name_PureMinor),
            new TemperamentInfo(Temperament.PythagoreanTemperament.class, R.string.temperament_name_Pythagorean),
            new TemperamentInfo(Temperament.QuarterCommaMeantone.class, R.string.temperament_name_QuarterCommaMeantone),
            new TemperamentInfo(Temperament.WerckmeisterIIITemperament.class, R.string.temperament_name_WerckmeisterIII),
            new TemperamentInfo(Temperament.WerckmeisterIVTemperament.class, R.string.temperament_name_WerckmeisterIV),
            new TemperamentInfo(Temperament.WerckmeisterVTemperament.class, R.string.temperament_name_WerckmeisterV),
            new TemperamentInfo(Temperament.YoungITemperament.class , R.string.temperament_name_YoungI),
            new TemperamentInfo(Temperament.YoungIITemperament.class, R.string.temperament_name_YoungII),
            new TemperamentInfo(Temperament.KirnbergerITemperament.class, R.string.temperament_name_KirnbergerI),
            new TemperamentInfo(Temperament.KirnbergerIITemperament.class, R.string.temperament_name_KirnbergerII),
            new TemperamentInfo(Temperament.KirnbergerIIITemperament.class, R.string.temperament_name_KirnbergerIII),
            new TemperamentInfo(Temperament.VallottiTemperament.class, R.string.temperament_name_Vallotti),
            new TemperamentInfo(Temperament.KellnerTemperament.class, R.string.temperament_name_Kellner)
    };

    /**
     * Content view holding the temperament radio group, the key picker and the indicator checkbox;
     * selectedInfo tracks the checked entry.
     */
    private static class TemperamentView extends RelativeLayout implements ValueView {
        private ValueChangeListener valueChangeListener;
        private TemperamentInfo selectedInfo;

        /**
         * Reads the key index from the picker on each call rather than caching it.
         */
        private int getKeyIndex(){
            final MusicalKeyPicker picker = (MusicalKeyPicker)findViewById(R.id.picker_temperament_key);
            return picker.getKeyIndex();
        }

        /**
         * Does nothing before a temperament is selected. Otherwise it relabels the picker from the
         * naming for the selected temperament and the user's notation settings, then shows or
         * hides the picker and its label according to keyDependent.
         */
        private void updateKeyPicker(final MusicalKeyPicker picker){
            if(this.selectedInfo == null){
                return;
            }
            final Temperament.TemperamentRegistry factory = this.selectedInfo.getFactory();
            final AppSettings.ScaleSettings.NoteLabel scaleSettings =
                    AppContainer.getSettings().getScale().getNoteLabel();
            final NoteNaming noteLabelSet = factory.findInterval(
                    scaleSettings.getLanguage().getValue(),
                    scaleSettings.getAccidental().getValue());
            if(noteLabelSet == null){
                throw new java.lang.AssertionError("noteLabelSet == null");
            }
            picker.setKeyLabels(noteLabelSet);
            final boolean keyDependent = this.selectedInfo.keyDependent;
            // Visibility changes only when the enabled state has to change; INVISIBLE keeps the
            // picker's space, so the layout does not shift.
            if(keyDependent != picker.isEnabled()){
                picker.setEnabled(keyDependent);
                final View label = findViewById(R.id.labelTemperamentKey);
                final int picker_visibility = keyDependent ? View.VISIBLE : View.INVISIBLE;
                picker.setVisibility(picker_visibility);
                label.setVisibility(picker_visibility);
            }
        }

        private void initLayout(final Context context){
            final View view = inflate(context, R.layout.view_temperament_setting, this);
            final RadioGroup selector = (RadioGroup)view.findViewById(R.id.radio_temperament_selector);
            final MusicalKeyPicker picker = (MusicalKeyPicker)view.findViewById(R.id.picker_temperament_key);
            final Temperament temperament = AppContainer.getSettings().getScale().getTemperament().buildTemperament();
            // The button matching the stored temperament's class is checked and becomes
            // selectedInfo; if none matches, selectedInfo stays null.
            for(int i = 0; i < temperaments.length; i++){
                final TemperamentInfo info = temperaments[i];
                final TemperamentRadioButton button = new TemperamentRadioButton(context, info);
                // The ID equals the table index, which onCheckedChanged relies on to find the
                // button again by ID.
                button.setId(i);
                selector.addView(button);
                if(temperament.getClass() == info.temperamentClass){
                    this.selectedInfo = info;
                    button.setChecked(true);
                    selector.requestChildFocus(button, button);
                }
            }
            // Attached after the initial check, so restoring the stored selection sends no
            // notification.
            selector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    final TemperamentRadioButton button = TemperamentView.this.findViewById(i);
                    TemperamentView.this.selectedInfo = button.getInfo();
                    TemperamentView.this.updateKeyPicker(picker);
                    if(TemperamentView.this.valueChangeListener != null){
                        TemperamentView.this.valueChangeListener.onValueChanged();
                    }
                }
            });
            // Configures the picker for the initial selection, since the listener above runs only
            // on later changes.
            this.updateKeyPicker(picker);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                    if(TemperamentView.this.valueChangeListener != null){
                        TemperamentView.this.valueChangeListener.onValueChanged();
                    }
                }
            });
            // Restores the stored key offset. The dialog's listener is still null at this point,
            // because show attaches it only after createView returns.
            picker.setKeyIndex(temperament.getKeyOffset());

            final boolean showIndicator = AppContainer.getSettings().getAppearance().getTemperamentIndicator().getValue();
            final CheckBox indicatorEnabledCheck = (CheckBox)findViewById(R.id.check_temperament_indicator_enabled);
            // The checkbox is set from the stored flag before its listener is attached.
            indicatorEnabledCheck.setChecked(showIndicator);
            indicatorEnabledCheck.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
                if(this.valueChangeListener != null){
                    this.valueChangeListener.onValueChanged();
                }
            });
        }

        TemperamentInfo getSelectedInfo(){ return this.selectedInfo; }

        /**
         * Builds the chosen temperament from the selected class and the picker's key, using the
         * stored A4 pitch and octave stretch, so this dialog changes neither of those.
         */
        Temperament getTemperament(){
            final TemperamentInfo info = this.getSelectedInfo();
            final Double freq_A4 = AppContainer.getSettings().getScale().getTemperament().getPitch().getValue();
            final Double octaveStretch = AppContainer.getSettings().getScale().getTemperament().getStretch().getValue();
            return info.getFactory().build(freq_A4, octaveStretch, this.getKeyIndex());
        }

        boolean isIndicatorEnabled(){
            final CheckBox indicatorEnabledCheck = (CheckBox)findViewById(R.id.check_temperament_indicator_enabled);
            return indicatorEnabledCheck.isChecked();
        }

        public TemperamentView(final Context context) {
            super(context);
            this.valueChangeListener = null;
            this.selectedInfo = null;
            initLayout(context);
        }

        @Override
        public void setOnValueChangeListener(ValueChangeListener listener) {
            this.valueChangeListener = listener;
        }

        /**
         * Radio button that carries its TemperamentInfo, so the checked-change listener can
         * recover the entry from the button. It shows the plain name, without a key.
         */
        private static final class TemperamentRadioButton extends AppCompatRadioButton{
            private final TemperamentInfo info;
            TemperamentInfo getInfo(){ return this.info; }

            TemperamentRadioButton(final Context context, final TemperamentInfo info){
                super(context);
                this.info = info;
                final int padding = this.getResources().getDimensionPixelSize(R.dimen.setting_radio_button_separation);
                this.setPadding(0, padding, 0, padding);
                this.setText(info.getName(this.getContext()));
            }
        }
    }

    @Override
    protected View createView(Context context) {
        return new TemperamentView(context);
    }

    @Override
    protected String getTitle(Context context) {
        return context.getString(R.string.temperament);
    }

    @Override
    protected boolean hasChanges(View v) {
        final TemperamentView view = (TemperamentView)v;

        final boolean showIndicatorSrc = AppContainer.getSettings().getAppearance().getTemperamentIndicator().getValue();
        final boolean showIndicatorDst = view.isIndicatorEnabled();
        // An indicator change alone is enough to enable OK.
        if(showIndicatorSrc != showIndicatorDst){
            return true;
        }

        final Temperament src = AppContainer.getSettings().getScale().getTemperament().buildTemperament();
        final TemperamentInfo dstInfo = view.getSelectedInfo();
        // The key counts only for key-dependent temperaments; moving the picker while a fixed
        // temperament is selected is not a change.
        return src.getClass() != dstInfo.temperamentClass ||
                (dstInfo.keyDependent && src.getKeyOffset() != view.getKeyIndex());
    }

    @Override
    protected void applyChanges(View v) {
        final TemperamentView view = (TemperamentView)v;
        // The temperament is applied first, then the indicator flag is stored, and a single
        // saveNow persists both.
        final Temperament temperament = view.getTemperament();
        AppContainer.getSettings().getScale().getTemperament().applyTemperament(temperament);
        final boolean isIndicatorEnabled = view.isIndicatorEnabled();
        AppContainer.getSettings().getAppearance().getTemperamentIndicator().setValue(isIndicatorEnabled);
        AppContainer.getSettings().saveNow();
    }

    TemperamentSetting(Context context) {
        super(context);
    }

    /**
     * Returns the entry whose class equals the temperament's exact class; an unknown class throws
     * AssertionError instead of returning null.
     */
    static TemperamentInfo findInfo(final Temperament temperament){
        for(final TemperamentInfo info : TemperamentSetting.temperaments){
            if(info.temperamentClass == temperament.getClass()){
                return info;
            }
        }
        throw new java.lang.AssertionError("Unknown temperament class: " + temperament.getClass().getName());
    }
}
