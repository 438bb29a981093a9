/*
 * Draws a tutorial spotlight: a circle around a target view, plus a bubble with a title, an
 * optional description and an optional icon placed on one side of it. The target is given directly
 * or resolved lazily by id from the hosting Activity. All geometry starts from the target's global
 * visible rectangle. Its padded half-diagonal gives the radius, the offset ratios move the anchor,
 * and calculateLayoutBounds places the bubble beyond the radius plus the separation. drawFill and
 * drawStroke paint onto a caller's canvas, shifted by the given origin. animationProgress, driven
 * by the show and hide animators, scales both the circle and the stroke widths.
 */
package jp.branotix.nobapp.widget;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import jp.branotix.nobapp.atuner.pro.R;

/**
 * チュートリアルなどで用いるスポットライトを表示します。
 *
 */
public class CoachMark extends RelativeLayout {

	/**
	 * Attribute integers map to these by ordinal, so reordering changes what XML values mean.
	 * Center keeps the bubble centred on the anchor and scales it on both axes.
	 */
	public enum Direction {
		North, East, South, West, Center
	}

	/**
	 * スポットを当てる対象の View
	 */
	private View targetView = null;
	/**
	 * ターゲットとなる View のID
	 */
	private int targetViewId = 0;
	/**
	 * ディスプレイに表示されている一般的なボタンを十分囲える大きさを 1 とする。 0.5 で半分くらいの大きさを囲む。
	 */
	private float radiusScale = 1;
	/**
	 * オフセットの x 座標、y 座標のベースとなる比率。 ターゲットとなる View の中心を (0, 0) とし右と下統べ 1.0 となる比率。
	 * 右に 30% ずれたい場合、x 座標には 0.3、左に 50% ずれる表示をしたい場合、 -0.5 を指定する。 x, y 共に指定可能。
	 */
	private float offsetRatioX = 0, offsetRatioY = 0;
	/**
	 * 該当要素の向き
	 */
	private Direction direction = Direction.North;
	/**
	 * スポットライトとコーチマークの間の距離
	 */
	private float separation = 0;
	/**
	 * 表示するタイトル
	 */
	private TextView titleView = null;
	/**
	 * 表示する説明テキスト
	 */
	private TextView descriptionView = null;
	/**
	 * 表示するアイコン
	 */
	private ImageView iconView = null;
	/**
	 * テキストの表示色
	 */
	private int textColor = Color.WHITE;
	/**
	 * タイトルの表示サイズ
	 */
	private float titleTextSize = 0;
	/**
	 * 説明テキストの表示サイズ
	 */
	private float textSize = 0;
	/**
	 * show/hide アニメーションの進捗率
	 */
	private float animationProgress = 1;
	/**
	 * ターゲットの周りの淡いハローを描くのに使用する Paint
	 */
	final Paint haloPaint;
	/**
	 * ターゲットを囲む円の境界線を描くのに使用する Paint
	 */
	final Paint borderPaint;
	/**
	 * ターゲット部分を透明に塗り抜くのに使用する Paint
	 */
	final Paint fillPaint;

	/**
	 * Used when inflated from XML; the target is found later through the required target id
	 * attribute.
	 */
	public CoachMark(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		// DST_OUT makes the drawn circle erase what is already on the canvas, punching a clear
		// hole; only the paint's alpha matters.
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		haloPaint.setStyle(Paint.Style.STROKE);
		haloPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_dark));
		haloPaint.setAlpha(50);

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_dark));
		borderPaint.setAlpha(150);
		borderPaint.setStyle(Paint.Style.STROKE);
		// Scratch point that computeAnchor fills during layout and drawing.
		anchorPoint = new PointF();

		readAttributes(attrs);
	}

	/**
	 * Used from code: no attributes are read. That leaves radius scale 1, zero offsets and
	 * separation, and no text until setContent is called.
	 */
	public CoachMark(Context context, View targetView, Direction direction) {
		super(context);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		haloPaint.setStyle(Paint.Style.STROKE);
		haloPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_dark));
		haloPaint.setAlpha(50);

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_dark));
		borderPaint.setAlpha(150);
		borderPaint.setStyle(Paint.Style.STROKE);
		anchorPoint = new PointF();

		this.targetView = targetView;
		this.direction = direction;
		readAttributes(null);
	}
	
	/**
	 * ターゲットの中心にオフセットを適用したアンカー座標を計算します。
	 * @param out - アンカーとなる座標
	 * @param r {@link #getTargetView()} のレイアウト領域
	 */
	private void computeAnchor(PointF out, Rect r) {
		// TargetView を包む Rect の中心位置
		View targetView = getTargetView();
		// Overwrites r with the target's on-screen rectangle, discarding whatever the caller left
		// in it.
		targetView.getGlobalVisibleRect(r);
		final float centerX = (r.left + r.right) / 2.0f;
		final float centerY = (r.top + r.bottom) / 2.0f;

		// 矩形に外接する円の半径
		final float baseRadius = computeRadius(r.width(), r.height(), true);
		// Offsets are scaled by the half-diagonal without radiusScale, so changing the scale does
		// not move the anchor. Example: a 60 by 80 content area gives 50, so offsetRatioX 0.3
		// moves the anchor 15 px right.
		float ax = centerX + offsetRatioX * baseRadius;
		float ay = centerY + offsetRatioY * baseRadius;

		out.set(ax, ay);
	}
	
	/**
	 * アンカー座標の計算結果
	 */
	private PointF anchorPoint;
	/**
	 * radiusScale を適用した半径を計算します。
	 * @param w - ターゲットとなる View の幅
	 * @param h - ターゲットとなる View の高さ
	 */
	private float getBaseRadius(int w, int h) {
		return computeRadius(w, h, false);
	}
	
	/**
	 * radiusScale を適用した ovalRadius を計算します。
	 * @param w - ターゲットとなる View の幅
	 * @param h - ターゲットとなる View の高さ
	 * @param pure - radiusScale 適用外の簡易矩形の半径として計算する場合は true を指定します。
	 */
	private float computeRadius(int w, int h, boolean pure) {
		View targetView = getTargetView();
		// Padding is subtracted first, so the circle is sized from the content area, not the
		// padded box.
		w = (w - targetView.getPaddingLeft() - targetView.getPaddingRight());
		h = (h - targetView.getPaddingTop() - targetView.getPaddingBottom());

		// Half the diagonal is the radius of the circle through the content's corners; pure skips
		// radiusScale.
		return ((float)Math.sqrt(w * w + h * h) / 2) * (pure ? 1 : radiusScale);
	}
	/**
	 * ターゲットを囲む円を、アニメーションの進捗率に応じた半径で描画します。
	 * @param left - 描画先の左端の座標
	 * @param top - 描画先の上端の座標
	 */
	private void drawHalo(Canvas canvas, float left, float top, Paint ... paints) {
		// Skips drawing while hidden, or at zero progress such as the start of show.
		if(getVisibility() != View.VISIBLE) return;
		if(animationProgress == 0) return;

		// calculateLayoutBounds fills rect, but computeAnchor then refills it with the target's
		// visible rectangle; the radius below is based on that.
		calculateLayoutBounds(rect);
		computeAnchor(anchorPoint, rect);

		// Converts the global anchor into the canvas's coordinates by subtracting the given
		// origin.
		left = anchorPoint.x - left;
		top = anchorPoint.y - top;

		final float offset = getBaseRadius(rect.width(), rect.height());
		for(Paint p : paints) {
			// Each paint draws the same circle in order, so drawStroke lays the wide halo first
			// and the border over it.
			canvas.drawCircle(left, top, offset * animationProgress, p);
		}
	}
	/**
	 * xml に記述された属性情報を読み取る
	 *
	 * @param attrs - View 属性
	 */
	private void readAttributes(AttributeSet attrs) {
		// With no attributes nothing is read and the field defaults stay.
		if (attrs != null) {
			Context context = getContext();

			// 属性値の読み取り
			TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.CoachMark);
			targetViewId = values.getResourceId(R.styleable.CoachMark_target, 0);
			// A missing target id fails construction, because the target can only be found by this
			// id.
			if (targetViewId == 0) {
				throw new RuntimeException("invalid id: " + targetViewId);
			}

			radiusScale = values.getFloat(R.styleable.CoachMark_radiusScale, 1.0f);
			offsetRatioX = values.getFloat(R.styleable.CoachMark_offsetRatioX, 0);
			offsetRatioY = values.getFloat(R.styleable.CoachMark_offsetRatioY, 0);
			int directionIndex = values.getInt(R.styleable.CoachMark_direction, 0);
			// The integer is an ordinal of Direction; any value outside 0 to 4 fails.
			if (directionIndex < 0 || Direction.values().length <= directionIndex) {
				throw new RuntimeException("invalid direction: " + directionIndex);
			}
			direction = Direction.values()[directionIndex];
			// In landscape, an optional separate direction overrides the portrait one. The
			// orientation is read only here, at construction.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (values.hasValue(R.styleable.CoachMark_directionLandscape)) {
					directionIndex = values.getInt(R.styleable.CoachMark_directionLandscape, 0);
					if (directionIndex < 0 || Direction.values().length <= directionIndex) {
						throw new RuntimeException("invalid direction: " + directionIndex);
					}
					direction = Direction.values()[directionIndex];
				}
			}
			// getDimension converts units such as dp to pixels.
			separation = values.getDimension(R.styleable.CoachMark_separation, 0);
			CharSequence title = values.getString(R.styleable.CoachMark_titleText);
			if(title == null) {
				throw new RuntimeException("CoachMark needs attribute app:titleText");
			}

			// A missing description or an icon id of 0 leaves that part out.
			setContent(title, values.getString(R.styleable.CoachMark_description), values.getResourceId(R.styleable.CoachMark_markIcon, 0));

			values.recycle();
		}
	}
	/**
	 * Returns null for null text, so optional parts are skipped. A size of 0 or less keeps the
	 * TextView's default size, and each created view is added as a child immediately.
	 */
	private TextView createTextView(final CharSequence text, float textSize) {
		if(text == null) return null;
		TextView view = new TextView(getContext());
		view.setText(text);
		view.setTextColor(textColor);
		if(textSize > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}
	float getScaledRadius() {
		// Shrinks with the show or hide progress and reaches zero when progress is 0.
		return getTargetRadius() * animationProgress;
	}

	/**
	 * Scratch rectangle shared by the geometry methods; each call overwrites it, so its contents
	 * hold only until the next call.
	 */
	final Rect rect = new Rect();
	/**
	 * ターゲットとなる View と表示の向きから、コーチマーク本体の表示領域を計算します。
	 *
	 * @param out - 計算結果を格納する {@linkplain Rect}
	 */
	public void calculateLayoutBounds(Rect out) {
		// Needs a prior measure pass, since the bubble size comes from the measured width and
		// height.
		getTargetView().getGlobalVisibleRect(rect);

		// アンカー位置
		computeAnchor(anchorPoint, rect);
		float cx = anchorPoint.x;
		float cy = anchorPoint.y;
		// 矩形に外接する円の半径
		final float baseRadius = getBaseRadius(rect.width(), rect.height());

		final int width = getMeasuredWidth(), height = getMeasuredHeight();

		// The bubble centre lies half its size plus the scaled radius and separation away from the
		// anchor. Example: anchor y 500, radius 50, separation 10 and height 80 give a North
		// centre y of 400 and a top of 360.
		final float distance = baseRadius + getSeparation();
		switch (getDirection()) {
			case North:
				cy -= ((float)height / 2) + distance;
				break;
			case East:
				cx += ((float)width / 2) + distance;
				break;
			case South:
				cy += ((float)height / 2) + distance;
				break;
			case West:
				cx -= ((float)width / 2) + distance;
				break;
			// Center leaves the bubble centred on the anchor itself.
			default:
				break;
		}

		// The centre is truncated to int before half the size is subtracted.
		int x = (int)cx - width / 2;
		int y = (int)cy - height / 2;
		out.set(x, y, x + width, y + height);
	}
	public void fillAnchor(PointF out) {
		calculateLayoutBounds(rect);
		// Writes the anchor into out in the same global coordinates that getGlobalVisibleRect
		// uses.
		computeAnchor(out, rect);
	}
	/**
	 * ターゲットを囲む円の、radiusScale 適用済みの半径を返します。
	 */
	public float getTargetRadius() {
		// Uses only the target's visible part, so a partly clipped target gets a smaller circle.
		getTargetView().getGlobalVisibleRect(rect);
		return getBaseRadius(rect.width(), rect.height());
	}
	/**
	 * ターゲットとなる View の部分を円形に塗り抜きます。
	 *
	 * @param canvas - 描画先の {@linkplain Canvas}
	 */
	void drawFill(Canvas canvas, float left, float top) {
		drawHalo(canvas, left, top, fillPaint);
	}
	/**
	 * ターゲットとなる View を囲む円の輪郭線を描写します。
	 *
	 * @param canvas - 描画先の {@linkplain Canvas}
	 */
	void drawStroke(Canvas canvas, float left, float top) {
		Resources res = getResources();
		float density = res.getDisplayMetrics().density;
		// Widths are given in dp, converted to pixels and grown with progress, reaching 48 dp for
		// the halo and 8 dp for the border. Each stroke is centred on the circle, so half of it
		// lies outside the radius.
		haloPaint.setStrokeWidth(48 * density * animationProgress);
		borderPaint.setStrokeWidth(8 * density * animationProgress);

		drawHalo(canvas, left, top, haloPaint, borderPaint);
	}
	/**
	 * コーチマークを表示します。
	 *
	 * @param duration - スポットライトの表示と同期したアニメーションの表示時間
	 */
	public void show(long delay, long duration) {
		showAnimated(delay, duration, null);
	}
	/**
	 * 表示アニメーションが終わった時のコールバックを渡してコーチマークを表示します。
	 *
	 * @param duration - スポットライトの表示と同期したアニメーションの表示時間
	 * @param action - アニメーション終了時のコールバック
	 */
	public void showAnimated(long delay, long duration, final Runnable action) {
		// The pivot is taken from the current size, so before layout it sits at the top left.
		setPivotX(getWidth() / 2.0f);
		setPivotY(getHeight() / 2.0f);
		animationProgress = 0;
		setScale(0);
		setVisibility(VISIBLE);

		// The delay value sets the length of the first phase, in which the circle grows with an
		// overshoot; the bubble then scales in over duration.
		ValueAnimator bubbleAnimator = ValueAnimator.ofFloat(0, 1);
		bubbleAnimator.setDuration(delay);
		bubbleAnimator.setInterpolator(new OvershootInterpolator(1f));
		bubbleAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animationProgress = animation.getAnimatedFraction();
				// The overridden invalidate also repaints the parent.
				invalidate();
			}
		});

		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(duration);
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setScale(animation.getAnimatedFraction());
			}
		});
		AnimatorSet animSet = new AnimatorSet();
		// The bubble phase starts only after the circle phase ends.
		animSet.play(bubbleAnimator).before(animator);
		if(action != null) {
			// The callback is attached only when given and runs on end, which AnimatorSet also
			// reports after a cancel.
			animSet.addListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) { }
				@Override
				public void onAnimationRepeat(Animator animation) { }
				@Override
				public void onAnimationEnd(Animator animation) {
					action.run();
				}
				@Override
				public void onAnimationCancel(Animator animation) { }
			});
		}
		animSet.start();
	}
	/**
	 * コーチマークを非表示にします。
	 *
	 * @param duration - スポットライトの非表示と同期したアニメーションの表示時間
	 */
	public void hide(long delay, long duration) {
		hideAnimated(delay, duration, null);
	}
	/**
	 * 非表示アニメーションが終わったときのコールバックを渡してコーチマークを非表示にします。
	 *
	 * @param duration - スポットライトの非表示と同期したアニメーションの表示時間
	 * @param action - アニメーション終了時のコールバック
	 */
	public void hideAnimated(long delay, long duration, final Runnable action) {
		// Starts from the fully shown state, whatever the current one is.
		animationProgress = 1;
		setVisibility(VISIBLE);
		setScale(1);

		// Reverses the show order: the bubble shrinks with acceleration over delay, then the
		// circle shrinks over duration.
		ValueAnimator bubbleAnimator = ValueAnimator.ofFloat(1, 0);
		bubbleAnimator.setDuration(delay);
		bubbleAnimator.setInterpolator(new AccelerateInterpolator(1f));
		bubbleAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setScale((Float) animation.getAnimatedValue());
			}
		});
		ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
		animator.setDuration(duration);
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animationProgress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		AnimatorSet animSet = new AnimatorSet();
		animSet.play(bubbleAnimator).before(animator);
		animSet.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) { }
			@Override
			public void onAnimationRepeat(Animator animation) { }
			@Override
			public void onAnimationEnd(Animator animation) {
				// GONE takes the view out of layout and stops drawHalo from drawing.
				setVisibility(GONE);
				if(action != null) {
					action.run();
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) { }
		});
		animSet.start();
	}

	public void setContent(CharSequence title, CharSequence description, int icon) {
		// Replaces all children, so any earlier title, description and icon are dropped.
		removeAllViews();
		iconView = null;

		titleView = createTextView(title, titleTextSize);
		// The title is the only child at this point, so its id is 10001; the description and icon
		// are placed relative to this id.
		titleView.setId(10000 + getChildCount());

		descriptionView = createTextView(description, textSize);
		if(descriptionView != null) {
			// Copies the wrap-content size into RelativeLayout params so that a BELOW rule can be
			// added.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(descriptionView.getLayoutParams());
			params.addRule(RelativeLayout.BELOW, titleView.getId());
			descriptionView.setLayoutParams(params);
		}

		if(icon != 0) {
			iconView = new AppCompatImageView(getContext());
			iconView.setImageResource(icon);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF, titleView.getId());
			iconView.setLayoutParams(params);
			// Each side gets 15% of the drawable's intrinsic width, for example 6 px for a 40 px
			// icon. The margins are set on the params object already attached, so they still
			// apply.
			int margin = Math.round(0.15f * iconView.getDrawable().getIntrinsicWidth());
			params.setMargins(margin, 0, margin, 0);
			addView(iconView);
		}
	}
	private void setScale(float scale) {
		// Only the axis across the pointing direction scales. North and South grow sideways, East
		// and West grow vertically, and Center grows on both axes.
		if(direction == Direction.North || direction == Direction.South) {
			setScaleX(scale);
		} else if(direction == Direction.East || direction == Direction.West){
			setScaleY(scale);
		} else {
			setScaleX(scale);
			setScaleY(scale);
		}
	}


	/**
	 * 表示する説明テキスト を返します。
	 *
	 * @return 表示する説明テキスト
	 */
	public CharSequence getDescription() {
		return descriptionView != null ? descriptionView.getText() : null;
	}
	/**
	 * テキストの向きを返します。
	 *
	 * @return テキストの向き
	 */
	public Direction getDirection() {
		return direction;
	}
	/**
	 * 表示するアイコンを返します。
	 *
	 * @return 表示するアイコン
	 */
	public ImageView getIconView() {
		return iconView;
	}
	/**
	 * オフセットの x 座標を表す比率を返します。
	 *
	 * @return オフセットの x 座標を表す比率
	 */
	public float getOffsetRatioX() {
		return offsetRatioX;
	}
	/**
	 * オフセットの y 座標を表す比率を返します。
	 *
	 * @return オフセットの y 座標を表す比率
	 */
	public float getOffsetRatioY() {
		return offsetRatioY;
	}
	/**
	 * 該当要素を包む円をコーチマークを引くのに最適なサイズにするための補正率を返します。
	 *
	 * @return 円をコーチマークを引くのに最適なサイズにするための補正率
	 */
	public float getRadiusScale() {
		return radiusScale;
	}
	/**
	 * 該当要素を包む円とコーチマークの距離を返します。
	 *
	 * @return 該当要素を包む円とコーチマークの距離
	 */
	public float getSeparation() {
		return separation;
	}
	/**
	 * スポットを当てる対象の View を返します。
	 *
	 * @return スポットを当てる対象の View
	 */
	public View getTargetView() {
		// Looked up by id once and cached. The result is null when the context is not an Activity
		// or the id is not found.
		if (targetView == null && getContext() instanceof Activity) {
			targetView = ((Activity)getContext()).findViewById(targetViewId);
		}
		return targetView;
	}
	/**
	 * テキストの表示色を返します。
	 *
	 * @return テキストの表示色
	 */
	public int getTextColor() {
		return textColor;
	}
	/**
	 * テキストのサイズを返します。
	 *
	 * @return テキストのサイズ
	 */
	public float getTextSize() {
		return textSize;
	}
	/**
	 * 表示するタイトルを返します。
	 *
	 * @return 表示するタイトル
	 */
	public CharSequence getTitle() {
		return titleView != null ? titleView.getText() : null;
	}
	/**
	 * タイトルのテキストサイズを返します。
	 *
	 * @return タイトルのテキストサイズ
	 */
	public float getTitleTextSize() {
		return titleTextSize;
	}
	/**
	 * Also invalidates the parent, so anything the parent draws from this mark's geometry is
	 * repainted.
	 */
	@Override
	public void invalidate() {
		super.invalidate();
		// No parent before the mark is added or after it is removed.
		if (getParent() instanceof View)
			((View)getParent()).invalidate();
	}
	@Override
	protected void onAttachedToWindow() {
		View targetView = getTargetView();
		// Hides the mark when its target is missing or not visible; the check runs only at attach
		// time.
		if(targetView == null || targetView.getVisibility() != VISIBLE) {
			setVisibility(GONE);
		}
		super.onAttachedToWindow();
	}
	/**
	 * テキストの向きを設定します。
	 *
	 * @param direction - テキストの向き
	 */
	public void setDirection(Direction direction) {
		this.direction = direction;
		// Direction moves the bubble, so a new layout pass is requested.
		requestLayout();
		invalidate();
	}
	/**
	 * オフセットの x 座標を表す比率を設定します。
	 *
	 * @param offsetX - オフセットの x 座標を表す比率
	 */
	public void setOffsetRatioX(float offsetX) {
		offsetRatioX = offsetX;
		invalidate();
	}
	/**
	 * オフセットの y 座標を表す比率を設定します。
	 *
	 * @param offsetY - オフセットの y 座標を表す比率
	 */
	public void setOffsetRatioY(float offsetY) {
		offsetRatioY = offsetY;
		invalidate();
	}
	/**
	 * 該当要素を包む円をコーチマークを引くのに最適なサイズにするための補正率を設定します。
	 *
	 * @param radiusScale - 円をコーチマークを引くのに最適なサイズにするための補正率
	 */
	public void setRadiusScale(float radiusScale) {
		this.radiusScale = radiusScale;
		invalidate();
	}
	/**
	 * 該当要素を包む円とコーチマークの距離を設定します。
	 *
	 * @param separation - 該当要素を包む円とコーチマークの距離
	 */
	public void setSeparation(float separation) {
		this.separation = separation;
		invalidate();
	}
	/**
	 * テキストの表示色を設定します。
	 *
	 * @param color - テキストの表示色
	 */
	public void setTextColor(int color) {
		// Stored for views created later and applied to the existing ones.
		textColor = color;
		if(titleView != null) {
			titleView.setTextColor(color);
		}
		if(descriptionView != null) {
			descriptionView.setTextColor(color);
		}
	}
	public void setTextSize(float textSize) {
		this.textSize = textSize;
		// Sizes of 0 or less are stored but not applied, as in createTextView.
		if(descriptionView != null && textSize > 0) {
			descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}
	public void setTitleTextSize(float titleSize) {
		this.titleTextSize = titleSize;
		if(titleView != null && titleSize > 0) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
		}
	}
}
