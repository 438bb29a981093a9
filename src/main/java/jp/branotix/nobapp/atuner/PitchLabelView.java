/*
 * Custom view that draws the note label for the pitch it holds, using the note naming from the
 * app's scale settings. Four paints, sized as fixed fractions of one base text size, are passed to
 * the naming's layout step, which produces one renderer per scale step. Those renderers are built
 * once, cached, and the widest right edge among them sets the measured width. onDraw picks the
 * renderer by the pitch's step index and draws it with the pitch's octave.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.music.theory.NoteNaming;
import app.music.theory.Temperament;
import jp.branotix.nobapp.atuner.pro.R;

/**
 * This class is a custom view to notate a pitch in musical notes.
 * 
 */
public class PitchLabelView extends View {

    /**
     * pitch of note showing to the user. {@link #setPitch(Temperament.Pitch)}.
     */
    private Temperament.Pitch pitch;

    /**
     * primary text size of note.
     */
    private float textSize;

    /**
     * Sized by initPaints relative to textSize: 100%, 80%, 75% in bold and 70%.
     */
    private Paint normalPaint = new Paint();
    private Paint smallPaint = new Paint();
    private Paint boldPaint = new Paint();
    private Paint accentPaint = new Paint();
    private final NoteNaming notation;
    /**
     * One cached renderer per step of the naming, filled by getNaturalWidth and indexed by step
     * index in onDraw.
     */
    private final NoteNaming.LabelRenderer[] glyphs;
    /**
     * Greatest rightX over all renderers; 0 means the renderers have not been built yet.
     */
    private float naturalWidth;

    /**
     * EXACTLY takes the parent's size, AT_MOST caps the content size, and UNSPECIFIED keeps it.
     * For example, content 120 under AT_MOST 100 gives 100.
     */
    private int measureDimension(int measureSpec, int contentSize) {
        int size = MeasureSpec.getSize(measureSpec);
        final int mode = MeasureSpec.getMode(measureSpec);
        switch (mode) {
        default:
        case MeasureSpec.UNSPECIFIED:
            // do nothing
            break;
        case MeasureSpec.EXACTLY:
            contentSize = size;
            break;
        case MeasureSpec.AT_MOST:
            contentSize = Math.min(size, contentSize);
            break;
        }
        return contentSize;
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.pitchLabelAttrs, defStyleAttr, 0);
        // A dimension equal to 0 is treated as unset and replaced by 32sp, so an explicit 0 in a
        // layout also gives 32sp.
        final float defaultSize = 0;
        textSize = a.getDimension(
                R.styleable.pitchLabelAttrs_labelTextSize,
                defaultSize);
        if (textSize == defaultSize) {
            textSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 32f, getResources().getDisplayMetrics());
        }

        a.recycle();

        // Paints must have their final text size before the renderers and width are computed.
        initPaints();
    }

    private void initPaints() {
        normalPaint.setTextSize(textSize);
        smallPaint.setTextSize(textSize * 0.8f);
        boldPaint.setTextSize(textSize * 0.75f);
        accentPaint.setTextSize(textSize * 0.7f);

        for (Paint paint : new Paint[] {normalPaint, smallPaint, boldPaint, accentPaint }) {
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            // All four paints take the theme's accent colour, so AppContainer's theme colours have
            // to be set up before this view is created.
            paint.setColor(AppContainer.getThemeColors().getAccentColor());
            paint.setTypeface(paint == boldPaint ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }

        // naturalWidth is still 0 on this first call, so this builds the renderer cache.
        naturalWidth = getNaturalWidth();
    }

    /**
     * initialize with the default pitch and the given attributes.
     * 
     * @param context Context
     * @param attrs AttributeSet
     */
    public PitchLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The naming must be read before getNaturalWidth, which fills glyphs with one entry per
        // naming step.
        notation = AppContainer.getSettings().getScale().getNoteLabelSet();
        glyphs = new NoteNaming.LabelRenderer[notation.stepCount];

        Temperament temperament = Temperament.getDefault();
        // The starting pitch is the one whose index equals the registration's division count.
        setPitch(temperament.positionOfIndex(temperament.registration().getDivisions()));

        // Runs last, after notation and glyphs exist, since it builds the paints and the renderer
        // cache.
        readAttributes(attrs, 0);
    }

    Temperament.Pitch getPitch() {
        return pitch;
    }

    /**
     * set the pitch shown by the label.
     * 
     * @param pitch musical note of current position
     */
    void setPitch(Temperament.Pitch pitch) {
        this.pitch = pitch;
        invalidate();
    }

    /**
     * Builds every step's renderer and keeps the largest rightX, only while naturalWidth is still
     * 0.
     */
    private float getNaturalWidth() {
        if (naturalWidth == 0) {
            for (int i = 0; i < notation.stepCount; ++i) {
                NoteNaming.LabelRenderer desc = notation.getLabel(i)
                        .createLayout(normalPaint, smallPaint, boldPaint, accentPaint);
                glyphs[i] = desc;
                naturalWidth = Math.max(naturalWidth, desc.rightX);
            }
        }
        return naturalWidth;
    }

    /**
     * called when the View needs update.
     * 
     * @param canvas Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final float startX = 0;

        // The pitch's step index must be below the naming's step count, or this array access
        // fails.
        NoteNaming.LabelRenderer desc = glyphs[pitch.stepIndex()];
        // Draws at the left edge and passes the renderer's own ascent as the y argument.
        desc.draw(canvas, startX, desc.ascent, pitch.octave());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = normalPaint.getFontMetrics();
        // The height spans the font's top to bottom, rounded outward. For example, top -30.4 and
        // bottom 8.2 give 9 - (-31) = 40.
        int height = (int) Math.ceil(metrics.bottom) - (int) Math.floor(metrics.top);

        int width = (int) getNaturalWidth();

        setMeasuredDimension(measureDimension(widthMeasureSpec, width),
                measureDimension(heightMeasureSpec, height));
    }
}
