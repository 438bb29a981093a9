/*
 * Estimates the pitch of an audio stream frame by frame from its magnitude spectrum. computeResult
 * measures the level and updates the envelope, and once the accumulator yields a windowed block,
 * processFrame smooths, weights and filters the spectrum and moves the onset state on. While the
 * state is active, the strongest peak becomes the reference. For each harmonic order k in range,
 * that peak is treated as the k-th harmonic of a fundamental, whose harmonics are then located and
 * scored. The order that scores best over recent frames in PitchHistory wins, and its fundamental
 * is refined by a power-weighted average over its harmonics. The scratch arrays peakPair, bounds,
 * binGrid and binPool are reused on every call, so values read from them must be copied before the
 * next lookup.
 */
package jp.branotix.nobapp.atuner;

import app.audio.FrameAccumulator;
import audio.spectrum.AverageFilter;
import audio.spectrum.OnsetState;
import audio.spectrum.SignalFilter;
import audio.spectrum.SpectrumProcessor;
import audio.spectrum.WindowFunction;
import app.settings.MathUtils;
import java.util.Arrays;
import java.util.Locale;

class PitchDetector2 extends PitchDetector {

	/**
	 * Scores one candidate order. bins holds that order's harmonics 1 to 30, and unset entries
	 * have a NaN magnitude. f0BinIndex is the order, and f0bin is the reference peak itself.
	 */
	interface HarmonicScorer {
		double score(HarmonicBin[] bins, int f0BinIndex, HarmonicBin f0bin);

		/**
		 * Sums a compressed, order-weighted log magnitude over the set harmonics, but zeroes the
		 * sum unless enough harmonics reach 2% of the reference peak.
		 */
		public static class DefaultHarmonicScorer implements HarmonicScorer {
			/** 振幅の圧縮の強さ */
			private final static double compression = Math.pow(10.0, 4);
			/**
			 * Dividing by log(10^4) maps a magnitude of 1 to 1 and a magnitude of 0 to 0, before
			 * the order weight is applied.
			 */
			private final static double logCompression = Math
					.log(compression);

			@Override
			public double score(HarmonicBin[] bins, int f0BinIndex,
					HarmonicBin f0bin) {
				// 採用倍音数の下限を決める係数
				final float countFactor = 0.4F;
				// The order caps the expected harmonic count: order 2 with factor 0.4 needs a
				// discounted count of at least 0.8, and order 30 needs 12.
				final float minTotal = Math.min(f0BinIndex, DefaultHarmonicCount)
						* countFactor;
				// 採用する倍音のf0bin振幅に対する下限比
				final float ratioLimit = 0.02F;
				// The limit is relative to the reference peak; if its magnitude is NaN, no
				// comparison passes and total stays 0, so the score is zeroed.
				final float THRESHOLD = f0bin.magnitude * ratioLimit;

				// 直前に採用した倍音の次数
				int lastHarmonicIndex = 0;
				// 採用倍音数（次数の間隔で割り引く）
				float total = 0.0F;
				// 合成値（スコア）
				double score = 0;

				for (int harmonicIndex = 1; harmonicIndex <= DefaultHarmonicCount; harmonicIndex++) {
					HarmonicBin h = bins[harmonicIndex - 1];
					// Unset harmonics add nothing to the score or the count, while weak but set
					// ones still add to the score.
					if (h.isUnset())
						continue;
					score += weightedLog(h.magnitude, harmonicIndex);
					if (h.magnitude >= THRESHOLD) {
						// Gaps discount the count: adopting harmonics 1, 2 and 3 gives 3, while
						// adopting 2, 4 and 6 gives 0.5 + 0.5 + 0.5 = 1.5.
						total += 1.0F / (harmonicIndex - lastHarmonicIndex);
						lastHarmonicIndex = harmonicIndex;
					}
				}
				// 採用倍音数が所定値より少ないときはスコアを0にする。
				if (total < minTotal)
					score = 0;
				return score;
			}

			public double weightedLog(float magnitude, int harmonicIndex) {
				// The order weight is harmonicIndex^-0.25, so harmonic 16 counts half as much as
				// harmonic 1 for the same magnitude.
				return Math.log(1.0 + (compression - 1) * magnitude)
						/ logCompression * Math.pow(1.0 / harmonicIndex, 0.25);
			}

		}
	}

	/**
	 * Keeps the last historyDepth frames of candidates, each row sorted by strength, and picks the
	 * current candidate whose frequency scored best over that history.
	 */
	private static class PitchHistory {
		private int frameCount = 0;
		final int candidateCount;
		final int historyDepth;
		/** 時間軸方向の重みの減衰率 */
		private final double decayRate;

		/** フレームごとの候補リスト（先頭が最新） */
		private final Candidate[][] candidates;

		/**
		 * 履歴の各フレームで周波数=frequencyに近い候補を探し、その強度を
		 * 時間軸方向に減衰させた重みで平均する。各フレームで最初に見つかった候補だけを使う。
		 * 
		 * @param frequency
		 *            振動数
		 * @return 重み付き平均した強度
		 */
		private double scoreFrequency(double frequency) {
			// 着目周波数のスコア探索範囲の比（1/24オクターブ）
			final double FreqRatio = Math.pow(2.0, 1.0 / 24);

			final double FREQ = frequency;
			// The window is ±1/24 octave plus half a bin on each side: for 100 bins, LO is about
			// 96.65 and HI is about 103.43.
			final double LO = FREQ / FreqRatio - 0.5;
			final double HI = FreqRatio * FREQ + 0.5;

			// Until the history is full, only the frames pushed so far are read, so rows still
			// holding their constructor values are not visited.
			final int HISTORY_DEPTH = Math.min(historyDepth, frameCount);

			// 現フレームの重み
			double x = 1.0;
			// 重みの合計
			double weight_sum = 0.0;
			// 重み付き強度の合計
			double speaker_score = 0.0;

			// 履歴リストを新しい方から辿る。
			for (int hist_depth_pos = 0; hist_depth_pos < HISTORY_DEPTH; ++hist_depth_pos) {
				// The weight is applied before it is used, so with decayRate 0.8 the newest frame
				// gets 0.2, the next 0.04 and the one after 0.008; dividing by the sum normalises
				// them.
				x *= 1.0 - decayRate;

				weight_sum += x;

				Candidate[] p_candidate = candidates[hist_depth_pos];
				for (Candidate candPtr : p_candidate) {
					final double cand_freq = candPtr.frequency;

					// Rows are sorted by falling strength, so the first match is the strongest
					// candidate near this frequency; a frame without a match adds weight but no
					// strength.
					if (LO < cand_freq && cand_freq < HI) {
						speaker_score += candPtr.strength * x;
						break;
					}
				}
			}

			return speaker_score / weight_sum;
		}

		/**
		 * Builds one row from all order strengths by insertion sort, keeping only the
		 * candidateCount strongest; entry i describes order i + 1 with frequency freq / (i + 1).
		 */
		private void insertCandidates(double freq, double[] strengths,
				Candidate[] row) {

			for (int i = 0; i < strengths.length; ++i) {
				final double STRENGTH = strengths[i];

				// 強度の降順に並ぶリストの挿入位置を探す
				final int limit = Math.min(candidateCount, i);
				int freqIndex = 0;
				while (freqIndex < limit && STRENGTH <= row[freqIndex].strength) {
					++freqIndex;
				}

				// A strength weaker than every kept entry in a full row lands at candidateCount
				// and is dropped.
				if (freqIndex < candidateCount) {
					final int last = candidateCount - 1;

					// When the slot is the last one it is simply overwritten; otherwise the
					// weakest object is recycled into the gap, so the row never allocates.
					if (freqIndex < last) {
						// 末尾の要素をテンポラリに保存
						Candidate backup = row[last];
						// 第freqIndex要素から末尾の手前までを１要素分後方にコピー
						System.arraycopy(row, freqIndex,
								row, freqIndex + 1,
								candidateCount - freqIndex - 1
						);
						// 第freqIndex 要素に末尾だった要素を再利用する
						row[freqIndex] = backup;
					}

					row[freqIndex].set(i + 1, freq / (i + 1), STRENGTH);

				}
			}
		}

		/**
		 * Rotates the rows so the oldest row becomes row 0, then clears and refills it; the
		 * Candidate objects themselves are reused.
		 */
		private void pushFrame(double freq, double[] strengths) {

			Candidate[] freeCandList = candidates[historyDepth - 1];
			/* 履歴を１つ後ろにずらし、最も古い行を先頭で再利用する */

			System.arraycopy(candidates,
					0,
					candidates,
					1,
					historyDepth - 1
			);
			candidates[0] = freeCandList;

			for (Candidate candi : freeCandList)
				candi.clear();
			// A null strengths array leaves an all-zero row, which advances the history without
			// adding candidates.
			if (strengths != null) {
				// 今回の候補をリストの適当な場所に挿入する
				insertCandidates(freq, strengths, freeCandList);

			}
			// frameCount bounds how deep scoreFrequency reads.
			frameCount++;

		}

		/**
		 * Pushes the frame, then scores each current candidate over the history. Returns the
		 * 0-based order of the best candidate, or -1 when no score is above 0.
		 */
		int pickBest(double freq, double[] strengths) {

			// 履歴に値をプッシュし、古い履歴を押し出す。
			pushFrame(freq, strengths);

			// 現在の候補リストselected取得
			Candidate[] selected = candidates[0];
			// 最大スコアの記憶変数
			double max_scored_value = 0;
			// 最大スコアの倍音次数（0始まり）
			int max_scored_harmonics = -1;

			for (Candidate candPtr : selected) {

				// 候補の周波数のスコアを求める
				final double speakerScore = scoreFrequency(candPtr.frequency);

				// The test is strictly greater, so the first of equal scores wins and a zero score
				// never wins.
				if (speakerScore > max_scored_value) {
					// 最大スコア更新
					max_scored_value = speakerScore;
					max_scored_harmonics = candPtr.index - 1;
				}
			}

			return max_scored_harmonics;
		}

		/**
		 * All candidateCount × historyDepth Candidate objects are allocated here once and then
		 * recycled by pushFrame.
		 */
		PitchHistory(int historyDepth, int candidateCount, double decayRate) {
			this.candidateCount = candidateCount;
			this.historyDepth = historyDepth;
			this.decayRate = decayRate;

			/*
			 * Initialize the list of pitch candidates
			 */
			candidates = new Candidate[historyDepth][candidateCount];
			for (int i = 0; i < historyDepth; ++i) {
				for (int j = 0; j < candidateCount; ++j) {
					candidates[i][j] = new Candidate();
				}
			}
		}

		/** ピッチ候補 */
		private static class Candidate {
			Candidate() {
				index = 0;
				frequency = strength = Double.NaN;
			}

			void clear() {
				index = 0;
				frequency = strength = 0.0;
			}

			void set(int index, double frequency, double strength) {
				this.index = index;
				this.frequency = frequency;
				this.strength = strength;
			}

			/** 倍音番号(部分音番号) 0で無効を意味する。 有効範囲は1に始まる整数である。 */
			int index;
			/** 周波数 */
			double frequency;
			/** 強度（スコア） */
			double strength;
		}
	}

	private void debugLog(String message_to_write) {
	}

	/**
	 * Holds a fixed per-bin gain that is computed once from the detector's sample rate and window
	 * size; apply multiplies it into the first binCount values of a spectrum.
	 */
	private abstract static class SpectrumWeighting {
		/**
		 * computeWeights runs inside this constructor, before any subclass field initialisers, so
		 * subclasses may only use the fields set above.
		 */
		SpectrumWeighting(PitchDetector2 outer) {
			this.sampleRate = outer.sampleRate;
			this.windowSize = outer.getWindowSize();
			this.binCount = windowSize / 2 + 1;
			// This is the width of one bin in Hz; sampleRate is a double, so the division is not
			// truncated.
			this.binWidth = sampleRate / windowSize;
			this.weights = new float[binCount];
			Arrays.fill(weights, 1.0F);
			computeWeights(weights);
		}

		final void apply(float[] magnitudes) {
			for (int i = 0; i < binCount; i++) {
				magnitudes[i] *= weights[i];
			}
		}

		protected abstract void computeWeights(float[] weights);

		static SpectrumWeighting create(PitchDetector2 outer) {
			return new RollOffWeighting(outer);
		}

		private final float[] weights;
		final double sampleRate;
		final int windowSize;
		final int binCount;
		final double binWidth;

		private static class RollOffWeighting extends SpectrumWeighting {
			RollOffWeighting(PitchDetector2 outer) {
				super(outer);
			}

			// スペクトラム成分に乗ずる重み関数を設定する。
			// 高域は 20kHz で 10^-1.2 倍となるよう減衰させ、低域は 160Hz で半分になるよう抑える。
			@Override
			protected void computeWeights(float[] weights) {
				final double WEIGHT_AT_20_KILO_HERTZ = Math
						.pow(10.0, -1.2);
				// weight_rate^i equals 10^(-1.2 × i × binWidth / 20000), so the gain reaches
				// 10^-1.2 at the bin nearest 20 kHz.
				final double weight_rate = Math.pow(WEIGHT_AT_20_KILO_HERTZ,
						binWidth / 20000.0);

				final double nyquistRate = sampleRate / 2;
				final double LOW_FREQ_ATTENUATED_CUT_OFF_FREQUENCY = 160.0;

				double normalized_cut_off_frequency = LOW_FREQ_ATTENUATED_CUT_OFF_FREQUENCY
						/ nyquistRate;
				if (normalized_cut_off_frequency > 0) {
					// base is 2^(1 / normalised cut-off), so the low factor 1 - base^(-i /
					// binCount) is 0 at bin 0 and about 0.5 where i / binCount equals the
					// normalised cut-off, near 160 Hz.
					final double base = Math.exp(-Math.log(0.5)
							/ normalized_cut_off_frequency);

					for (int i = 0; i < binCount; ++i) {
						weights[i] = (1.0F - (float) Math.pow(base,
								(double) -i / binCount))
								* (float) Math.pow(weight_rate, i);
					}
				} else {
					// Without a positive cut-off, only the high-frequency roll-off applies.
					for (int i = 0; i < binCount; ++i) {
						weights[i] = (float) Math.pow(weight_rate, i);
					}
				}
			}
		}
	}

	/** 倍音の周波数と振幅を記録するクラス */
	private static class HarmonicBin {

		/** 周波数（ビン単位） */
		public float frequency;
		/** 振幅 */
		public float magnitude;

		/**
		 * A fresh bin starts at zeros, but every fill path calls reset first, so NaN is the
		 * working unset marker.
		 */
		HarmonicBin() {
			frequency = 0;
			magnitude = 0;
		}

		/**
		 * Only the magnitude decides: a harmonic whose peak was not found still gets a frequency
		 * but keeps a NaN magnitude.
		 */
		boolean isUnset() {
			return Float.isNaN(magnitude);
		}

		void reset() {
			frequency = Float.NaN;
			magnitude = Float.NaN;
		}
	}

	/**
	 * Walks right from head to the first local maximum. Returns head if it already is one, or tail
	 * if none is reached. head needs a left neighbour, and tail must lie inside the array.
	 */
	private int findRisingPeak(float[] vs, int head, int tail) {
		if (head - 1 < 0 || vs.length - 1 < tail || head >= tail) {
			throw new IllegalArgumentException("start=" + head + ", end=" + tail
					+ " for vs.length=" + vs.length);
		}
		if (vs[head - 1] < vs[head] && vs[head] >= vs[head + 1]) {
			return head;
		}
		// Skip the falling part.
		while (head < tail && vs[head] >= vs[head + 1]) {
			++head;
		}
		// Climb the rising part.
		while (head < tail && vs[head] < vs[head + 1]) {
			++head;
		}
		return head;
	}

	/** 
	 * Searches backwards from the end of the range for a peak.
	 * @param vs
	 * @param head
	 * @param tail
	 * @return
	 */
	private int findFallingPeak(float[] vs, int head, int tail) {
		if (head - 1 < 0 || vs.length - 1 < tail || head >= tail) {
			throw new IllegalArgumentException("start=" + head + ", end=" + tail
					+ " for vs.length=" + vs.length);
		}
		// Mirrors findRisingPeak from tail - 1: the first loop descends leftwards, and the second
		// climbs leftwards until the left neighbour is lower. The result can drop to head - 1,
		// which findMaxIndex rejects.
		int tailIndex = tail - 1;
		final float tailV = vs[tailIndex];
		// A peak is at the end of the range
		if(tailV > vs[tailIndex - 1] && tailIndex + 1 < vs.length && tailV >= vs[tailIndex + 1])
			return tailIndex;
		// Go down to the left
		while(tailIndex >= head && vs[tailIndex - 1] < vs[tailIndex])
			-- tailIndex;
		// Climb to the left
		while (tailIndex >= head && vs[tailIndex - 1] >= vs[tailIndex])
			-- tailIndex;
		return tailIndex;
	}

	/**
	 * Brackets the search between the first peak from the left and the last peak from the right,
	 * then takes the largest value between them. Returns -1 when either end finds no peak; on a
	 * tie the leftmost index is kept.
	 */
	private int findMaxIndex(float[] vs, int head, int tail) {
		final int risingPeak = findRisingPeak(vs, head, tail);
		if (risingPeak >= tail) {
			return -1;
		}
		final int fallingPeak = findFallingPeak(vs, head, tail);
		if (fallingPeak < head) {
			return -1;
		}
		int maxIndex = risingPeak;
		for (int idx = risingPeak + 1; idx <= fallingPeak; ++idx) {
			if (vs[idx] > vs[maxIndex]) {
				maxIndex = idx;
			}

		}
		return maxIndex;
	}

	/** 倍音の最大数 */
	private final static int DefaultHarmonicCount = 30;
	private final HarmonicScorer scorer;
	private final SpectrumWeighting weighting;
	/**
	 * Scratch harmonics for a single order, reused by fillBins for the final frequency estimate.
	 */
	private final HarmonicBin[] binPool;
	/**
	 * Indexed as [order - 1][harmonic - 1]; entries with the same harmonic/order ratio share one
	 * object (see the constructor).
	 */
	private final HarmonicBin[][] binGrid;
	/**
	 * Holds the last level estimate from computeResult, which the onset state logic reads.
	 */
	private double level;
	private final FrameAccumulator accumulator;
	private final WindowFunction window;
	private final SpectrumProcessor spectrumProcessor;
	private final SignalFilter peakPicker;
	/** スペクトルのビン数 */
	private final int binCount;
	/** 最新フレームの振幅スペクトル */
	private final float[] spectrumBuffer;
	/** 平滑化した振幅スペクトル */
	private final float[] smoothedSpectrum;
	/** 重み付けした振幅スペクトル */
	private final float[] currentSpectrum;
	/** 振幅スペクトルの移動平均に使う平滑化係数 */
	private final double smoothing;
	private final SmoothingFilter envelope;
	private final SignalStrengthEstimator levelMeter;
	/** 倍音次数ごとのスコア */
	private final double[] pitchProfile = new double[DefaultHarmonicCount];
	/**
	 * The onset state, moved on by processFrame once per analysed frame.
	 */
	private OnsetState state;
	/**
	 * Scratch return array of harmonicRange, overwritten on each call.
	 */
	private final float bounds[];
	/**
	 * Receives the position and magnitude from window.interpolatePeak. refineBin returns this
	 * array itself, so its values must be copied before the next interpolation.
	 */
	private final float[] peakPair = new float[2];
	private final PitchHistory history;

	/**
	 * For each order mult from m to n, fills the harmonics expected at f0 × bin / mult, where f0
	 * is the reference peak position in bins. The count is capped at 30 and at the half-window
	 * limit: window 4096, f0 = 100 and mult 2 give 40.96, so the cap of 30 applies.
	 */
	private HarmonicBin[][] fillBinGrid(float[] vs, float f0, int m, int n) {
		for (HarmonicBin[] list : binGrid) {
			for (HarmonicBin b : list) {
				b.reset();
			}
		}
		for (int mult = m; mult <= n; ++mult) {
			HarmonicBin[] list = binGrid[mult - 1];
			for (int bin = 1; bin <= Math
					.min(DefaultHarmonicCount,
							(int) (window.size / 2 / f0 * mult)); ++bin) {
				HarmonicBin h = list[bin - 1];
				// A harmonic already found through an earlier order with the same ratio is
				// skipped; a failed one stays unset and is tried again.
				if (h.isUnset()) {
					final float[] values = refineBin(vs, f0, mult, bin);
					if (values != null) {
						h.frequency = values[0];
						h.magnitude = values[1];
					} else {
						// A failed lookup keeps the expected position with a NaN magnitude.
						h.frequency = f0 * bin / mult;
					}
				}
			}
		}
		return binGrid;
	}

	/**
	 * Passes three periods' worth of samples at minFrequency to nextPowerOfTwo: 44100 Hz and 50 Hz
	 * give 2646.
	 */
	static int computeWindowSize(double sampleRateHz, double minFrequency) {
		final double fftWindowSize_in_HannWindow = 3.0;
		return MathUtils.nextPowerOfTwo(sampleRateHz / minFrequency
				* fftWindowSize_in_HannWindow);
	}
	
	/**
	 * @param maxFrequency
	 * @return always 44100.0
	 */
	static double referenceRate(double maxFrequency) {
		return 44100.0;
	}

	/**
	 * Fills the Result's confidence, threshold and level on every block. Returns true only when
	 * the accumulator produced a full windowed frame and that frame was analysed.
	 */
	@Override
	protected synchronized boolean computeResult(float[] signal,
			Result result) {
		final double level_ = levelMeter.estimate(signal);
		this.level = level_;
		envelope.update(level_);
		// Set properties of snapshot
		{
			result.confidence = (float) level_;
			result.threshold = (float) envelope.getLowerBound();
			result.level = (float) envelope.getSmoothed();
		}
		// Returns null until enough samples have built up for the next frame.
		final float[] windowedSignal = accumulator.pushBlock(signal);
		final boolean hasSpectrum = windowedSignal != null;
		if (hasSpectrum) {
			processFrame(windowedSignal, result);
		}
		return hasSpectrum;
	}

	@Override
	public float getLoudness() {
		return (float) envelope.getSmoothed();
	}

	@Override
	public float getThreshold() {
		return (float) envelope.getLowerBound();
	}

	@Override
	public float getSignalStrength() {
		return (float) level;
	}

	@Override
	public OnsetState getOnsetState() {
		return state;
	}

	@Override
	public synchronized void setRunning(boolean runnning) {
		envelope.setEnabled(runnning);
	}

	@Override
	public synchronized void setThresholdLimit(double limit) {
		envelope.setMaxDelta(limit);
	}

	@Override
	public synchronized void setTolerance(double tolerance) {
		envelope.reset(tolerance);

	}

	private synchronized void processFrame(float[] windowedSignal, Result result) {
		spectrumProcessor.pushSamples(windowedSignal);
		final float[] src = spectrumProcessor.getMagnitudes();
		System.arraycopy(src, 0, spectrumBuffer, 0, binCount);

		final double decay = smoothing;
		if (decay > 0.0) {
			// Exponential moving average of the magnitude spectrum
			final double invDecay = (1.0 - decay);
			// With the default of 0.85, each frame moves the smoothed value 15% toward the newest
			// one: a bin going from 0 to 1 becomes 0.15.
			for (int i = 0; i < binCount; ++i) {
				smoothedSpectrum[i] += (spectrumBuffer[i] - smoothedSpectrum[i])
						* invDecay;
			}

		} else {
			// A smoothing of 0 or less uses the raw spectrum.
			System.arraycopy(spectrumBuffer, 0, smoothedSpectrum, 0, binCount);
		}

		{
			// Weighting and peak filtering work on a copy, so smoothedSpectrum stays unweighted
			// for estimateFrequency and result.scratch.
			System.arraycopy(smoothedSpectrum, 0, currentSpectrum, 0, binCount);
			weighting.apply(currentSpectrum);
			if (peakPicker != null) {
				peakPicker.filter(currentSpectrum);
			}
			/*
			 * Update state
			 */
			{
				final OnsetState oldState = this.state;
				final double peakValueFromFrequency = level;
				final float prefPeakValue = getThreshold();
				// While active, the state drops once the level falls below the threshold minus the
				// loudness; while inactive, it starts when the level exceeds the threshold.
				final boolean droppingThresholdBroken = peakValueFromFrequency < prefPeakValue
						- getLoudness();
				final boolean risingThresholdBroken = peakValueFromFrequency > prefPeakValue;
				this.state = oldState.active ? droppingThresholdBroken ? OnsetState.DROPPING
						: OnsetState.KEEPING
						: risingThresholdBroken ? OnsetState.RISING
								: OnsetState.IDLING;

			}
			boolean peaksFound = false;
			boolean framePushed = false;
			if (state.active) {
				// The search starts at bin 3 and ends 1.5 bins before the last bin, the highest
				// end that refinePeak accepts.
				final float mBegin = 3.0F;
				final float mEnd = binCount - 1.5F;
				final float new_index = refinePeak(currentSpectrum, mBegin, mEnd);
				// f0 holds one bin's width in Hz, so new_index * f0 converts the peak position to
				// Hz.
				final float f0 = (float) sampleRate / getWindowSize();
				if (mBegin <= new_index && new_index < mEnd) {
					final float f0min = new_index * f0;

					// 探索する倍音次数の範囲
					final int m = (int) Math
							.ceil(f0min / getHighFreq());
					final int n = Math.min(DefaultHarmonicCount,
							(int) Math.floor(f0min / getLowFreq()));

					final HarmonicBin[][] table = fillBinGrid(currentSpectrum,
							new_index, m, n);
					// Fills pitchProfile with one score for each order in m..n; all other orders
					// stay 0.
					computeHarmonicScores(m, n, table);

					framePushed = history != null;
					// pickBest returns a 0-based order, or -1 when nothing scored. Adding 1 gives
					// the order itself, so -1 becomes 0, which is outside m..n whenever m is at
					// least 1.
					final int foundIndex = (history != null ? history.pickBest(
							new_index, pitchProfile)
							: indexOfMaxScore(pitchProfile)) + 1;

					if (m <= foundIndex && foundIndex <= n) {
						// Uses the unweighted smoothed spectrum; the estimate comes back in bins,
						// so multiplying by the bin width gives Hz.
						double nb = estimateFrequency(smoothedSpectrum,
								new_index, foundIndex) * f0;
						if (!Double.isNaN(nb)) {
							// The winning order's score is passed as the last Frame value.
							result.peaks = new PitchDetector.Frame(System.currentTimeMillis(),
									(float) nb, 0.0F, 0.0F,
									(float) pitchProfile[foundIndex - 1]);
							peaksFound = true;
						}

					} else {
						// An order outside the searched range ends the note: a held note drops,
						// and any other active state goes back to idle.
						if (state == OnsetState.KEEPING) {
							this.state = OnsetState.DROPPING;
						} else {
							this.state = OnsetState.IDLING;
						}
					}
				}
			}

			{
				// Pushes an empty frame only when pickBest has not pushed this one, so each call
				// pushes one frame.
				if (!peaksFound && !framePushed && history != null) {
					history.pickBest(0.0, null);
				}
				// The live smoothed buffer is handed out, not a copy, so it changes with the next
				// frame.
				result.scratch = smoothedSpectrum;
			}
		}
	}

	/**
	 * Re-centres on the local peak nearest the reference position and interpolates it, then
	 * averages the fundamental implied by each harmonic of order idx. Returns NaN when
	 * interpolation fails or no harmonic is found.
	 */
	private double estimateFrequency(float[] s, float new_index, int idx) {
		final int middle = Math.round(new_index);
		final int peakIdx = findPeakIndex(s, middle);
		if (!window.interpolatePeak(s, peakIdx, peakPair)) {
			return Double.NaN;
		}
		// 補間した基準位置から各倍音を集め、振幅の二乗で重み付け平均する
		final float fix_float = peakPair[0];
		HarmonicBin[] bins = fillBins(s, fix_float, idx);
		return weightedFrequency(bins);
	}

	/**
	 * Each found harmonic m at position p implies a fundamental of p / m, weighted by its squared
	 * magnitude. With order 2 and p = 40 this gives 20 bins, and a third harmonic at 60.3 gives
	 * 20.1. Unset bins fail the > 0 test; with none left, the result is 0/0 = NaN.
	 */
	private double weightedFrequency(HarmonicBin[] bins) {
		// 【ここでの重みづき平均による周波数計算】
		double magnitude_total = 0.0;
		double weightedValue = 0;
		for (int m = 1; m <= bins.length; ++m) {
			final HarmonicBin bin = bins[m - 1];
			if (bin.magnitude > 0.0F) {
				final double p = Math.pow(bin.magnitude, 2.0);
				weightedValue += bin.frequency / m * p;
				magnitude_total += p;
			}
		}
		return weightedValue / magnitude_total;
	}

	/**
	 * Works like one row of fillBinGrid, but in binPool and for the interpolated position f0.
	 * Every slot is reset first, so slots past the half-window limit stay unset.
	 */
	private HarmonicBin[] fillBins(float[] s, float f0, int idx) {
		for (HarmonicBin b : binPool) {
			b.reset();
		}
		for (int bin = 1; bin <= Math
				.min(DefaultHarmonicCount,
						(int) (window.size / 2 / f0 * idx)); ++bin) {
			HarmonicBin h = binPool[bin - 1];
			final float[] values = refineBin(s, f0, idx, bin);
			if (values == null) {
				h.frequency = f0 * bin / idx;
			} else {
				h.frequency = values[0];
				h.magnitude = values[1];
			}
		}
		return binPool;
	}

	/**
	 * Returns the local peak reached from the given bin, or -1 if the bin has
	 * no neighbours on both sides.
	 */
	private static int findPeakIndex(float[] vs, int bin) {
		if (bin - 1 < 0 || vs.length - 1 < bin + 1) {
			// index-outrange
			return -1;
		}
		final float prev = vs[bin - 1];
		final float left = vs[bin];
		final float next = vs[bin + 1];
		if (prev < left && left >= next) {
			return bin;
		} else if (prev >= next) {
			while (0 < bin && vs[bin - 1] >= vs[bin])
				--bin;
			return bin;
		} else {
			while (bin < vs.length - 1 && vs[bin] < vs[bin + 1])
				++bin;
			return bin;
		}
	}

	/**
	 * Looks for the peak of the given harmonic near its expected bin.
	 * @return the interpolated position and magnitude, or null if no peak lies
	 *         within the allowed range
	 */
	private float[] refineBin(float[] vs, float f0, int mult, int bin) {
		// Rounds the expected position bin × f0 / mult, climbs to the nearby local peak,
		// interpolates it, and accepts it only inside harmonicRange. The returned array is the
		// shared peakPair.
		final int peakIdx = findPeakIndex(vs, Math.round(bin * f0 / mult));
		// Excludes the -1 from findPeakIndex and the two edge bins, each of which has only one
		// neighbour.
		if (peakIdx > 0 && peakIdx < vs.length - 1
				&& window.interpolatePeak(vs, peakIdx, peakPair)) {
			final float frequency = peakPair[0];
			final float[] range = harmonicRange(f0, mult, bin);
			if (range[0] <= frequency && frequency <= range[1]) {
				return peakPair;
			}
		}
		return null;
	}

	/**
	 * Allowed range of the harmonic position, widened by an inharmonicity of
	 * 0.04 cents per squared order difference and by 0.55 bins on each side.
	 */
	private float[] harmonicRange(float f0, int mult, int bin) {
		final float ratio = (float) bin / mult;
		// Upper harmonics may sit sharp and lower ones flat. With f0 = 100 bins, mult 1 and bin
		// 10, stretch is 2^(99 × 0.04 / 1200), about 1.0023, so the range is about [999.45,
		// 1002.84].
		final float stretch = (float) Math.pow(2.0,
				(bin * bin - mult * mult) * 0.04 / 1200.0);
		if (bin < mult) {
			final float center = f0 * ratio;
			bounds[0] = stretch * center - 0.55F;
			bounds[1] = center + 0.55F;
		} else {
			final float center = f0 * ratio;
			bounds[0] = center - 0.55F;
			bounds[1] = center * stretch + 0.55F;
		}
		return bounds;
	}

	/**
	 * bins[0][0] is the same object as every [k-1][k-1] entry, the reference peak itself, and
	 * serves as f0bin for every order. The profile is cleared so that orders outside m..n read 0.
	 */
	private void computeHarmonicScores(int m, int n, HarmonicBin[][] bins) {
		HarmonicBin f0bin = bins[0][0];
		Arrays.fill(pitchProfile, 0.0);
		for (int f0BinIndex = m; f0BinIndex <= n; ++f0BinIndex) {
			final HarmonicBin[] candidateBins = bins[f0BinIndex - 1];
			pitchProfile[f0BinIndex - 1] = scorer.score(candidateBins,
					f0BinIndex, f0bin);
		}
	}

	/**
	 * Same result convention as pickBest: the 0-based index of the first strictly largest positive
	 * score, or -1.
	 */
	private int indexOfMaxScore(double[] scores) {
		int maxIndex = -1;
		double maxScore = 0.0;
		for (int i = 0; i < scores.length; i++) {
			final double score = scores[i];
			if (score > maxScore) {
				maxIndex = i;
				maxScore = score;
			}
		}
		return maxIndex;
	}

	/**
	 * Returns the interpolated position of the highest peak, the peak may be flat.
	 * @param vs
	 *            an array of spectrum amplitude
	 * @param begin
	 *            lower bound (inclusive) of the search range
	 * @param end
	 *            upper bound (inclusive) of the search range
	 * @return interpolated position of the highest peak, or NaN on failure
	 */
	private float refinePeak(float[] vs, float begin, float end) {
		final int vecLen = vs.length;
		// Check constraints
		if (begin < 0.5 || end > vecLen - 1.5) {
			throw new IllegalArgumentException("start=" + begin + ", end="
					+ end + " for spectrum.length=" + vecLen);
		}
		// float index 値をint index範囲に拡張
		int intBegin = (int) Math.floor(begin);
		int intEnd = (int) Math.ceil(end);
		if (intBegin < 1)
			intBegin = 1;
		if (intEnd > vecLen - 2)
			intEnd = vecLen - 2;
		// Get a highest peak, even if it is flat,
		final int index_max = findMaxIndex(vs, intBegin, intEnd + 1);
		if (index_max < intBegin || intEnd < index_max) {
			return Float.NaN;
		}

		if (!window.interpolatePeak(vs, index_max, peakPair)) {
			return Float.NaN;
		}
		final float new_index = peakPair[0];

		if (new_index < begin) {
			// 補間位置が範囲の手前に出たら、開始位置を進めて探し直す
			return refinePeak(vs, begin + 1, end);
		} else if (end < new_index) {
			// 補間位置が範囲の先に出たら、終了位置を戻して探し直す
			return refinePeak(vs, begin, end - 1);
		} else {
			return new_index;
		}
	}

	public int getWindowSize() {
		return window.size;
	}
	
	/**
	 * Sizes every spectrum buffer from the window computed from sampleRateInHz and minFreqInHz.
	 * The history is round(0.7 × lengthOfSpectrumFrames) frames deep, with 10 candidates per frame
	 * and a decay of 0.8.
	 */
	private PitchDetector2(double sampleRateInHz, double minFreqInHz, double maxFreqInHz, double lengthOfSpectrumFrames, 
			double spectrumSmoothing, Marker ignoreMinBufferSize) {
		super(sampleRateInHz, (float) minFreqInHz, (float) maxFreqInHz);
		
		final int histSize = 10;

		// 倍音次数の比が等しい組は同じビンを共有する
		binGrid = new HarmonicBin[DefaultHarmonicCount][DefaultHarmonicCount];
		// m ascends in the outer loop, so a reduced ratio such as 1:2 is met before 2:4, and its
		// object fills (1,2), (2,4) … (15,30); the later pairs find it set and skip it.
		for (int m = 1; m <= DefaultHarmonicCount; ++m) {
			for (int n = 1; n <= DefaultHarmonicCount; ++n) {
				HarmonicBin ref = binGrid[m - 1][n - 1];
				if (ref == null) {
					ref = new HarmonicBin();
					final int step = Math.min(DefaultHarmonicCount / m, DefaultHarmonicCount / n);
					for (int i = 1; i <= step; ++i) {
						binGrid[i * m - 1][i * n - 1] = ref;
					}
				}
			}
		}
		binPool = new HarmonicBin[DefaultHarmonicCount];
		for (int i = 1; i <= DefaultHarmonicCount; ++i) {
			binPool[i - 1] = new HarmonicBin();
		}
		this.bounds = new float[2];
		final int windowSize = computeWindowSize(sampleRateInHz, minFreqInHz);
		
		debugLog(String.format(
				Locale.US,
				"sampleRate=%.0f, windowSize=%d, minPitch=%.0fHz, maxPitch=%.0fHz",
				sampleRateInHz, windowSize, minFreqInHz, maxFreqInHz));
		
		final double minSampleRateInHz_min = referenceRate(maxFreqInHz);
		if (sampleRateInHz < minSampleRateInHz_min)
			debugLog(String.format(
					Locale.US,
					"For maxPitch=%fHz, sampleRate=%fHz is required at least",
					maxFreqInHz, minSampleRateInHz_min));

		{
			final double overlapRate = 1.0 - sampleRateInHz * lengthOfSpectrumFrames / windowSize;
			this.accumulator = new FrameAccumulator(windowSize, overlapRate);
			this.window = new WindowFunction.HannWindow(windowSize);
		}
		this.spectrumProcessor = new SpectrumProcessor(window, 0.1f);
		this.peakPicker = new AverageFilter(7);
		this.binCount = windowSize / 2 + 1;
		this.spectrumBuffer = new float[binCount];
		this.smoothedSpectrum = new float[binCount];
		this.currentSpectrum = new float[binCount];
		this.smoothing = spectrumSmoothing;
		this.envelope = new SmoothingFilter.AdaptiveSmoothingFilter(lengthOfSpectrumFrames, 1.0);
		this.levelMeter = new SignalStrengthEstimator();
		// Starts idle, so the level must pass the threshold before any pitch search is made.
		this.state = OnsetState.IDLING;
		this.history = new PitchHistory(
				(int)Math.round(lengthOfSpectrumFrames * 0.7), histSize,
				0.8 /* decayRate */
				);
		this.scorer = PitchDetectorFactory.createScorer();
		// Created last because it reads sampleRate and getWindowSize(), and getWindowSize() needs
		// window.
		this.weighting = SpectrumWeighting.create(this);
	}

	/**
	 * The default smoothing of 0.85 keeps 85% of the previous smoothed spectrum each frame.
	 */
	public static PitchDetector2 create(double sampleRate, double minPitch, double maxPitch, double snapshotLength) {
		return createWithSmoothing(sampleRate, minPitch, maxPitch, snapshotLength, 0.85);
	}
	
	public static PitchDetector2 createWithSmoothing(final double sampleRate,
			double minPitch, double maxPitch, double snapshotLength,
			double spectrumNormalizationRate) {
		return new PitchDetector2(sampleRate, minPitch, maxPitch,
				snapshotLength, spectrumNormalizationRate, null);
	}

}
