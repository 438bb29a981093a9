/*
 * Draws the latest audio window as a waveform along the view's longer side, with a millisecond
 * grid and marker lines one period of the detected frequency apart. setData copies the samples and
 * range, then derives the horizontal zoom (pixels per sample), the vertical gain and a scroll
 * offset that puts a waveform peak at the centre line. onDraw rebuilds the grid, marker and wave
 * paths from those shared fields on every frame. Zoom changes are animated, and the update
 * listener redraws with the interpolated scale.
 */
package jp.branotix.nobapp.atuner;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import java.util.Arrays;

public class WaveFormView extends TemperamentView {

    private final Paint wavePaint = createStrokePaint();
    private final Path wavePath = new Path();
    private final Paint majorGridPaint = createStrokePaint();
    private final Path majorGridPath = new Path();
    private final Paint minorGridPaint = createStrokePaint();
    private final Path minorGridPath = new Path();
    private final Paint markerPaint = createStrokePaint();
    private final Path markerPath = new Path();

    /**
     * Stays 0 until the first result arrives, which suppresses the vertical gridlines.
     */
    private float sampleRate = 0;
    private float minValue;
    private float maxValue;
    private float amplitudeLimit = 1;
    private float[] samples = null;
    private float frequency;
    private float amplitudeScale;
    /**
     * Pixels per sample; 0 means no zoom has been chosen yet, so the first value is applied
     * without animation.
     */
    private float scale;
    /**
     * Distance in samples from the last sample back to the sample at the right edge, minus half
     * the visible width (see findPeakOffset).
     */
    private float scrollOffset;
    private ValueAnimator animator;
    private float animTarget;

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) { }
        @Override
        public void onAnimationEnd(Animator animation) { }

        @Override
        public void onAnimationCancel(Animator animation) {
            animator = null;
        }

        @Override
        public void onAnimationRepeat(Animator animation) { }
    };
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            scale = (float)animation.getAnimatedValue();
            invalidate();
        }
    };

    /**
     * Searches the newest samples that can still sit at the centre, up to one period of the lowest
     * frequency back, for the largest value. Index end is checked through maxIndex's start value.
     * Example: 4096 samples, width 1000 px, timeScale 2 gives 500 visible samples and a half-width
     * of 250; the search runs from 3745 to 3845 when the rate is 44100 and minValue is 441. A peak
     * at 3800 returns 4095 - 250 - 3800 = 45, and buildWavePath then puts sample 3800 at
     * mid-screen.
     */
    private float findPeakOffset(float parallelSize, float timeScale) {
        float sampleScale = sampleRate / minValue;
        float sampleUnit = parallelSize / timeScale;
        float endOfInitialSampleOffset = sampleUnit / 2;
        float startOfTerminalSampleOffset = samples.length - 1 - endOfInitialSampleOffset;
        float startOffset = startOfTerminalSampleOffset - sampleScale;
        startOffset = Math.max(endOfInitialSampleOffset, startOffset);
        int begin = (int)Math.ceil(startOffset);
        int end = (int)Math.floor(startOfTerminalSampleOffset);
        // With fewer samples than the window needs, the peak search falls back to the single
        // sample at half a screen's width.
        if (end < begin) {
            begin = end = Math.round(endOfInitialSampleOffset);
        }
        int maxIndex = end;
        for (int i = begin; i < end; ++i) {
            if (samples[i] > samples[maxIndex])
                maxIndex = i;
        }
        float maxOffset = samples.length - 1 - endOfInitialSampleOffset - maxIndex;
        return maxOffset;
    }

    /**
     * Gives 0 for an empty or silent array.
     */
    private static float maxAbs(float[] samples) {
        float v = 0;
        for (float f : samples) {
            f = Math.abs(f);
            if (f > v) v = f;
        }
        return v;
    }

    private void initPaints() {
        wavePaint.setStrokeWidth(density * 1.0f);
        majorGridPaint.setStrokeWidth(1.0f);
        majorGridPaint.setAlpha(255);
        minorGridPaint.setStrokeWidth(1.0f);
        minorGridPaint.setAlpha(80);
        markerPaint.setStrokeWidth(1.0f);
        markerPaint.setColor(Color.rgb(230, 80, 80));
        markerPaint.setAlpha(255);
    }

    private static float logBase(float base, float a) {
        return (float)(Math.log(a) / Math.log(base));
    }

    /**
     * Snaps to the centre of a pixel, so 12.7 becomes 12.5 and one-pixel lines are not spread over
     * two pixels.
     */
    private static float pixelAlign(float pos) {
        return (float)Math.floor(pos) + 0.5f;
    }

    /**
     * Targets within about ten percent of the current or pending scale are ignored, which keeps
     * the zoom from jittering. With base 2.0, target 2.15 gives a ratio of 1.075, so 2.0 is kept
     * and returned; target 2.3 gives 1.15 and starts a new animation from the current scale. The
     * return value is the scale the view is heading to.
     */
    private float animateScale(float targetScale, long duration) {
        if (scale == 0) {
            return scale = targetScale;
        }
        float base = (animator == null) ? scale : animTarget;
        float s = targetScale / base;
        if (10f / 11f < s && s < 11f / 10f)
            return base;
        cancelAnimation();
        animTarget = targetScale;
        animator = ValueAnimator.ofFloat(scale, targetScale);
        animator.setDuration(duration);
        animator.addListener(animatorListener);
        animator.addUpdateListener(updateListener);
        animator.start();
        return animTarget;
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void buildGridPaths(float parallelSize, float verticalSize) {
        majorGridPath.reset();
        minorGridPath.reset();
        majorGridPath.moveTo(0, verticalSize * 0.5f);
        majorGridPath.lineTo(parallelSize, verticalSize * 0.5f);
        // Only the horizontal centre line is drawn until both a rate and a zoom exist.
        if (sampleRate * scale == 0) return;
        final float middleOffset = parallelSize / 2;
        // Samples per millisecond, so del is pixels per millisecond. At 44100 Hz and scale 2 the
        // lines are 88.2 px apart, and every tenth line is major.
        float gridUnit = sampleRate * 1.0f / 1000.0f;
        float del = gridUnit * scale;
        majorGridPath.moveTo(pixelAlign(middleOffset), 0);
        majorGridPath.rLineTo(0, verticalSize);
        for (int i = 1; ; ++i) {
            float offset = i * del;
            if (!(offset < middleOffset))
                break;
            Path path = (i % 10 == 0) ? majorGridPath : minorGridPath;
            path.moveTo(pixelAlign(middleOffset - offset), 0);
            path.rLineTo(0, verticalSize);
            path.moveTo(pixelAlign(middleOffset + offset), 0);
            path.rLineTo(0, verticalSize);
        }
    }

    private void buildWavePath(float parallelSize, float verticalSize) {
        wavePath.reset();
        if (samples == null) return;
        float middleY = verticalSize * 0.5f;
        float sampleUnit = parallelSize / scale;
        float startSampleOffset = scrollOffset;
        float beginSampleOffset;
        float endSampleOffset;
        // The right edge shows sample beginSampleOffset, which may fall between samples, and the
        // path runs leftwards for one screen width of samples, with begin and end clamped to the
        // array.
        int begin = (int)Math.ceil(beginSampleOffset = samples.length - 1 - startSampleOffset);
        int end = (int)Math.floor(endSampleOffset = beginSampleOffset - sampleUnit);
        begin = Math.min(samples.length - 1, begin);
        end = Math.max(0, end);
        float startX = parallelSize - (beginSampleOffset - begin) * scale;
        float startY = middleY - amplitudeScale * samples[begin];
        wavePath.moveTo(pixelAlign(startX), pixelAlign(startY));
        for (int i = begin - 1; i >= end; --i) {
            float x = parallelSize - (beginSampleOffset - i) * scale;
            // Screen y grows downwards, so positive samples are drawn above the centre line.
            float y = middleY - amplitudeScale * samples[i];
            wavePath.lineTo(pixelAlign(x), pixelAlign(y));
        }
    }

    private void buildMarkerPath(float parallelSize, float verticalSize) {
        markerPath.reset();
        // Written as a negated comparison so that NaN also suppresses the markers.
        if (!(frequency > 0)) return;
        final float middleOffset = parallelSize / 2;
        // Pixels per period: at 44100 Hz, 441 Hz and scale 2 the lines are 100 samples, or 200 px,
        // apart.
        float del = sampleRate / frequency * scale;
        markerPath.moveTo(pixelAlign(middleOffset), 0);
        markerPath.rLineTo(0, verticalSize);
        for (float offset = del; offset < middleOffset; offset += del) {
            markerPath.moveTo(pixelAlign(middleOffset - offset), 0);
            markerPath.rLineTo(0, verticalSize);
            markerPath.moveTo(pixelAlign(middleOffset + offset), 0);
            markerPath.rLineTo(0, verticalSize);
        }
    }

    private float updateScale(float parallelSize) {
        // With no frequency, the geometric mean of the range is shown; otherwise the frequency is
        // clamped into the range.
        float displayFrequency = (frequency == 0) ? (float)Math.exp(Math.log(minValue * maxValue) / 2) :
                (frequency < minValue) ? minValue :
                        (frequency > maxValue) ? maxValue : frequency;
        // The screen holds from 2.5 periods at minValue up to 30 at maxValue, linearly in between.
        // Example: 44100 Hz with range 100 to 1000 and frequency 100 gives 441 samples per period
        // times 2.5, which is 1102.5 samples, so a 1000 px side gets about 0.907 px per sample.
        float waveLenInPixel =
                parallelSize / (sampleRate / displayFrequency * // parallelSize / (samplesPerWaveLen * baseScale)
                        ((30 * (displayFrequency - minValue) +
                                2.5f * (maxValue - displayFrequency)) / (maxValue - minValue)));
        // A lost pitch zooms slowly over 2000 ms; a detected one zooms in 200 ms.
        return animateScale(waveLenInPixel, (frequency == 0) ? 2000 : 200);
    }

    private void updateAmplitudeScale(float verticalSize) {
        float amplitude = maxAbs(samples);
        final float magnifier = 999.0f;
        // Compresses loudness logarithmically: the result is 0 for silence and 1 when the largest
        // sample reaches amplitudeLimit, so that peak touches the edge; at a tenth of the limit it
        // is log base 1000 of 100.9, about 0.668 of the half-height.
        float logScale = logBase(1000.0f, 1 + magnifier * (amplitude / amplitudeLimit));
        // Silence has no largest sample to scale by, and its trace stays flat.
        amplitudeScale = amplitude > 0 ? (verticalSize * 0.5f / amplitude) * logScale : 0;
    }

    @Override
    void refresh() {
        // With no samples the wave path stays empty, and with frequency 0 no markers are drawn.
        samples = null;
        frequency = 0;
        scrollOffset = 0;
        invalidate();
    }

    public WaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        boolean vertical = (h > w);
        float parallelSize = (vertical) ? h : w;
        float verticalSize = (vertical) ? w : h;
        buildGridPaths(parallelSize, verticalSize);
        buildMarkerPath(parallelSize, verticalSize);
        buildWavePath(parallelSize, verticalSize);
        canvas.save();
        // In a tall view, drawing x runs up the view from the bottom edge and drawing y runs
        // across it.
        if (vertical) {
            canvas.translate(0, parallelSize);
            canvas.rotate(-90);
        }
        // Paint order puts the grid over the waveform and the markers over both.
        canvas.drawPath(wavePath, wavePaint);
        canvas.drawPath(majorGridPath, majorGridPaint);
        canvas.drawPath(minorGridPath, minorGridPaint);
        canvas.drawPath(markerPath, markerPaint);
        canvas.restore();
    }

    public void setAmplitudeLimit(float limit) {
        amplitudeLimit = limit;
    }

    @Override
    void setData(PitchDetector.Result result) {
        if (result.window == null) return;
        // The copy is taken while holding the window array's monitor; the existing array is reused
        // when the length is unchanged.
        synchronized (result.window) {
            if (samples == null || samples.length != result.window.length) {
                samples = Arrays.copyOf(result.window, result.window.length);
            }
            else
                System.arraycopy(result.window, 0, samples, 0, result.window.length);
        }
        if (result.hasFrame()) {
            frequency = result.frame.frequency;
        } else {
            // Without a frame the last frequency is kept while an onset is active, and cleared
            // otherwise.
            if (!result.onsetState.active) {
                frequency = 0;
            }
        }
        sampleRate = (float)result.rate;
        minValue = result.lowFreq;
        maxValue = result.highFreq;

        int w = getWidth();
        int h = getHeight();
        float parallelSize = (w >= h) ? w : h;
        float verticalSize = (w >= h) ? h : w;
        // Must come before findPeakOffset, which needs the zoom; it receives the target zoom,
        // which may differ from the scale still being animated.
        float scale = updateScale(parallelSize);
        updateAmplitudeScale(verticalSize);
        scrollOffset = findPeakOffset(parallelSize, scale);
        invalidate();
    }

    public void setLineWidth(float px) {
        wavePaint.setStrokeWidth(px * density);
        invalidate();
    }

    @Override
    protected void setNonAnalysisData(PitchDetector.Result result) {
        // Results with an odd id are not drawn.
        if ((result.id & 1) == 1) return;
        setData(result);
    }
}
