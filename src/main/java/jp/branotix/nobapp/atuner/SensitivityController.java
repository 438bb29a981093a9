/*
 * Keeps the sensitivity mode and the manual threshold in step across the stored preferences, a
 * SignalLevelView, a ToggleButton and the host's detector. The constructor binds the level view
 * first and the toggle second. Both sets of callbacks funnel into setAutoSensitivity and
 * setThreshold, which write the preferences and push values to the detector; the callbacks then
 * decide when to call saveNow. A mode switch updates the preference, the view, the toggle and the
 * detector together, and shows a toast placed beside the toggle.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.settings.ValuePreference;
import jp.branotix.nobapp.atuner.pro.R;

/**
 * 入力レベルの表示とAutoSensitivityの制御を行う。
 */
class SensitivityController {
    private final SensitivityHost host;
    private final SignalLevelView signalLevelView;
    private final ToggleButton toggleButton;
    private final Toast toast;

	/**
	 * Both preferences are looked up once, when the controller is built; the casts below require
	 * the auto flag to hold a boolean and the threshold a float.
	 */
	private final ValuePreference autoSensitivityPref = AppContainer.getSettings().getAnalysis().getAutoSensitivity();
	private final ValuePreference thresholdPref = AppContainer.getSettings().getAnalysis().getManualSensitivity();


    private void bindToggle(ToggleButton toggleButton) {
        if (toggleButton == null) return;
        toggleButton.setChecked(isAutoSensitivity());
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	setAutoSensitivity(isChecked);
                AppContainer.getSettings().saveNow();
            }
        });
    }

    private void bindSignalView(SignalLevelView signalLevelView) {
        if (signalLevelView == null) return;

        // Only manual mode copies the saved threshold into the view; in auto mode the view is left
        // as it is.
        if(!(boolean) autoSensitivityPref.getValue()) {
            float threshold = (float) thresholdPref.getValue();
			this.signalLevelView.setThreshold(threshold);
		}
        signalLevelView.setOnUserOperationListener(new SignalLevelView.OnUserOperationListener() {
            @Override
            public void onTrackingStarted() {
                // ignore
            }

            @Override
            public void onValueChanged(float value, boolean fromUser) {
            	// In auto mode a value with fromUser true is ignored, and one with fromUser false
            	// switches to manual and becomes the threshold. In manual mode every value updates
            	// the threshold. Only values with fromUser false are saved at once.
            	if (isAutoSensitivity()) {
            		if(!fromUser) {
                		setAutoSensitivity(false);
                		setThreshold(value);
                	}
                } else {
                	setThreshold(value);
                }
            	if (!fromUser) {
            		AppContainer.getSettings().saveNow();
            	}
			}

			@Override
            public void onValueCommitted(float value) {
            	// Committing a value always ends in manual mode with that threshold, and it is
            	// saved straight away.
            	setAutoSensitivity(false);
            	setThreshold(value);
                AppContainer.getSettings().saveNow();
			}
        });
    }

    private boolean isAutoSensitivity() {
		return (boolean) autoSensitivityPref.getValue();
	}

    private void setAutoSensitivity(boolean auto) {
    	// The equality guard makes repeat calls no-ops. It also stops a loop:
    	// toggleButton.setChecked below fires the toggle listener, which calls back here with a
    	// value the preference already holds.
    	if (isAutoSensitivity() != auto) {
    		autoSensitivityPref.setValue(auto);
    		signalLevelView.setAutoSensitivity(auto);
            toggleButton.setChecked(auto);
            // The host may have no detector, and the preference and views are still updated.
            if (host.getDetector() != null) {
                host.getDetector().setRunning(auto);
            }
            showToast(auto ? R.string.sensitivityModeAuto : R.string.sensitivityModeManual);
        }
    }

    private void setThreshold(float threshold) {
		if (host.getDetector() != null) {
			host.getDetector().setTolerance(threshold);
		}
		// The preference is written but not saved here; each caller decides whether to call
		// saveNow.
		thresholdPref.setValue(threshold);
	}

    private void showToast(int resId) {
        toast.setText(resId);

        Rect toggleRect = new Rect();
        if (toggleButton.getGlobalVisibleRect(toggleRect)) {
            float density = toggleButton.getContext().getResources().getDisplayMetrics().density;
            View rootView = toggleButton.getRootView();

            int screenWidth = rootView.getWidth();
            int screenHeight = rootView.getHeight();

            // With BOTTOM gravity the y offset is measured up from the root view's bottom, so base
            // plus 8dp puts the toast's bottom edge 8dp above the toggle's top.
            int base = screenHeight - toggleRect.top;
            int yd = (int)(8 * density);
            int y = base + yd;
            int x;
            int gravity;
            // left + right <= width holds when the toggle's centre is in the left half. The toast
            // then starts 8dp right of the toggle; otherwise it ends 8dp left of it. Example:
            // width 1080, toggle spanning 100..300 and density 2 give START with x = 316.
            if (toggleRect.left + toggleRect.right <= screenWidth) {
                gravity = Gravity.START | Gravity.BOTTOM;
                x = toggleRect.right + yd;
            } else {
                gravity = Gravity.END | Gravity.BOTTOM;
                x = screenWidth - toggleRect.left + yd;
            }
            toast.setGravity(gravity, x, y);
        } else {
            // When the toggle is not visible on screen, the toast falls back to the centre.
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    SensitivityController(Context context, SensitivityHost host
                        , SignalLevelView signalLevelView, ToggleButton toggleButton) {
        this.host = host;
        this.signalLevelView = signalLevelView;
        this.toggleButton = toggleButton;
        // A single Toast is created here and reused; showToast replaces its text on each mode
        // change.
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        bindSignalView(signalLevelView);
        bindToggle(toggleButton);
    }
}
