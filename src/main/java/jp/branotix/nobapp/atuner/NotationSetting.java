/*
 * Builds the note-notation settings dialog, where the user picks a note-naming language and an
 * accidental sign while a sample line of note labels previews the choice. NotationSettingView
 * inflates the layout and adds one radio button per option. On every change it refreshes the
 * sample and notifies the listener that SettingDialogBase attaches. The dialog compares the view's
 * selection with the stored note-label settings to enable OK, and on OK writes both values in one
 * batch and saves. buildNotationSample serves both the view and currentNotationSample, which
 * renders the stored choice.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.music.theory.NoteNaming;

import jp.branotix.nobapp.atuner.pro.R;

class NotationSetting extends SettingDialogBase {
    /**
     * Scroll view holding the two radio groups and the sample text; it reports edits through
     * ValueView so the base dialog can re-evaluate OK.
     */
    public static class NotationSettingView extends ScrollView implements SettingDialogBase.ValueView {
        ValueView.ValueChangeListener valueChangeListener = null;

        private RadioGroup languageSelector(){
            return (RadioGroup)this.findViewById(R.id.radioNotationLanguageSelector);
        }

        /**
         * Adds one language option whose tag carries the language name, which getLanguage later
         * reads back through NoteLanguage.fromName; the option is checked when it matches the
         * stored language.
         */
        private void addLanguageButton(final NoteNaming.NoteLanguage value){
            Context context = this.getContext();
            final AppCompatRadioButton button = new AppCompatRadioButton(context);
            final int spacing = this.getResources().getDimensionPixelSize(R.dimen.setting_radio_button_separation);
            final RadioGroup container = languageSelector();
            // Language buttons take the group's current child count as their ID; with an empty
            // group, English to French get 0 to 4.
            button.setId(container.getChildCount());
            button.setPadding(0, spacing, 0, spacing);
            button.setText(languageDescription(context, value));
            button.setTag(value.languageName);
            button.setChecked(value == this.getSettings().getLanguage().getValue());
            container.addView(button);
        }

        private RadioGroup accidentalSelector(){
            return (RadioGroup)this.findViewById(R.id.radioAccidentalSignSelector);
        }

        private void addAccidentalButton(final NoteNaming.Accidental value){
            final Context context = this.getContext();
            final AppCompatRadioButton button = new AppCompatRadioButton(context);
            final int spacing = this.getResources().getDimensionPixelSize(R.dimen.setting_radio_button_separation);
            final RadioGroup container = accidentalSelector();
            // The offset of 100 keeps accidental IDs apart from language IDs. getAccidentalSign
            // and getLanguage resolve the checked ID with findViewById over the whole view, so a
            // shared ID could return the other group's button. With empty groups Sharp gets 100
            // and Flat 101.
            button.setId(container.getChildCount() + 100);
            button.setPadding(0, spacing, 0, spacing);
            button.setText(accidentalSignDescription(context, value));
            button.setTag(value.accidentalName);
            button.setChecked(value == this.getSettings().getAccidental().getValue());
            container.addView(button);
        }

        private void initLayout(final Context context) {
            LayoutInflater.from(context).inflate(R.layout.view_notation_setting_dialog, this, true);
            // One listener serves both groups: any change redraws the sample and tells the dialog
            // to recheck hasChanges.
            final RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    NotationSettingView.this.updateSample();
                    if(NotationSettingView.this.valueChangeListener != null){
                        NotationSettingView.this.valueChangeListener.onValueChanged();
                    }
                }
            };
            // Buttons are added and pre-checked before the listener is attached, so setting the
            // initial selection sends no change notification.
            addAccidentalButton(NoteNaming.Accidental.Sharp);
            addAccidentalButton(NoteNaming.Accidental.Flat);
            accidentalSelector().setOnCheckedChangeListener(listener);
            addLanguageButton(NoteNaming.NoteLanguage.English);
            addLanguageButton(NoteNaming.NoteLanguage.German);
            addLanguageButton(NoteNaming.NoteLanguage.Dutch);
            addLanguageButton(NoteNaming.NoteLanguage.Italian);
            addLanguageButton(NoteNaming.NoteLanguage.French);
            languageSelector().setOnCheckedChangeListener(listener);
            // Shows the sample for the initial selection without waiting for a change.
            updateSample();
        }

        /**
         * Computes the labels first and fades the old text out over 50 ms. The text is swapped
         * only when that fade ends, then the new text fades in over 100 ms.
         */
        private void updateSample() {
            final String labels = NotationSetting.buildNotationSample(this.getLanguage(), this.getAccidentalSign());
            final TextView sampleView = (TextView)findViewById(R.id.notationSampleView);
            final Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(50);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    sampleView.setText(labels);
                    final Animation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setDuration(100);
                    sampleView.startAnimation(fadeIn);
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationStart(Animation animation) {}
            });
            sampleView.startAnimation(fadeOut);
        }

        /**
         * Resolves the checked button's tag to an accidental. When nothing is checked,
         * findViewById gets View.NO_ID and returns null, and the stored setting is returned
         * instead; the same happens when fromName yields null.
         */
        NoteNaming.Accidental getAccidentalSign(){
            View v = findViewById(accidentalSelector().getCheckedRadioButtonId());
            final NoteNaming.Accidental result = v != null ? NoteNaming.Accidental.fromName((String)v.getTag()) : null;
            return result != null ? result : this.getSettings().getAccidental().getValue();
        }

        /**
         * Same lookup as getAccidentalSign, applied to the language group and falling back to the
         * stored language.
         */
        NoteNaming.NoteLanguage getLanguage(){
            View v = findViewById(languageSelector().getCheckedRadioButtonId());
            final NoteNaming.NoteLanguage result = v != null ? NoteNaming.NoteLanguage.fromName((String)v.getTag()) : null;
            return result != null ? result : this.getSettings().getLanguage().getValue();
        }

        /**
         * Sets wrap-content frame layout params, then inflates the content into this view.
         */
        public NotationSettingView(final Context context) {
            super(context);
            final ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            this.setLayoutParams(layoutParams);
            initLayout(context);
        }

        /**
         * Reads the note-label settings through AppContainer on each call, so AppContainer must
         * already be initialized.
         */
        private AppSettings.ScaleSettings.NoteLabel getSettings(){
            return AppContainer.getSettings().getScale().getNoteLabel();
        }

        @Override
        public void setOnValueChangeListener(ValueView.ValueChangeListener listener) {
            this.valueChangeListener = listener;
        }
    }

    /**
     * Maps the two known accidentals to their string resources; any other value is shown as "?".
     */
    private static String accidentalSignDescription(Context context, NoteNaming.Accidental value){
        final int resId;
        if(value == NoteNaming.Accidental.Sharp){
            resId = R.string.accidental_description_sharp;
        }else if(value == NoteNaming.Accidental.Flat){
            resId = R.string.accidental_description_flat;
        }else{
            return "?";
        }
        return context.getString(resId);
    }

    /**
     * Maps each of the five offered languages to its string resource; any other value is shown as
     * "?".
     */
    private static String languageDescription(Context context, NoteNaming.NoteLanguage value){
        final int resId;
        if(value == NoteNaming.NoteLanguage.English){
            resId = R.string.lang_description_english;
        }else if(value == NoteNaming.NoteLanguage.German){
            resId = R.string.lang_description_german;
        }else if(value == NoteNaming.NoteLanguage.Dutch){
            resId = R.string.lang_description_dutch;
        }else if(value == NoteNaming.NoteLanguage.Italian){
            resId = R.string.lang_description_italian;
        }else if(value == NoteNaming.NoteLanguage.French){
            resId = R.string.lang_description_french;
        }else{
            return "?";
        }
        return context.getString(resId);
    }

    /**
     * Renders the sample for the stored language and accidental rather than for the view's current
     * selection.
     */
    static String currentNotationSample(Context context){
        AppSettings.ScaleSettings.NoteLabel settings =
                AppContainer.getSettings().getScale().getNoteLabel();
        return buildNotationSample(settings.getLanguage().getValue(),
                                   settings.getAccidental().getValue());
    }

    /**
     * Finds the note naming for the current temperament's step count and the given language and
     * accidental. It then lists the first three and the last three labels around a " ..... " gap.
     * With 12 steps this joins labels 0, 1, 2 and then 9, 10, 11. If no naming is found, the
     * result is an empty string.
     */
    private static String buildNotationSample(
            final NoteNaming.NoteLanguage language,
            final NoteNaming.Accidental accidentalSign){
        final int stepCount = AppContainer.getSettings().getScale().getTemperament().buildTemperament().getStepCount();
        final NoteNaming noteLabelSet = NoteNaming.find(stepCount, language, accidentalSign);
        final StringBuilder result = new StringBuilder();
        if(noteLabelSet != null){
            // The tail loop uses the naming's own stepCount, not the temperament's count that was
            // passed to find.
            final int len = noteLabelSet.stepCount;
            for(int i = 0; i < 3; i++){
                if(result.length() > 0){
                    result.append(", ");
                }
                result.append(noteLabelSet.getLabel(i).text);
            }
            result.append(" ..... ");
            for(int i = len - 3; i < len; i++){
                // A separator goes before every tail label except the first one, at index len - 3.
                if(i > len - 3){
                    result.append(", ");
                }
                result.append(noteLabelSet.getLabel(i).text);
            }
        }
        return result.toString();
    }

    @Override
    protected View createView(Context context) {
        return new NotationSettingView(context);
    }

    @Override
    protected String getTitle(Context context) {
        return context.getString(R.string.note_notation);
    }

    /**
     * Compares with the settings object captured in the constructor; either differing value
     * enables OK.
     */
    @Override
    protected boolean hasChanges(View v) {
        final NotationSettingView view = (NotationSettingView)v;
        return view.getLanguage() != settings.getLanguage().getValue()
                || view.getAccidentalSign() != settings.getAccidental().getValue();
    }

    @Override
    protected void applyChanges(View v) {
        final NotationSettingView view = (NotationSettingView)v;
        // Both writes go inside one beginBatch/endBatch pair on the note-label settings, and
        // saveNow then persists the whole app settings.
        settings.beginBatch();
        settings.getLanguage().setValue(view.getLanguage());
        settings.getAccidental().setValue(view.getAccidentalSign());
        settings.endBatch(true);
        AppContainer.getSettings().saveNow();
    }

    /**
     * Note-label settings captured when the dialog is constructed; hasChanges and applyChanges
     * both work against this object.
     */
    private AppSettings.ScaleSettings.NoteLabel settings;

    NotationSetting(Context context) {
        super(context);
        settings = AppContainer.getSettings().getScale().getNoteLabel();
    }
}
