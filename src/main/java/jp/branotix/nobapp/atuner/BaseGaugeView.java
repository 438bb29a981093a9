/*
 * Abstract base for gauge views. It supplies antialiased paints colored from the theme's
 * foreground, density and sp scale factors, and the typefaces that subclasses draw with. It reads
 * an optional aspectRatio attribute from XML, enforces that ratio while measuring, and centers
 * every child inside its bounds during layout.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import jp.branotix.nobapp.atuner.pro.R;

public abstract class BaseGaugeView extends ViewGroup {
	/**
	 * Pixels per dp; createBasePaint multiplies it by 1 so that strokes stay one dp wide on any
	 * screen.
	 */
	protected final float density = getResources().getDisplayMetrics().density;
	/**
	 * Pixels for 1 sp, so multiplying it by a point size follows the user's font scale.
	 */
	protected final float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
	protected final Typeface monospaceTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
	protected final Typeface musicTypeface;
	protected final Typeface labelTypeface;

	public BaseGaugeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The paint factories chain together. createBasePaint sets antialiasing, a 1 dp stroke and the
	 * foreground color, and the other factories add a style, color or typeface on top. Each call
	 * reads the theme colors at the moment it is made.
	 */
	protected final Paint createFillPaint() { return createFilledPaintWithColor(AppContainer.getThemeColors().getForegroundColor()); }

	protected final Paint createFilledPaintWithColor(int color) {
		Paint paint = createBasePaint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		return paint;
	}

	protected final Paint createStrokePaint() {
		Paint paint = createBasePaint();
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}

	protected final Paint createBasePaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(density * 1f);
		paint.setColor(AppContainer.getThemeColors().getForegroundColor());
		return paint;
	}

	protected final Paint createTextPaint(Typeface typeface) {
		Paint paint = createFillPaint();
		paint.setTypeface(typeface);
		return paint;
	}

	public BaseGaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// In the layout editor the asset font is not loaded, and bold sans-serif is used for both
		// typefaces. On a device, both fields refer to the same asset typeface.
		if (isInEditMode()) {
			musicTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
			labelTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		} else {
			musicTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/musical-notes.ttf");
			labelTypeface = musicTypeface;
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GaugeView);
		// A value of 0 or below leaves aspectRatio at 0, which turns the ratio logic in onMeasure
		// off.
		float ratio = a.getFloat(R.styleable.GaugeView_aspectRatio, 0f);
		if (ratio > 0f)
			aspectRatio = ratio;
		a.recycle();

		// ViewGroup skips onDraw by default; clearing this flag lets subclasses draw.
		setWillNotDraw(false);

		// Initialize the container when shown in the layout editor
		if (isInEditMode())
			AppContainer.init(context);
	}

	/**
	 * Width divided by height. Field initializers run before the constructor body, so this 0 never
	 * overwrites the value read from XML.
	 */
	private float aspectRatio = 0f;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Adjusts the sizes for each pair of measure-spec modes. With a ratio of 2: AT_MOST 600 by
		// AT_MOST 400 gives 600 < 800, so the height becomes 300. EXACTLY 600 with an UNSPECIFIED
		// height gives a height of 300. An UNSPECIFIED width with an AT_MOST 400 height gives a
		// width of 800. EXACTLY in both directions keeps the given sizes.
		if (aspectRatio > 0f) {
			if (widthMode == MeasureSpec.AT_MOST) {
				if (heightMode == MeasureSpec.AT_MOST) {
					if (widthSize < heightSize * aspectRatio)
						heightSize = (int) (widthSize / aspectRatio);
					else
						widthSize = (int) (heightSize * aspectRatio);
				} else if (heightMode == MeasureSpec.UNSPECIFIED) {
					heightSize = Math.round(widthSize / aspectRatio);
				} else {
					if (widthSize > heightSize * aspectRatio)
						widthSize = (int)(heightSize * aspectRatio);
				}
			} else if (widthMode == MeasureSpec.EXACTLY) {
				if (heightMode == MeasureSpec.AT_MOST) {
					if (heightSize > widthSize / aspectRatio)
						heightSize = (int) (widthSize / aspectRatio);
				} else if (heightMode == MeasureSpec.UNSPECIFIED) {
					heightSize = Math.round(widthSize / aspectRatio);
				}
			} else {
				if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY)
					widthSize = Math.round(heightSize * aspectRatio);
			}
		}

		// Children are measured with the adjusted sizes but with the original modes.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int hostWidth = getMeasuredWidth();
		int hostHeight = getMeasuredHeight();

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();

			// Centers each child at its measured size. A child larger than the host gets a
			// negative offset: for a host 300 wide and a child 400 wide, left is -50.
			int left = Math.round((hostWidth - width) / 2f);
			int top = Math.round((hostHeight - height) / 2f);
			child.layout(left, top, left + width, top + height);
		}
	}
}
