/*
 * Estimates signal strength on a 0 to 1 scale from each block of samples, using two independent
 * estimators and returning the smaller result. One compares a smoothed spectral peak with the
 * lowest average spectrum level seen so far. The other compares the block's peak amplitude with
 * the smallest five-block peak seen. Each estimator keeps running state across calls, so blocks
 * must reach one instance in time order.
 */
package jp.branotix.nobapp.atuner;

import app.settings.MathUtils;
import audio.spectrum.AverageFilter;
import audio.spectrum.SignalFilter;
import audio.spectrum.SpectrumProcessor;
import audio.spectrum.WindowFunction;

class SignalStrengthEstimator {
    private final SpectrumRatioEstimator spectrumEstimator = new SpectrumRatioEstimator();
    private final PeakEnvelopeFollower peakEstimator = new PeakEnvelopeFollower();

    float estimate(float[] data) {
        // スペクトルとピークのうち、信号が微弱と判定されている方を採用する
        return Math.min(spectrumEstimator.estimate(data), peakEstimator.estimate(data));
    }

    private static class SpectrumRatioEstimator {
        /**
         * Chosen so that toWeight gives 0.5 at ratio 1000: decayFactor raised to 950 is 0.5, and 1
         * - 0.5 = 0.5.
         */
        private static final double decayFactor = Math.pow(0.5, 1.0 / 950.0);
        private final SpectrumProcessor spectrum = new SpectrumProcessor(new WindowFunction.HannWindow(1024));
        private final float[] window = new float[1024];
        private float smoothed = 0;
        /**
         * Lowest square root of mean power seen over the instance's life. It never rises, so it
         * serves as the floor that the peak is measured against.
         */
        private double minRatio = Double.POSITIVE_INFINITY;
        private final SignalFilter transform = new AverageFilter(7);

        /**
         * transformCopy copies the whole power array into this buffer, so the spectrum's power
         * array must be no longer than halfSize.
         */
        private final float[] scratch = new float[spectrum.halfSize];

        private boolean hasSignal(float[] data) {
            for(float v: data) {
                if (v != 0) return true;
            }
            return false;
        }

        /**
         * Ratios at or below 50 map to 0, and the weight then rises toward 1; ratio 1000 gives
         * 0.5.
         */
        private static double toWeight(double ratio) {
            return Math.max(1.0 - Math.pow(decayFactor, ratio - 50.0), 0);
        }

        private double computeRatio(float[] original, float[] transformed) {
            // The filter writes into transformed, so the noise-floor sum below reads the raw
            // spectrum.
            transform.process(original, transformed);

            int max = spectrum.halfSize;
            float peak = 0f;
            float sum = 0f;
            // 直流成分は無視する
            for (int i = 1; i < max; i++) {
                peak = Math.max(transformed[i], peak);
                sum += original[i];
            }

            if (peak == 0) {
                return 0;
            }

            // Reached only with a nonzero peak, so spectra whose smoothed bins are all zero leave
            // the floor unchanged.
            minRatio = Math.min(minRatio,
                    (float)Math.sqrt(sum / max));

            // Result is peak amplitude over floor amplitude. Example: smoothed peak power 0.25 and
            // floor 0.001 give 500, which toWeight turns into about 0.28.
            return Math.sqrt(peak) / minRatio;
        }

        private float[] transformCopy(float[] data) {
            System.arraycopy(data, 0, scratch, 0, data.length);
            transform.filter(scratch);
            return scratch;
        }

        /**
         * Keeps a sliding 1024-sample window. A block of at least 1024 samples replaces it with
         * its last 1024; a shorter block shifts older samples left and is appended. Example: 256
         * samples move window[256..1023] to [0..767] and fill [768..1023].
         */
        private float[] pushSamples(float[] data) {
            int len = 1024;
            if (len <= data.length) {
                System.arraycopy(data, data.length - len, window, 0, len);
            } else {
                System.arraycopy(window, data.length, window, 0, len - data.length);
                System.arraycopy(data, 0, window, len - data.length, data.length);
            }
            spectrum.pushSamples(window);
            return spectrum.getPower();
        }

        float estimate(float[] data) {
            float ret;
            if(hasSignal(data)) {
                float[] distribution = pushSamples(data);
                // Spectrum分布を平坦化
                ret = (float)toWeight(computeRatio(distribution, transformCopy(distribution)));
            } else {
                // 信号なしのときは振幅データを追加しない。
                ret = 0;
            }
			// A higher value is taken at once, but a lower one closes only 35% of the gap per
			// call. A silent block's 0 therefore pulls the result down gradually.
			if (ret > smoothed) {
				smoothed = ret;
			} else {
				smoothed += (ret - smoothed) * 0.35000002f;
			}
			return smoothed;
        }
    }

    /**
     * Tracks block peak amplitudes against the quietest level seen and maps the excess through
     * curve.
     */
    private static class PeakEnvelopeFollower {
        // curve(1/20) が 0.5 になる指数
        private static final double decayExponent = Math.log(0.5) / Math.log(Math.sin(Math.PI/ 40));
        private float smoothed = 0;
        /**
         * Starts at 0.01 and only ever decreases, so the floor used below is never above 0.01.
         */
        private float minPeak = 0.01f;
        private final float[] peakHistory = new float[5];
        private int index = 0;

        private float peakOf(float[] data) {
            float ret = 0;
            for (float v : data) {
                ret = Math.max(ret, Math.abs(v));
            }
            return ret;
        }

        /**
         * Peakのうち微弱な成分を除外するカーブ
         * @param value 正規化したpeak（0以下は0、1以上は1を返す）
         */
        private static double curve(double value) {
            if (value <= 0) return 0;
            if (1 <= value) return 1;
            return Math.pow(Math.sin(Math.PI/2 * value), decayExponent);
        }

        float estimate(float[] data) {
            float peak = peakOf(data);
            // Blocks whose peak is zero leave the history and the smoothed value unchanged.
            if (peak > 0) {
                int i = index % 5;
                index++;
                peakHistory[i] = peak;
                // Nothing is computed until five nonzero blocks have filled the history; until
                // then the previous smoothed value, initially 0, is returned.
                if (index >= 5) {
                    // base is the largest of the last five peaks, so minPeak follows the lowest
                    // such five-block maximum.
                    float base = MathUtils.maxFloat(peakHistory);
                    minPeak = Math.min(minPeak, base);

                    // diff(by item 1), base(by item 2)から比例する値を算出し、それをカーブに載せる。（範囲 0～1）
                    // item 1: 基準Peakと直前のデータのPeakの差
                    // item 2: 基準Peakの大きさ
					float diff = peak - 2 * minPeak;
					// Example: minPeak 0.01 and peak 0.5 give diff 0.48 and normalized of about 0.49.
					float normalized = diff / (1 - 2 * minPeak);
					// Peaks at or below twice minPeak clamp to 0, and a peak of 1 maps to 1.
					normalized = Math.max(0, normalized);

					float target = (float) curve(normalized);
					// Closes 80% of the gap toward a higher target and 50% toward a lower one.
					smoothed = smoothed + (target - smoothed) * (target > smoothed ? 0.8f : 0.5f);
				}
            }
            return smoothed;
        }
    }
}
