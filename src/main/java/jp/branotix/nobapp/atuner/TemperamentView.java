/*
 * Abstract gauge that holds a Temperament, the default one until setTemperament is called, and
 * routes pitch results to hooks implemented by subclasses.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.util.AttributeSet;

import app.music.theory.Temperament;

public abstract class TemperamentView extends BaseGaugeView {
	public TemperamentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TemperamentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private Temperament temperament = Temperament.getDefault();

	/**
	 * Ready results go to setData; all others go to setNonAnalysisData, which does nothing unless
	 * overridden.
	 */
	public final void update(PitchDetector.Result result) {
		if (result.ready)
			setData(result);
		else
			setNonAnalysisData(result);
	}

	abstract void refresh();

	final Temperament getTemperament() { return temperament; }
	void setTemperament(Temperament temperament) {
		this.temperament = temperament;
	}

	abstract void setData(PitchDetector.Result result);

	void setNonAnalysisData(PitchDetector.Result result) { }
}
