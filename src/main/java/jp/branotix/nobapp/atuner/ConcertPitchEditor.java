/*
 * Dialog that edits the concert pitch of the current temperament. ConcertPitchView shows a text
 * field seeded with the stored pitch, step buttons of ±1 and ±0.1 and a reset to 440. getValue
 * parses the text and rounds it to two decimals; it falls back to the stored pitch when the text
 * is not a number or lies outside [minPitch, maxPitch]. hasChanges compares that value with the
 * setting, and applyChanges rebuilds the temperament with the new pitch, keeping its name, stretch
 * and key offset, then saves at once.
 */
package jp.branotix.nobapp.atuner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import app.music.theory.Temperament;
import jp.branotix.nobapp.atuner.pro.R;

class ConcertPitchEditor extends SettingDialogBase {
	private final double minPitch;
	private final double maxPitch;

	private double getCurrentPitch() {
		AppSettings settings = AppContainer.getSettings();
		return settings.getScale().getTemperament().getPitch().getValue();
	}

	@Override
	protected String getTitle(Context context) {
		return context.getString(R.string.concertPitch);
	}

	@Override
	protected View createView(Context context) {
		return new ConcertPitchView(context, minPitch, maxPitch);
	}

	@Override
	protected boolean hasChanges(View view) {
		// Exact double comparison; getValue has already rounded the view's value to two decimals.
		double myPitch = ((ConcertPitchView)view).getValue();
		double curPitch = getCurrentPitch();
		return curPitch != myPitch;
	}

	@Override
	protected void applyChanges(View view) {
		double pitch = ((ConcertPitchView)view).getValue();
		AppSettings settings = AppContainer.getSettings();

		// Only the pitch changes. Name, octave stretch and key offset are copied from the current
		// temperament, in the argument order create takes: name, pitch, stretch, key.
		Temperament old = settings.getScale().getTemperament().buildTemperament();
		Temperament temperament = Temperament.TemperamentRegistry.create(
				old.registration().getName(),
				pitch,
				old.octaveStretch,
				old.getKeyOffset());
		// applyTemperament also replaces the cached temperament with this object before the
		// settings are saved.
		settings.getScale().getTemperament().applyTemperament(temperament);
		settings.saveNow();
	}

	private static class ConcertPitchViews {
		final EditText pitchInput;
		final View resetButton;
		final View increase10;
		final View increase1;
		final View decrease10;
		final View decrease1;
		final TextView limitText;

		ConcertPitchViews(View root) {
			pitchInput = root.findViewById(R.id.concertPitch);
			resetButton = root.findViewById(R.id.resetButton);
			increase10 = root.findViewById(R.id.inc10);
			increase1 = root.findViewById(R.id.inc_1);
			decrease10 = root.findViewById(R.id.dec10);
			decrease1 = root.findViewById(R.id.dec_1);
			limitText = root.findViewById(R.id.textLimit);
		}
	}

	private static class ConcertPitchView extends ScrollView
			implements ValueView
	{
		private ValueChangeListener valueListener = null;
		/**
		 * Read once when the view is built; it serves as the initial text and as the fallback in
		 * getValue.
		 */
		private final double referencePitch = AppContainer.getSettings().getScale().getTemperament().getPitch().getValue();
		private ConcertPitchViews views;
		private final double minPitch;
		private final double maxPitch;

		@SuppressLint("ClickableViewAccessibility")
		private void attachTouchRepeat(final View button) {
			// Each ACTION_DOWN nudges the pitch once by the button's step, and ACTION_UP calls
			// performClick. Returning false leaves the event unconsumed.
			button.setOnTouchListener(new OnTouchListener() {
				final double delta;
				{
					// Resolved when the listener is created, so views must already be assigned;
					// inflateViews attaches the listeners only after building views.
					delta = getStepFor(button);
				}

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							nudgeBy(delta);
							break;
						case MotionEvent.ACTION_UP:
							v.performClick();
							break;
					}

					return false;
				}
			});
		}

		private double getStepFor(View source) {
			// The steps are +1.0 for increase10, +0.1 for increase1, -1.0 for decrease10 and -0.1
			// for decrease1; any other view is an error.
			if (source == views.increase10)
				return 1.0;
			else if (source == views.increase1)
				return 0.1;
			else if (source == views.decrease10)
				return -1.0;
			else if (source == views.decrease1)
				return -0.1;
			else
				throw new AssertionError();
		}

		private void inflateViews() {
			View root = View.inflate(getContext(), R.layout.view_ref_pitch_setting, this);
			views = new ConcertPitchViews(root);
			// The text is set before the watcher is added, so this initial value fires no change
			// callback.
			views.pitchInput.setText(Double.toString(referencePitch));
			views.pitchInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every edit notifies the dialog listener and re-evaluates which step buttons
					// stay usable.
					valueListener.onValueChanged();
					updateAllButtons();
				}

				@Override
				public void afterTextChanged(Editable s) { }
			});

			views.resetButton.setOnClickListener(this::resetToConcert);
			// Locale.US keeps the format fixed regardless of device locale. For example, bounds of
			// 400 and 480 show as "(400–480 Hz)".
			views.limitText.setText(String.format(Locale.US, "(%.0f\u2013%.0f Hz)", minPitch, maxPitch));

			attachTouchRepeat(views.increase10);
			attachTouchRepeat(views.increase1);
			attachTouchRepeat(views.decrease10);
			attachTouchRepeat(views.decrease1);

			// Sets the initial enabled state of the step buttons for the seeded value.
			updateAllButtons();
		}

		private void resetToConcert(View source) {
			// Setting the text fires the watcher, so the listener and the buttons update;
			// selectAll lets the next typing replace the text.
			views.pitchInput.setText("440.0");
			views.pitchInput.selectAll();
		}

		private double roundTwoDecimals(double value) {
			// Rounds to the nearest hundredth. For example, 440.1 + 0.1 = 440.20000000000005
			// becomes 440.2, which keeps step results free of binary drift in the text.
			double factor = Math.pow(10, 2);
			return Math.round(value * factor) / factor;
		}

		private void nudgeBy(double delta) {
			double pitch = getValue();
			// Starts from getValue, so invalid or out-of-range text is nudged from referencePitch
			// instead.
			pitch = roundTwoDecimals(pitch + delta);
			views.pitchInput.setText(Double.toString(pitch));
			views.pitchInput.selectAll();
		}

		private void updateButtonEnabled(View source) {
			double delta = getStepFor(source);
			double pitch = getValue();
			pitch = roundTwoDecimals(pitch + delta);
			// A button stays enabled only if its step lands inside [minPitch, maxPitch]. For
			// example, with a max of 480 and a value of 479.5, +1 gives 480.5 and disables the
			// button, while +0.1 gives 479.6 and stays enabled.
			boolean enable = (minPitch <= pitch) && (pitch <= maxPitch);
			source.setEnabled(enable);
		}

		private void updateAllButtons() {
			updateButtonEnabled(views.increase10);
			updateButtonEnabled(views.increase1);
			updateButtonEnabled(views.decrease10);
			updateButtonEnabled(views.decrease1);
		}

		double getValue() {
			try {
				// Example: "445.678" gives 445.68, while "abc" or a value outside the bounds
				// returns referencePitch.
				double value = roundTwoDecimals(Double.parseDouble(views.pitchInput.getText().toString()));
				if ((minPitch <= value) && (value <= maxPitch))
					return value;
			} catch (NumberFormatException e) { }
			return referencePitch;
		}

		public ConcertPitchView(Context context, double minPitch, double maxPitch) {
			super(context);
			this.minPitch = minPitch;
			this.maxPitch = maxPitch;
			inflateViews();
		}

		@Override
		public void setOnValueChangeListener(ValueChangeListener listener) {
			valueListener = listener;
		}
	}

	ConcertPitchEditor(Context context, double minPitch, double maxPitch) {
		super(context);
		this.minPitch = minPitch;
		this.maxPitch = maxPitch;
	}
}
