/*
 * Provides the shared flow of a settings dialog. A subclass supplies the content view, title,
 * change test and apply step, and show wraps them in an AlertDialog with OK and Cancel. OK starts
 * disabled and is recomputed from hasChanges after each change the content view reports; pressing
 * it calls applyChanges. The content view must be an AdapterView, SeekBar, NumberPicker or
 * ValueView, or show throws. The optional dismiss listener runs whenever the dialog closes,
 * whichever button closed it.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

abstract class SettingDialogBase {
    /**
     * Contract for custom content views that are not one of the standard widgets: they report
     * edits through a single callback.
     */
    interface ValueView {
        public interface ValueChangeListener {
            void onValueChanged();
        }
        void setOnValueChangeListener(ValueChangeListener listener);
    }
    
    interface DismissListener {
        void onDismissed();
    }

    /**
     * The context is held weakly, so this object does not keep it alive; show reads it back at
     * call time.
     */
    private final WeakReference contextRef;
    private DismissListener dismissListener;

    /**
     * Returns this so the call can be chained before show.
     */
    final SettingDialogBase setDismissListener(DismissListener l){
        dismissListener = l;
        return this;
    }

    final void show(){
        final Context context = (Context)contextRef.get();

        // The view is created before any change listener is attached, so changes it makes while
        // setting initial values reach no listener and leave OK disabled.
        final View view = createView(context);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(getTitle(context))
                .setView(view)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only OK applies the view's values; Cancel passes a null listener
                                // and just closes the dialog.
                                applyChanges(view);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if(dismissListener != null){
                            dismissListener.onDismissed();
                        }
                    }
                })
                .create();
        dialog.show();
        // The positive button is looked up after show(), once the dialog has built its buttons.
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The empty state set matches any state, so an enabled button gets the accent color and a
        // disabled one falls through to the subtle color.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] { }
        };
        int[] colors = new int[] {
                AppContainer.getThemeColors().getAccentColor(),
                AppContainer.getThemeColors().getSubtleColor()
        };
        button.setTextColor(new ColorStateList(states, colors));
        // OK stays off until a reported change makes hasChanges return true.
        button.setEnabled(false);

        // An AdapterView refuses click listeners; it reports through the selection listener below.
        if (!(view instanceof AdapterView))
            view.setOnClickListener(v -> button.setEnabled(SettingDialogBase.this.hasChanges(v)));

        // Each branch hooks the widget's own change callback to recompute whether OK is enabled.
        if(view instanceof AdapterView){
            ((AdapterView)view).setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView adapterView, View itemView, int i, long l) {
                            button.setEnabled(SettingDialogBase.this.hasChanges(view));
                        }
                        @Override
                        public void onNothingSelected(AdapterView adapterView) {
                            button.setEnabled(SettingDialogBase.this.hasChanges(view));
                        }
                    }
            );
        }else if(view instanceof SeekBar){
            ((SeekBar)view).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    button.setEnabled(SettingDialogBase.this.hasChanges(view));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // no-op
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // no-op
                }
            });
        }else if(view instanceof NumberPicker){
            ((NumberPicker)view).setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                    button.setEnabled(SettingDialogBase.this.hasChanges(view));
                }
            });
        }else if(view instanceof ValueView){
            ((ValueView)view).setOnValueChangeListener(() ->
                    button.setEnabled(SettingDialogBase.this.hasChanges(view))
            );
        }else{
            // Any other view type has no way to report changes, so show refuses it.
            throw new AssertionError("Invalid view class");
        }
    }

    protected abstract View createView(final Context context);
    protected abstract String getTitle(final Context context);
    protected abstract boolean hasChanges(final View v);
    protected abstract void applyChanges(final View v);

    SettingDialogBase(Context context){ this.contextRef = new WeakReference<>(context); }
}
