/*
 * Shows a horizontal or vertical bar for signal strength and lets the user drag a thumb on it to
 * set sensitivity. A SeekBar child with a transparent track supplies the thumb. When vertical, it
 * is measured and laid out with axes swapped and rotated -90 degrees, while onDraw paints the
 * level bars itself. setNonAnalysisData stores incoming detector values and redraws; while auto
 * sensitivity is on, it also moves the thumb to the detector threshold. Drags are reported through
 * OnUserOperationListener as start, changes and commit. While a drag is in progress, threshold
 * updates from code do not move the thumb. Values run from minValue to maxValue, mapped onto
 * progress 0 to Integer.MAX_VALUE.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import jp.branotix.nobapp.atuner.pro.R;

/**
 * UIテーマからとった色、検出したデータを基に、
 * 検出結果と感度設定を表示するビュー。バー型の感度設定シークバーも兼ねている。
 */
public class SignalLevelView extends TemperamentView {

    /**
     * Callbacks for a drag: onTrackingStarted at touch down, onValueChanged for each user move
     * (fromUser carries the tracking flag), and onValueCommitted with the last value at release.
     */
    interface OnUserOperationListener {
        public void onTrackingStarted();

        public void onValueChanged(float period, boolean fromUser);

        public void onValueCommitted(float period);
    }

    private float threshold = 0;
    private float spread = 0;
    private float level;
    private float strokeWidth;
    private float minValue = 0.0f;
    private float maxValue = 1.0f;
    private boolean vertical;
    private boolean tracking = false;
    /**
     * The value is read during construction, so AppContainer settings must be initialized before
     * this view is created.
     */
    private boolean autoSensitivity = AppContainer.getSettings().getAnalysis().getAutoSensitivity().getValue();
    private SeekBar slider;
    private Drawable thumbDrawable;
    private OnUserOperationListener listener;
    private Paint linePaint;                  // 音量レベルを見やすくするためのガイド用罫線
    private Paint indicatorPaint;           // 音量と感度設定スライダー表示
    private int highColor, lowColor;

    public SignalLevelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignalLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Lets the rotated slider child draw outside its laid-out bounds.
        setClipChildren(false);
        // The first XML attribute, read as an integer, switches on vertical mode when it is
        // nonzero. It is fixed for the life of the view.
        vertical = attrs.getAttributeIntValue(0, 0) != 0;
        // createSlider needs vertical already set, to decide whether to rotate. updateDimensions
        // builds the paints, here from a 0 by 0 size, and onSizeChanged rebuilds them later.
        createSlider(context);
        updateDimensions();
    }

    /**
     * スライダーで設定されているしきい値
     */
    float getThreshold() {
        return threshold;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the view's layout params to the slider, swapped when vertical.
        updateSliderLayout();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        final int w = getWidth(), h = getHeight();
        // The drawing direction comes from the current aspect ratio, not from the vertical field.
        // For example, a 40x300 view draws vertically, with majorDim 300, minorDim 40 and the line
        // at y 20.
        final boolean vertical = (h > w);
        final float majorDim = vertical ? h : w, minorDim = vertical ? w : h;
        // Two segments are drawn. The longer segment runs to level + spread, the shorter to level,
        // and each is capped at the maxValue position.
        final float minPosInPx = valueToPosition(majorDim, minorDim, minValue),
                maxPosInPx = valueToPosition(majorDim, minorDim, maxValue),
                lineY = minorDim / 2,
                area1PosInPx = Math.min(maxPosInPx, valueToPosition(majorDim, minorDim, level + spread)),
                area2PosInPx = Math.min(maxPosInPx, valueToPosition(majorDim, minorDim, level));

        canvas.save();
        // Translating to the bottom and rotating -90 makes the horizontal drawing below run from
        // bottom to top.
        if (vertical) {
            canvas.translate(0, majorDim);
            canvas.rotate(-90);
        }
        // Lines start one stroke width before the min position, and the clip cuts them half a
        // stroke before it. The start is therefore flat, while the far end keeps its round cap.
        canvas.clipRect(minPosInPx - strokeWidth / 2.0F, 0.0F, majorDim, minorDim);
        canvas.drawLine(minPosInPx - strokeWidth, lineY, maxPosInPx, lineY, linePaint);
        // Drawing order: the thin guide line, then the divider-coloured segment, then the
        // foreground segment on top of it.
        indicatorPaint.setColor(lowColor);
        canvas.drawLine(minPosInPx - strokeWidth, lineY, area1PosInPx, lineY, indicatorPaint);
        indicatorPaint.setColor(highColor);
        canvas.drawLine(minPosInPx - strokeWidth, lineY, area2PosInPx, lineY, indicatorPaint);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Vertical case, for a 40x300 view: centerX is 20 and centerY is 150, so the slider gets
        // the rect (-130,130)-(170,170). That is 300x40 around the view's centre, and the -90
        // rotation about its own centre makes it cover the 40x300 view.
        int childWidth = right - left, childHeight = bottom - top;
        if (vertical) {
            float centerX = (float) childWidth / 2;
            float centerY = (float) childHeight / 2;
            slider.layout(
                    Math.round(centerX - centerY), Math.round(centerY - centerX),
                    Math.round(centerX + centerY), Math.round(centerX + centerY));  // 縦向きにした分短くなるのでここでつじつま合わせ
        } else {
            slider.layout(0, 0, childWidth, childHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (vertical) {
            // When vertical, the slider is measured with the specs swapped, and its measured size
            // is swapped back for this view.
            slider.measure(heightMeasureSpec, widthMeasureSpec);
        } else {
            slider.measure(widthMeasureSpec, heightMeasureSpec);
        }
        int sliderW = slider.getMeasuredWidth(), sliderH = slider.getMeasuredHeight();
        if (vertical) {
            setMeasuredDimension(sliderH, sliderW);
        } else {
            setMeasuredDimension(sliderW, sliderH);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Paints depend on size, and the slider params are reapplied after a resize.
        updateDimensions();
        updateSliderLayout();
    }

    /**
     * 自動感度設定の状態切り替え。スライダーつまみの透明度に反映する。
     */
    void setAutoSensitivity(boolean auto) {
        // Only a real change updates the thumb transparency.
        if (auto != autoSensitivity) {
            autoSensitivity = auto;
            updateThumbAlpha();
        }
    }

    @Override
    synchronized void setData(PitchDetector.Result data) {
        // Reuses setNonAnalysisData. It is synchronized like onDraw, so the stored fields are not
        // changed in the middle of a draw.
        setNonAnalysisData(data);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        slider.setEnabled(enabled);
    }

    @Override
    void setNonAnalysisData(PitchDetector.Result data) {
        // Redraws only on change. The threshold follows data.threshold only while auto sensitivity is
        // on.
        if (threshold != data.threshold || spread != data.level || level != data.confidence) {
            // data.level is stored as spread and data.confidence as level. The drawn segments use
            // level + spread and level.
            spread = data.level;
            level = data.confidence;
            if (autoSensitivity) {
                setThreshold(data.threshold);
            }
            invalidate();
        }
    }

    void setOnUserOperationListener(OnUserOperationListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the value and moves the thumb, unless the user is dragging. The resulting progress
     * callback has fromUser false, so the listener is not notified.
     */
    void setThreshold(float period) {
        threshold = period;
        syncSliderProgress();
    }

    private float valueToPosition(float majorDimPx, float minorDimPx, float value) {
        // Leaves a thumbOffset margin at each end, maps the value linearly between the margins,
        // clamps it, then snaps it. Example: majorDim 300, offset 20 and value 0.5 give 20 + 260 ×
        // 0.5 = 150, snapped to 150.5.
        final float badgeW = slider.getThumbOffset(), thumbW = majorDimPx - slider.getThumbOffset();
        final float pos = badgeW + (thumbW - badgeW) * ((value - minValue) / (maxValue - minValue));
        final float validRangePx = pos < badgeW ? badgeW : (pos > thumbW ? thumbW : pos);
        return snapToPixel(validRangePx);
    }

    private void updateDimensions() {
        final int w = getWidth(), h = getHeight();
        final boolean vertical = (h > w);
        final float majorDim = vertical ? h : w, minorDim = vertical ? w : h;
        initPaints(majorDim, minorDim);
    }

    private void initPaints(float majorDimPx, float minorDimPx) {
        ThemeColors colors = AppContainer.getThemeColors();
        // The guide line is 3 × density pixels wide and the indicator is three times that.
        // strokeWidth is also used in onDraw to offset and clip line ends.
        final float lineStrokeWidth = density * 3.0f;
        strokeWidth = lineStrokeWidth * 3.0f;
        linePaint = createStrokePaint();
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(lineStrokeWidth);
        linePaint.setColor(colors.getSubtleColor());

        indicatorPaint = createStrokePaint();
        indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
        indicatorPaint.setStrokeWidth(strokeWidth);
        // The two segment colours come from the current ThemeColors.
        lowColor = colors.getDividerColor();
        highColor = colors.getForegroundColor();
    }

    private void createSlider(Context context) {
        slider = new AppCompatSeekBar(context);
        // A progress range of Integer.MAX_VALUE gives an almost continuous value, and
        // progressToValue divides by the same constant.
        slider.setMax(Integer.MAX_VALUE);
        // A transparent track hides the SeekBar's own bar, so only the thumb is visible over what
        // onDraw paints.
        Drawable progressDrawable = new ColorDrawable(Color.TRANSPARENT);
        slider.setProgressDrawable(progressDrawable);
        thumbDrawable =
                ContextCompat.getDrawable(getContext(), R.drawable.shape_signal_level_thumb);
        // SRC_IN tints the thumb shape with the theme's foreground colour.
        thumbDrawable.setColorFilter(AppContainer.getThemeColors().getForegroundColor(), PorterDuff.Mode.SRC_IN);
        // autoSensitivity already holds its field initializer value here, because initializers run
        // before the constructor body that calls createSlider.
        updateThumbAlpha();
        slider.setThumb(thumbDrawable);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private float lastValue;

            {
                // lastValue starts from the slider's progress when the listener is created.
                lastValue = computeValue();
            }

            private float computeValue() {
                return progressToValue(slider.getProgress());
            }

            private float progressToValue(int progress) {
                // Example: progress Integer.MAX_VALUE / 2 gives about 0.5 with the default 0 to 1
                // range.
                return minValue + (maxValue - minValue) * progress / (float) Integer.MAX_VALUE;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastValue = progressToValue(progress);
                // user operations only; NOT set by setThreshold()
                if (fromUser && listener != null) {
                    // The second argument is the tracking flag: true during a touch drag, false
                    // for user changes made without a drag, such as key presses.
                    listener.onValueChanged(lastValue, tracking);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
                if (listener != null) {
                    listener.onTrackingStarted();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                if (listener != null) {
                    // The committed value is the last one seen in onProgressChanged.
                    listener.onValueCommitted(lastValue);
                }
            }
        });

        if (vertical) {
            // Rotation is about the slider's centre, which the onLayout rect relies on.
            slider.setRotation(-90.0f);
        }

        addView(slider);
    }

    /**
     * 半整数上にスナップしていなければスナップする
     *
     * @param pixel ピクセル分解能の数値
     * @return 半整数上にスナップした値
     */
    private float snapToPixel(float pixel) {
        // Example: 150.0 and 150.7 both become 150.5. A line centred on half a pixel lines up with
        // pixel boundaries.
        return (float) Math.floor(pixel) + 0.5f;
    }

    private void updateSliderLayout() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // lp.width and lp.height may be exact sizes or the MATCH_PARENT and WRAP_CONTENT
        // constants; they are passed on as they are, swapped when vertical.
        int width = lp.width, height = lp.height;
        if (vertical) {
            slider.setLayoutParams(new ViewGroup.LayoutParams(height, width));
        } else {
            slider.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        }
    }

    private void updateThumbAlpha() {
        // Alpha is out of 255: 127 when automatic, 191 when manual.
        thumbDrawable.setAlpha(autoSensitivity ? 127 : 191);  // 自動: 半透明、手動: ほぼ不透明
    }

    /**
     * SeekBar の進捗をしきい値に合わせる
     */
    private void syncSliderProgress() {
        if (!tracking) {
            final float range = maxValue - minValue;
            // Normalizes the threshold to 0..1 and clamps it. Example: threshold 0.25 gives
            // progress round(Integer.MAX_VALUE × 0.25).
            final float value = Math.max(0, Math.min(1, (threshold - minValue) / range));
            slider.setProgress(Math.round((float) Integer.MAX_VALUE * value));
        }
    }

    @Override
    void refresh() {
        // Only level is cleared, so the longer segment still reaches spread until the next data
        // arrives.
        level = 0;
        invalidate();
    }
}
