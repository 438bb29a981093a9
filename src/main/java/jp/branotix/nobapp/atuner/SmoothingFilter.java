/*
 * Maintains a lower bound that follows the quietest recent input, together with an adaptive
 * smoothing rate for a scalar signal. Each update first asks the subclass for a limit and copies
 * it into lowerBound, capped at maxDelta, but only while enabled. It then recomputes the smoothed
 * rate, so computeLimit sees the rate and bound left by the previous update.
 * AdaptiveSmoothingFilter records the raw input after the base update, so both hooks compare
 * against the previous input.
 */
package jp.branotix.nobapp.atuner;

import app.audio.SignalFilter;

abstract class SmoothingFilter {

	static class AdaptiveSmoothingFilter extends SmoothingFilter {
		private static class MinWindow {
			private final int capacity;
			private final double[] values;
			private int count = 0;
		
			public MinWindow(int capacity) {
				this.capacity = capacity;
				this.values = new double[capacity];
			}
		
			double push(double v) {
				// The newest value goes to index 0 and the oldest drops off. The minimum covers
				// only the filled count, so early calls ignore the zeros the array starts with.
				System.arraycopy(values, 0, values, 1, capacity-1);
				values[0] = v;
				if (count < capacity) count++;
		
				double min = Float.MAX_VALUE;
				for (int i = 0; i < count; i++) {
					if (values[i] < min) min = values[i];
				}
				return min;
			}
		}

		private final double scale;
		private final MinWindow minWindow;
		private final SignalFilter.MovingAverageFilter history;
		private double lastInput = Double.NaN;
		
		@Override
		void update(double rawIn) {
			super.update(rawIn);
			lastInput = rawIn;
		}

		@Override
		protected double computeSmoothed(double rawIn) {
			// On the first update there is no previous input, so a zero rate is fed to the
			// history.
			if (Double.isNaN(lastInput)) {
				history.process(0f);
			} else {
				double delta = Math.abs(rawIn - lastInput);
				double rate = Math.pow(delta, 0.1);
				history.apply(rate);
			}
			double alpha = history.average();
			// The tenth power keeps alpha near 0.01 unless the average rate nears 1: an average of
			// 0.5 gives about 0.0129, and an average of 1 gives 3.01.
			alpha = Math.pow(alpha, 10) * 3 + 0.01;
			return alpha;
		}

		@Override
		protected double computeLimit(double in) {
			double min = minWindow.push(in);
			// upper and lower form a band above the window minimum. A bound below upper climbs
			// toward it, a bound above lower drops to lower, and a bound in between stays put.
			double upper = min + 2 * getSmoothed() + 0.01;
			double lower = min + 3 * getSmoothed() + 0.01;
			
			double ret = getLowerBound();
			if(ret < upper) {
				// 増加可能性
				double diff = 0.02 / scale;
				// On the first update lastInput is NaN, so this comparison is false and the
				// charging branch runs.
				boolean discharge = in < lastInput;
				if (discharge) {
					// 放電中は変化させない。
					ret = getLowerBound();
				} else {
					// 充電中は徐々に upper に近づける。
					ret = Math.min(upper, getLowerBound() + diff);
				}
			} else if(lower < ret) {
				// 減少可能性
				ret = lower;
			}
			return ret;
		}

		AdaptiveSmoothingFilter(double scale, double windowCoficient) {
			this.scale = scale;
			// The minimum window spans scale * 5 updates, truncated, and needs a capacity of at
			// least 1.
			minWindow = new MinWindow((int)(scale * 5));
			history = new SignalFilter.MovingAverageFilter(
					(int)Math.ceil(scale * windowCoficient));
		}
	
	}

	private double lowerBound = 0.0;
	private double smoothed = 0.0;
	private double limit = 1.0;
	private boolean enabled = false;
	private double maxDelta = 0.5;

	double getSmoothed() {
		return smoothed;
	}

	double getLowerBound() {
		return lowerBound;
	}

	void update(double rawIn) {

		limit = computeLimit(rawIn);
		
		if(isEnabled()) {
			// The computed limit reaches lowerBound only while enabled, and never above maxDelta,
			// which is 0.5 unless set.
			lowerBound = Math.min(limit, maxDelta);
		}

		smoothed = computeSmoothed(rawIn);
	}

	protected abstract double computeSmoothed(double rawIn);
	protected abstract double computeLimit(double in);
	
	boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	void setMaxDelta(double maxDelta) {
		this.maxDelta = maxDelta;
	}
	
	/**
	 * Sets the bound and the limit directly, bypassing both enabled and maxDelta.
	 */
	void reset(double newLowerBound) {
		lowerBound = newLowerBound;
		limit = newLowerBound;
	}
}
