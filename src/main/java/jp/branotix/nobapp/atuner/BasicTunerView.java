/*
 * Draws a circular tuner display: a spinning two-arc rotor, a dial with a ±50-cent scale, an error
 * arc with a needle, the target note's name, accidental and octave, the cents deviation, the
 * measured frequency and optional high/low arrows. setData takes each pitch-detector result,
 * updates the current and target pitches, and then drives the alpha, error-bar and in-tune
 * animations and the rotor speed. While the view is visible, a Timer posts ticks to the UI thread
 * that advance the rotor angle. The dial circle and ticks are drawn into an offscreen bitmap by
 * layoutForSize, which runs lazily from onDraw after setters mark the layout dirty. onDraw then
 * composites the rotor, the buffered dial, the needle and the texts, tinted by one color filter.
 */
package jp.branotix.nobapp.atuner;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.graphics.ColorUtils;

import java.util.Timer;
import java.util.TimerTask;

import app.music.theory.NoteNaming;
import app.music.theory.Temperament;
import app.settings.MathUtils;
import app.settings.MathUtils.NumberFormatter;
import audio.spectrum.OnsetState;

/**
 * 基本的実装のチューナービュー。
 *
 */
public class BasicTunerView extends TemperamentView
{
	/** 値付きの付加要素 */
	static enum AccentComponent
	{
		/**
		 * The component equal to accentComponent is painted in the theme accent color by
		 * applyColor; Frequency and ErrorInCent also switch their text to bold. While any
		 * component is chosen, getCurrentColorFilter returns null, so the in-tune tint and the
		 * animated alpha are not applied.
		 */
		NoteName, Octave, ErrorInCent, Frequency, ErrorBar, Rotor
	}

	/** ローターのアルファ値 */
	private static final int ROTOR_ALPHA = Math.round(255 * 0.4f);
	/** 四分音の周波数比 */
	private static double QUARTER_TONE_RATIO = Math.pow(2.0, 1d / 24d);
	/** 四分音の周波数比の逆数 */
	private static double INV_QUARTER_TONE_RATIO = 1.0 / QUARTER_TONE_RATIO;
	/** 針の先端の形状 */
	private static final Paint.Cap NEEDLE_CAP = Paint.Cap.BUTT;
	/** 付加要素種別、非選択ならnull */
	private AccentComponent accentComponent = null;
	/**
	 * チューナーの状態。
	 */
	private OnsetState tunerState = OnsetState.IDLING;
	/**
	 * 目標。
	 */
	private Temperament.Pitch targetNote;
	/**
	 * 計測値。
	 */
	private Temperament.Pitch currentNote;
	/** UIイベントを処理するハンドラ */
	final private Handler uiHandler = new Handler();
	/** 進行表示更新タイマの基準時刻 */
	private long lastTickTime;
	/** 進行表示更新タイマ */
	private Timer ticker;
	/** in-tune level */
	private float inTuneLevel = 0f;
	/** error bar value in cents */
	private float errorCents = 0;
	/** whether rotor is drawn */
	private boolean rotorVisible = true;
	/** rotor angle in circle */
	private float rotorAngle = 0;
	/** rotor speed */
	private float rotorSpeedDeg = 0;
	/**
	 * ローターの回転率。
	 */
	private float rotorSpeed = 1.0f;
	/**
	 * ローターの幅倍率。
	 */
	private float rotorThickness = 1.0f;
	/** error bar visibility */
	private boolean errorBarVisible = true;
	/** error scale visibility */
	private boolean errorBarScaleVisible = true;
	/** high and low indicator visibility */
	private boolean highLowVisible = false;
	/**
	 * ピッチの色を変更。
	 */
	private boolean inTuneColorEnabled = true;

	/** 既定の記譜法を使う */
	private boolean fallbackNotation = false;
	/**
	 * True only after a ready result that carried a frame; when false, animateErrorBar returns
	 * early, animateInTune aims at zero unless fallbackNotation is set, and updateRotorSpeed stops
	 * the rotor.
	 */
	private boolean active = false;

	/** アニメーション処理 */
	private ValueAnimator errorAnimator;
	/**
	 * Clears errorAnimator when an animation ends, so a later cancelErrorAnimator does not cancel
	 * an animator that has already finished.
	 */
	private Animator.AnimatorListener errorAnimatorListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animator) {
		}

		@Override
		public void onAnimationEnd(Animator animator) {
			errorAnimator = null;
		}

		@Override
		public void onAnimationCancel(Animator animator) {
		}

		@Override
		public void onAnimationRepeat(Animator animator) {
		}
	};

	private ValueAnimator.AnimatorUpdateListener errorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator) {
			// ofFloat produces boxed Float values; each frame stores the current cents, and
			// invalidate makes drawNeedle read it.
			errorCents = (Float) valueAnimator.getAnimatedValue();
			invalidate();
		}
	};
	/** アニメーション処理 */
	private ValueAnimator inTuneAnimator;
	/**
	 * Same lifecycle as the error listener: drops the reference once the in-tune animation ends.
	 */
	private Animator.AnimatorListener inTuneAnimatorListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animator) {
		}

		@Override
		public void onAnimationEnd(Animator animator) {
			inTuneAnimator = null;
		}

		@Override
		public void onAnimationCancel(Animator animator) {
		}

		@Override
		public void onAnimationRepeat(Animator animator) {
		}
	};
	private ValueAnimator.AnimatorUpdateListener inTuneUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator) {
			// inTuneLevel runs between 0 and 1 and is the blend factor getCurrentPitchColor uses,
			// so the tint fades instead of switching.
			inTuneLevel = (Float) valueAnimator.getAnimatedValue();
			invalidate();
		}
	};
	/** 表示するノート、オクターブ、エラーの描画器 */
	private TextOverlayList noteRenderer = null;
	/** セント差 */
	private final StringBuilder centsText = new StringBuilder(5);
	/** 実周波数 */
	private final StringBuilder frequencyText = new StringBuilder(8);
	/** ローター描画ペイント */
	private final Paint rotorPaint = createStrokePaint();
	/** 背景描画ペイント */
	private final Paint dialPaint = createFillPaint();
	/** ノート名描画ペイント */
	private final Paint noteNamePaint = createTextPaint(labelTypeface);
	/** 変化記号描画ペイント */
	private final Paint accidentalPaint = createTextPaint(musicTypeface);
	/** オクターブ番号描画ペイント */
	private final Paint octavePaint = createTextPaint(labelTypeface);
	/** 半音からのセント数 */
	private final Paint centsPaint = createTextPaint(monospaceTypeface);
	/** 周波数描画ペイント */
	private final Paint frequencyPaint = createTextPaint(monospaceTypeface);
	/** 誤差バー描画ペイント */
	private final Paint errorBarPaint = createStrokePaint();
	/** 針の塗りつぶし色 */
	private final Paint needlePaint = createFillPaint();
	/** スケール描画ペイント */
	private final Paint scalePaint = createTextPaint(monospaceTypeface);
	/** 矢印描画ペイント */
	private final Paint arrowPaint = createFillPaint();
	/** 目盛りペイント */
	private final Paint tickPaint = createStrokePaint();
	/** 周波数数値 */
	private final NumberFormatter frequencyFormat = new NumberFormatter(false, 1, "Hz");
	/** 小さい値のセント数 */
	private final NumberFormatter centsFormatSmall = new NumberFormatter(true, 2, ' ', 1, "c");
	/** 大きい値のセント数 */
	private final NumberFormatter centsFormatLarge = new NumberFormatter(true, 3, ' ', 0, "c");
	/** 矢印パス */
	private final Path arrowPath = new Path();
	/** レイアウト済みならtrue */
	private boolean laidOut;
	/** 現在の透過度 */
	private float alphaValue;
	/** 目標とする透過度 */
	private float targetAlpha;
	/** 透過度アニメーション、再生中でないときはnull */
	private ValueAnimator alphaAnimator;
	/** 透過度アニメーションの処理 */
	private final Animator.AnimatorListener alphaAnimatorListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// Clearing the reference lets animateAlpha tell a running animation (non-null) from a
			// settled value.
			alphaAnimator = null;
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}
	};
	/** 透過度アニメーションの更新 */
	private final ValueAnimator.AnimatorUpdateListener alphaUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// Locks the view's monitor, the same lock animateAlpha and getCurrentAlpha hold, so
			// alphaValue is not read halfway through an update.
			synchronized (BasicTunerView.this) {
				alphaValue = (Float) animation.getAnimatedValue();
				invalidate();
			}
		}
	};
	/** 針の矩形 */
	private final Path needlePath = new Path();
	/** 目盛りのパス */
	private final Path tickPath = new Path();

	/**
	 * A Canvas bound to its own ARGB_8888 bitmap the size of the square dial area; a zero or
	 * negative size leaves the bitmap null, and every helper below then does nothing.
	 */
	private static class DialBuffer extends Canvas
	{
		private final Bitmap bitmap;
		private final Paint bitmapPaint = new Paint();

		void drawTo(Canvas canvas, float x, float y) {
			// The dial is always blitted without a color filter, so neither the in-tune tint nor
			// the animated alpha reaches it.
			bitmapPaint.setColorFilter(null);
			drawBitmap(canvas, x, y, bitmapPaint);
		}

		void drawBitmap(Canvas canvas, float x, float y, Paint paint) {
			if (bitmap != null)
				canvas.drawBitmap(bitmap, x, y, paint);
		}

		/**
		 * 全体を透明で消去。
		 */
		void clearBitmap() {
			if (bitmap != null)
				bitmap.eraseColor(0);
		}

		void recycleBitmap() {
			if (bitmap != null)
				bitmap.recycle();
		}

		DialBuffer(int width, int height) {
			// Bitmap creation rejects zero sizes, which happen before the first layout pass gives
			// the view real dimensions.
			bitmap = (width > 0 && height > 0)
					? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
					: null;
			setBitmap(bitmap);
			bitmapPaint.setStyle(Paint.Style.FILL);
		}
	}

	/**
	 * Null until the first layout; onDraw calls ensureLayout before using it, and laidOut starts
	 * false, so the buffer exists by the time drawTo runs.
	 */
	private DialBuffer dialBuffer;

	/**
	 * コンストラクタ。
	 *
	 * @param context コンテキスト
	 */
	public BasicTunerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * コンストラクタ。
	 *
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public BasicTunerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		rotorPaint.setStrokeCap(Paint.Cap.BUTT);
		centsPaint.setTextAlign(Paint.Align.RIGHT);
		frequencyPaint.setTextAlign(Paint.Align.RIGHT);
		errorBarPaint.setStrokeCap(Paint.Cap.BUTT);
		arrowPath.moveTo(0, 0);
		arrowPath.lineTo(-1, 2);
		arrowPath.lineTo(1, 2);
		laidOut = false;
		// Starts halfway opaque; refresh and setData then animate toward ROTOR_ALPHA or 255.
		alphaValue = targetAlpha = 127;
	}

	/** 状態を初期化して再描画する */
	@Override
	void refresh() {
		// Returns the view to idle: with active false, the error bar keeps its last value, the
		// in-tune level aims at 0 unless fallbackNotation is set, and the rotor speed becomes 0.
		active = false;
		tunerState = OnsetState.IDLING;
		animateAlpha(ROTOR_ALPHA, 400);
		updateRotorSpeed();
		animateErrorBar();
		animateInTune();
		invalidate();
	}

	/**
	 * 計測値をセットする。
	 *
	 * @param result フレーム解析結果
	 */
	@Override
	public void setData(PitchDetector.Result result) {
		// Both getters re-seat a pitch on the temperament origin when it is null or belongs to
		// another temperament, so the set calls below never see null.
		final Temperament.Pitch currentNote = getCurrentNote();
		final Temperament.Pitch targetNote = getTargetNote();
		final AppSettings.ScaleSettings.NoteSelection selection = AppContainer.getSettings().getScale().getNoteSelection();
		boolean needsUpdate, ready;

		// Only results with a frame move the measured frequency; the target starts as a copy of it
		// and is then moved to a scale step.
		if (result.hasFrame()) {
			currentNote.setFrequency(result.frame.frequency);
			targetNote.set(currentNote);
		}
		// Automatic selection, or the fallback notation, snaps to the nearest step; otherwise the
		// manually chosen value sets the target, through roundTo when automatic octave is on and
		// setStep when it is off.
		if (selection.getAuto().getValue() || fallbackNotation) {
			targetNote.snapToStep();
		}
		else {
			int value = selection.getManual().getValue();
			if (selection.getAutoOctave().getValue())
				targetNote.roundTo(value);
			else
				targetNote.setStep(value);
		}
		// modify alpha
		if (result.onsetState.active)
			animateAlpha(255, 100);
		else
			animateAlpha(ROTOR_ALPHA, 400);
		// set flags
		ready = result.ready;
		// Only a ready result or a DROPPING onset triggers the update below; in any other state
		// just the alpha changes, so the needle, tint and rotor hold their last values.
		tunerState = result.onsetState;
		needsUpdate = ready || tunerState == OnsetState.DROPPING;
		if (ready)
			active = result.hasFrame();
		else if (tunerState == OnsetState.DROPPING) {
			active = false;
		}
		if (needsUpdate) {
			updateRotorSpeed();
			animateErrorBar();
			animateInTune();
			invalidate();
		}
	}

	@Override
	protected void setNonAnalysisData(PitchDetector.Result result) {
		// Non-analysis results go through the same path as analysed frames.
		setData(result);
	}

	private void updateLayout() {
		layoutForSize(getWidth(), getHeight());
	}

	/**
	 * Uses the shorter side so the dial stays circular; for example, size 400 with a visible rotor
	 * of thickness 1 gives radius 200 / 1.278 ≈ 156.5.
	 */
	private void layoutForSize(int width, int height) {
		int size = Math.min(width, height);
		Canvas offScreen = null;
		float radius = computeDialRadius(size), center = halfOf(size);
		ThemeColors pref;
		int accent, fore;

		// setup paint
		applyColor(AccentComponent.NoteName, noteNamePaint);
		// The accidental layer follows the NoteName accent and the octave number the Octave
		// accent.
		applyColor(AccentComponent.NoteName, accidentalPaint);
		// Colors come first because buildNotationLayers and the dial shadows below use these
		// paints.
		applyColor(AccentComponent.Octave, octavePaint);
		applyColor(AccentComponent.ErrorInCent, centsPaint);
		applyColor(AccentComponent.Frequency, frequencyPaint);
		applyColor(AccentComponent.ErrorBar, errorBarPaint);
		applyColor(AccentComponent.Rotor, rotorPaint);
		// Text sizes scale with the dial; with radius 156.5, the frequency and cents text is about
		// 31.3 px and the scale labels about 14.1 px.
		frequencyPaint.setTextSize(0.2f * radius);
		centsPaint.setTextSize(0.2f * radius);
		scalePaint.setTextSize(0.09f * radius);
		frequencyPaint.setTypeface((accentComponent == AccentComponent.Frequency)
				? Typeface.create(monospaceTypeface, Typeface.BOLD)
				: monospaceTypeface);
		centsPaint.setTypeface((accentComponent == AccentComponent.ErrorInCent)
				? Typeface.create(monospaceTypeface, Typeface.BOLD)
				: monospaceTypeface);
		// buildNotationLayers recomputes the radius from getWidth and getHeight, which matches
		// size when this runs through updateLayout.
		buildNotationLayers();

		// glow effect
		if (!isInEditMode()) {
			pref = AppContainer.getThemeColors();
			accent = pref.getDimmedTint();
			fore = pref.getFadedForeground();
			// With shadow edges on, the dial is a filled disk with a faded-foreground glow and the
			// rotor, note and arrow paints get a dimmed-tint glow; with them off, the dial is a 1
			// px divider-colored outline and every glow is cleared.
			if (AppContainer.getSettings().getAppearance().getShadowEdge().getValue()) {
				dialPaint.setShadowLayer(radius * 0.03f, 0, 0, fore);
				dialPaint.setStyle(Paint.Style.FILL);
				dialPaint.setColor(AppContainer.getThemeColors().getBackgroundColor());
				rotorPaint.setShadowLayer(0.015f * radius, 0, 0, accent);
				noteNamePaint.setShadowLayer(0.015f * radius, 0, 0, accent);
				accidentalPaint.setShadowLayer(0.015f * radius, 0, 0, accent);
				octavePaint.setShadowLayer(0.015f * radius, 0, 0, accent);
				arrowPaint.setShadowLayer(0.015f * radius, 0, 0, accent);
			}
			else {
				dialPaint.clearShadowLayer();
				dialPaint.setStyle(Paint.Style.STROKE);
				dialPaint.setColor(AppContainer.getThemeColors().getDividerColor());
				dialPaint.setStrokeWidth(1);
				rotorPaint.clearShadowLayer();
				noteNamePaint.clearShadowLayer();
				accidentalPaint.clearShadowLayer();
				octavePaint.clearShadowLayer();
				arrowPaint.clearShadowLayer();
			}
		}
		// tick path
		buildTickPath(radius);
		// needle path
		buildNeedlePath(radius);
		// clear and draw dial
		if (dialBuffer == null) {
			// The buffer is created on the first layout, recreated (recycling the old bitmap) when
			// the square size changes, and otherwise erased to transparent so the old dial does
			// not show through.
			offScreen = dialBuffer = new DialBuffer(size, size);
		}
		else if (dialBuffer.getWidth() != size || dialBuffer.getHeight() != size) {
			dialBuffer.recycleBitmap();
			offScreen = dialBuffer = new DialBuffer(size, size);
		}
		else {
			offScreen = dialBuffer;
			dialBuffer.clearBitmap();
		}
		// center is half the square's side, the centre of the buffer.
		drawDial(offScreen, center, center, radius);

		// Marks the buffer and layers as matching the settings, so ensureLayout skips rebuilding
		// until a setter or size change clears the flag.
		laidOut = true;
		invalidate();
	}

	/**
	 * Builds 101 ticks around the origin, one per cent from -50 to +50, with each cent mapped to
	 * 1.8°, so the scale spans a half circle from left through the top to right; drawScale
	 * translates the path to the dial center.
	 */
	private void buildTickPath(float radius) {
		tickPath.reset();
		// 2 × (1 − 0.94375) = 0.1125 of the radius; the center tick uses the full length,
		// multiples of 10 use 80%, multiples of 5 use 60% and the rest 40%.
		float tailLong = (radius - 0.94375f * radius) * 2f;
		for (int i = -50; i <= 50; ++i) {
			// When the fine scale is hidden, only the ticks at -50, 0 and +50 remain.
			if (!errorBarScaleVisible && i % 50 != 0)
				continue;
			// calc tail length
			float tailLength = i == 0
					? tailLong
					: (i % 10) == 0
					? 0.8f * tailLong
					: (i % 5) == 0
					? 0.6f * tailLong
					: 0.4f * tailLong;
			// 目盛りの角度（ラジアン）
			double angle = i * (Math.PI / 180d) * 90d / 50d;
			// 座標
			float sin = (float) Math.sin(angle);
			// Angle 0 points up (y negative on screen) and positive angles go clockwise; for
			// example, +25 cents is 45° and starts at (0.707 r, −0.707 r).
			float minusCos = -(float) Math.cos(angle);
			tickPath.moveTo(sin * radius, minusCos * radius);
			tickPath.lineTo(sin * (radius - tailLength),
					minusCos * (radius - tailLength));
		}
	}

	/**
	 * A diamond centered on the origin whose half-diagonal is 0.0375 of the radius; drawNeedle
	 * moves, rotates and horizontally squeezes it.
	 */
	private void buildNeedlePath(float radius) {
		final float side = 0.075f;
		float p = radius * side / 2;
		needlePath.reset();
		needlePath.moveTo(0, -p);
		needlePath.lineTo(-p, 0);
		needlePath.lineTo(0, p);
		needlePath.lineTo(p, 0);
	}

	/**
	 * Leaves room outside the dial for the rotor ring: the divisor is 1.04 + thickness × 0.238, so
	 * thickness 1 gives 1.278 and 2 gives 1.516; without a rotor it is 1.03.
	 */
	private float computeDialRadius(float layoutSize) {
		return halfOf(layoutSize) / (rotorVisible && rotorThickness > 0f
				? 1.04f + rotorThickness * 0.23809525f
				: 1.03f);
	}

	private void markLayoutDirty() {
		// laidOut true means the dial buffer and note layers match the current settings.
		// Clearing it makes the next onDraw rebuild them through ensureLayout, so several setters
		// can run before a single rebuild.
		laidOut = false;
	}

	/**
	 * Called at the start of onDraw, so any number of settings changes lead to one rebuild.
	 */
	private void ensureLayout() {
		if (!laidOut)
			updateLayout();
	}

	private float halfOf(float f) {
		return 0.5f * f;
	}

	/** start ticker */
	private synchronized void startTicker() {
		// Only one Timer exists at a time; repeated calls while it runs do nothing. lastTickTime
		// is reset so the first tick does not jump by the time spent stopped.
		if (ticker == null) {
			lastTickTime = System.currentTimeMillis();
			ticker = new Timer(false);
			ticker.scheduleAtFixedRate(new TimerTask() {
				// One Runnable is reused for every post; the Timer thread only posts, and tick
				// runs on the UI thread through uiHandler.
				private final Runnable tickRunnable = new Runnable() {
					@Override
					public void run() {
						tick();
					}
				};

				@Override
				public void run() {
					uiHandler.post(tickRunnable);
				}
			}, 0, 16);	// 60fps
		}
	}

	/**
	 * アルファアニメーションを停止。
	 */
	private synchronized void cancelAlphaAnimator() {
		// Cancels and drops the animator so animateAlpha can start a new one from the current
		// alphaValue.
		if (alphaAnimator != null) {
			alphaAnimator.cancel();
			alphaAnimator = null;
		}
	}

	/** cancel associated animations */
	private synchronized void cancelErrorAnimator() {
		if (errorAnimator != null) {
			errorAnimator.cancel();
			errorAnimator = null;
		}
	}

	/** cancel associated animations */
	private synchronized void cancelInTuneAnimator() {
		if (inTuneAnimator != null) {
			inTuneAnimator.cancel();
			inTuneAnimator = null;
		}
	}

	/** cancel ticker */
	private synchronized void stopTicker() {
		if (ticker != null) {
			ticker.cancel();
			ticker = null;
		}
	}

	/**
	 * @param component 色を変える要素
	 * @param paint 設定されるペイント
	 */
	private void applyColor(AccentComponent component, Paint paint) {
		// Exactly one component, or none, gets the accent color; every other paint gets the
		// foreground color.
		paint.setColor((component == accentComponent)
				? AppContainer.getThemeColors().getAccentColor()
				: AppContainer.getThemeColors().getForegroundColor());
	}

	/**
	 * アニメーションを開始。
	 * cents から値を求める。
	 */
	private synchronized void animateErrorBar() {
		// Cancelling first leaves errorCents where the old animation stopped, and the new
		// animation starts from there. When the bar is hidden or inactive, errorCents stays at its
		// last value.
		cancelErrorAnimator();
		if (!errorBarVisible || !active)
			return;
		// 目標
		float actual = (float) getCurrentNote().deviationFromStep(getTargetNote()
				.index()) * 1200f;
		final AppSettings.BehaviorSettings settings = AppContainer.getSettings().getBehavior();
		// Within the in-tune range plus 0.05 cents the bar snaps to zero; with a range of 5, a
		// deviation of 5.04 becomes 0 while 5.06 stays.
		if ((settings.getInTuneSnapping().getValue()
				|| fallbackNotation)
				&& Math.abs(actual) < settings.getInTuneRange().getValue() + 0.05)
			actual = 0;
		// Clamped to ±100 cents, which drawNeedle turns into at most ±180° of arc.
		if (actual > 100)
			actual = 100;
		else if (actual < -100)
			actual = -100;
		// 変化なしなら処理しない
		if (actual == errorCents)
			return;
		// アニメーションの開始
		errorAnimator = ValueAnimator.ofFloat(errorCents, actual);
		// A 100 ms decelerating move from the displayed value to the new one; an unchanged target
		// starts no animator.
		errorAnimator.setDuration(100);
		errorAnimator.setInterpolator(new DecelerateInterpolator());
		errorAnimator.addUpdateListener(errorUpdateListener);
		errorAnimator.addListener(errorAnimatorListener);
		errorAnimator.start();
	}

	/**
	 * 文字のアラインを設定。
	 *
	 * @param note ノート
	 * @param accidental 変化記号
	 * @param octave オクターブ
	 */
	private void setTextAligns(Paint.Align note, Paint.Align accidental,
							   Paint.Align octave) {
		noteNamePaint.setTextAlign(note);
		accidentalPaint.setTextAlign(accidental);
		octavePaint.setTextAlign(octave);
	}

	/**
	 * 文字のサイズを設定。
	 *
	 * @param note ノート
	 * @param accidental 変化記号
	 * @param octave オクターブ
	 */
	private void setTextSizes(float note, float accidental, float octave) {
		noteNamePaint.setTextSize(note);
		accidentalPaint.setTextSize(accidental);
		octavePaint.setTextSize(octave);
	}

	/**
	 * A pitch from an earlier temperament is thrown away for the current temperament's origin, so
	 * after a temperament change the display starts from the origin, not from a converted value.
	 */
	private Temperament.Pitch resolveNote(Temperament.Pitch ref) {
		final Temperament temperament = getTemperament();
		return ref == null || ref.getTemperament() != temperament
				? temperament.origin() : ref;
	}

	protected final Temperament.Pitch getCurrentNote() {
		return currentNote = resolveNote(currentNote);
	}

	protected final Temperament.Pitch getTargetNote() {
		return targetNote = resolveNote(targetNote);
	}

	/**
	 * InTuneアニメーションを開始。
	 */
	private synchronized void animateInTune() {
		// The target is 1 inside the in-tune range and 0 outside it; with a range of 5, a
		// deviation of −3.2 cents gives 1. If in-tune coloring is off or the view is inactive, the
		// target is 0 unless fallbackNotation is set.
		cancelInTuneAnimator();
		float actual = (float) getCurrentNote().deviationFromStep(getTargetNote()
				.index()) * 1200f;
		final AppSettings.BehaviorSettings behavior = AppContainer.getSettings().getBehavior();
		if ((!behavior.getInTuneColoring().getValue()
				|| !active)
				&& !fallbackNotation)
			actual = 0f;
		else
			actual = Math.abs(actual) <= behavior.getInTuneRange().getValue() ? 1f : 0f;
		// 変化なしなら処理しない
		if (actual == inTuneLevel)
			return;
		// アニメーションの開始
		inTuneAnimator = ValueAnimator.ofFloat(inTuneLevel, actual);
		// 150 ms decelerating fade of the tint toward the new level.
		inTuneAnimator.setDuration(3 * 50);
		inTuneAnimator.setInterpolator(new DecelerateInterpolator());
		inTuneAnimator.addUpdateListener(inTuneUpdateListener);
		inTuneAnimator.addListener(inTuneAnimatorListener);
		inTuneAnimator.start();
	}

	/** 時刻に応じてローターを回転させる */
	private synchronized void tick() {
		// Ticks already posted can arrive after stopTicker, so a null ticker makes them do
		// nothing.
		if (ticker != null) {
			long time = System.currentTimeMillis();
			if (rotorSpeedDeg != 0) {
				// rotorAngle is in half-turns (drawRotor multiplies it by 180); at 0.1 per second,
				// a 16 ms tick adds 0.0016, which is about 0.29° on screen.
				float v = rotorSpeedDeg * (time - lastTickTime) / 1000f;
				setRotorAngle(rotorAngle + v);
			}
			lastTickTime = time;
		}
	}

	/**
	 * ローターの回転率を更新。
	 */
	private synchronized void updateRotorSpeed() {
		// The frequency ratio is clamped to ±50 cents, then speed = (ratio − 1) × 357.14 ×
		// rotorSpeed / 2; at +50 cents and rotorSpeed 1 this is about 5.23 half-turns per second,
		// and a flat note turns the rotor the other way.
		if (active) {
			double difference = (float) (getCurrentNote().frequency() / getTargetNote()
					.frequency());
			if (difference > QUARTER_TONE_RATIO)
				difference = QUARTER_TONE_RATIO;
			if (difference < INV_QUARTER_TONE_RATIO)
				difference = INV_QUARTER_TONE_RATIO;
			rotorSpeedDeg = (float) (difference - 1) * 357.14285f
					* rotorSpeed / 2.0f;
			final AppSettings.BehaviorSettings behavior = AppContainer.getSettings()
					.getBehavior();
			// Without in-tune snapping or the fallback notation, the computed speed stands even
			// when the note is in tune.
			if (!behavior.getInTuneSnapping().getValue()
					&& !fallbackNotation)
				return;
			// The in-tune range converted from cents to a frequency ratio; a ratio within it falls
			// through to zero speed, as does an inactive view.
			final double inTuneCents = Math.pow(2,
					behavior.getInTuneRange().getValue() / 1200.0);
			if (!(1.0 / inTuneCents <= difference) || !(difference <= inTuneCents))
				return;
		}
		rotorSpeedDeg = 0;
	}

	/**
	 * 透過度アニメーションを開始。
	 * @param alpha 透明度
	 * @param duration 時間
	 */
	private synchronized void animateAlpha(int alpha, int duration) {
		// A running animation toward the same target is left alone; any other request cancels it
		// and starts from the current alphaValue.
		if (alphaAnimator != null) {
			if (alpha == targetAlpha)
				return;	// 目標が同じなので何もしない
			cancelAlphaAnimator();
		}
		// Nothing happens when the value already equals alpha; a zero duration sets the value and
		// redraws at once.
		if (alpha != alphaValue) {
			targetAlpha = alpha;
			if (duration > 0) {
				alphaAnimator = ValueAnimator.ofFloat(alphaValue, alpha);
				alphaAnimator.setDuration(duration);
				alphaAnimator.addListener(alphaAnimatorListener);
				alphaAnimator.addUpdateListener(alphaUpdateListener);
				alphaAnimator.start();
			}
			else {
				alphaValue = alpha;
				invalidate();
			}
		}
	}

	/**
	 * SRC_IN with a solid color replaces the color of everything drawn with the filter while
	 * keeping its coverage, so all the live parts share one tint at the animated alpha.
	 */
	private ColorFilter getCurrentColorFilter() {
		if (accentComponent == null) {
			int c = ColorUtils.setAlphaComponent(getCurrentPitchColor(),
					getCurrentAlpha());
			return new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN);
		}
		else
			return null;
	}

	/**
	 * With inTuneLevel at 0.5, halfway through a fade, the color is an even mix of the foreground
	 * and in-tune colors.
	 */
	private int getCurrentPitchColor() {
		int colorDefault = AppContainer.getThemeColors().getForegroundColor();
		if (inTuneColorEnabled)
			return ColorUtils.blendARGB(colorDefault, AppContainer.getThemeColors().getInTuneColor(),
					inTuneLevel);
		else
			return colorDefault;
	}

	private void drawDial(Canvas canvas, float centerX, float centerY, float radius) {
		// Drawn into the dial buffer during layout, not in every frame, so the dial changes only
		// after a layout rebuild.
		canvas.drawCircle(centerX, centerY, radius, dialPaint);
		// 目盛り
		if (errorBarVisible) {
			drawScale(canvas, centerX, centerY, radius);
		}
	}

	/**
	 * 針を描画。
	 * 目標値からのズレを針が指す。
	 *
	 * @param canvas 描画領域
	 * @param cx 原点X座標
	 * @param cy 原点Y座標
	 * @param radius 器の半径
	 * @param filter 色フィルター
	 */
	private void drawNeedle(Canvas canvas, float cx, float cy, float radius, ColorFilter filter) {
		// r = 0.94375 × radius is halfway along the center tick, whose length is 0.1125 of the
		// radius, so the arc runs through the middle of the scale.
		float side = 0.075f * radius;
		float r = radius * 0.94375f;
		// 50 cents maps to 90°; for example, +25 cents sweeps 45° clockwise from the top and −25
		// sweeps 45° counterclockwise.
		float degree = errorCents / 50.0f * 90.0f;
		RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
		// error bar
		errorBarPaint.setStrokeWidth(side);
		errorBarPaint.setColorFilter(filter);
		canvas.drawArc(oval, -90, degree, false, errorBarPaint);
		errorBarPaint.setColorFilter(null);
		// needle
		double angle = degree * (Math.PI / 180);
		// The needle sits at the end of the arc, using the same top-zero, clockwise angle
		// convention as the tick path.
		float dx = cx + (float) Math.sin(angle) * r;
		float dy = cy - (float) Math.cos(angle) * r;

		needlePaint.setColorFilter(filter);
		if (NEEDLE_CAP == Paint.Cap.ROUND)
			canvas.drawCircle(dx, dy, 0.5f * side, needlePaint);
		else {
			// The diamond narrows along its rotated x axis as the error grows and disappears from
			// 10 cents on; for example, 4 cents gives a width factor of 0.6.
			float abs = 1 - Math.abs(errorCents / 10);
			if (abs > 0) {
				canvas.save();
				canvas.translate(dx, dy);
				canvas.rotate(degree);
				canvas.scale(abs, 1);
				canvas.drawPath(needlePath, needlePaint);
				canvas.restore();
			}
		}
		needlePaint.setColorFilter(null);
	}

	/**
	 * 目盛りを描画。
	 * @param canvas 描画領域
	 * @param cx 原点X座標
	 * @param cy 原点Y座標
	 * @param radius 器の半径
	 */
	private void drawScale(Canvas canvas, float cx, float cy, float radius) {
		// Tick lengths depend on errorBarScaleVisible; the path is built during layout, so
		// changing that flag needs a rebuild.
		canvas.save();
		canvas.translate(cx, cy);
		canvas.drawPath(tickPath, tickPaint);
		canvas.restore();

		if (errorBarScaleVisible) {
			float digitSize = 0.075f * radius;
			// digitSize × 1.5 is 0.1125 of the radius, so the labels end at 0.8875 of the radius
			// at the left and right ends, with the baseline nudged down by 0.026 of the radius.
			float d = radius - digitSize * 1.5f;
			float xi = (float) Math.sin(Math.PI / 2) * d;
			float yi = 0.026f * radius - (float) Math.cos(Math.PI / 2) * d;
			scalePaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText("-50", cx - xi, cy + yi, scalePaint);
			scalePaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText("+50", cx + xi, cy + yi, scalePaint);
		}
	}

	/**
	 * セント差のテキストを描画。
	 * @param canvas 描画領域
	 * @param cx 原点X座標
	 * @param cy  原点Y座標
	 * @param radius 器の半径
	 * @param filter 色フィルター
	 */
	private void drawCentsText(Canvas canvas, float cx, float cy, float radius, ColorFilter filter) {
		// Deviations under 0.05 cents are set to exactly zero before formatting; the format
		// switches from centsFormatSmall to centsFormatLarge at 100 cents.
		double cent = getCurrentNote().deviationFromStep(getTargetNote().index()) * 1200;
		if (Math.abs(cent) < 0.05)
			cent = 0;
		(Math.abs(cent) < 100 ? centsFormatSmall : centsFormatLarge).format(centsText, cent);
		centsPaint.setColorFilter(filter);
		canvas.drawText(centsText, 0, centsText.length(),
				cx + 0.35f * radius, cy - 0.62f * radius, centsPaint);
		centsPaint.setColorFilter(null);
	}

	/**
	 * 計測周波数のテキストを描画。
	 *
	 * @param canvas 描画領域
	 * @param cx 原点X座標
	 * @param cy 原点Y座標
	 * @param radius 器の半径
	 * @param filter 色フィルター
	 */
	private void drawFrequencyText(Canvas canvas, float cx, float cy, float radius, ColorFilter filter) {
		final Temperament.Pitch currentNote = getCurrentNote();

		// Formatted into a reused StringBuilder and drawn right-aligned below the center.
		frequencyFormat.format(frequencyText, currentNote.frequency());
		frequencyPaint.setColorFilter(filter);
		canvas.drawText(frequencyText, 0, frequencyText.length(),
				cx + 0.45f * radius, cy + 0.77f * radius, frequencyPaint);
		frequencyPaint.setColorFilter(null);
	}

	/**
	 * 高低を示す矢印を描画。
	 * @param canvas 描画領域
	 * @param cx 原点X座標
	 * @param cy 原点Y座標
	 * @param radius 器の半径
	 * @param filter 色フィルター
	 */
	private void drawInTuneArrows(Canvas canvas, float cx, float cy, float radius,
								  ColorFilter filter) {
		// A triangle with its tip at the origin and its base 0.25 of the radius away, rebuilt in
		// every call; the rotations turn it to the side.
		final double cent = getCurrentNote().deviationFromStep(getTargetNote().index()) * 1200;
		arrowPaint.setColorFilter(filter);
		arrowPath.reset();
		arrowPath.moveTo(0, 0);
		arrowPath.lineTo(-0.1f * radius, 0.25f * radius);
		arrowPath.lineTo(0.1f * radius, 0.25f * radius);
		arrowPath.close();
		// The left arrow shows below +1 cent and the right arrow above −1 cent, so both show
		// between −1 and +1 cents, and only the left one at −5.
		if (cent < 1) {
			canvas.save();
			canvas.translate(cx - 0.68f * radius, cy);
			canvas.rotate(90);
			canvas.drawPath(arrowPath, arrowPaint);
			canvas.restore();
		}
		if (cent > -1) {
			canvas.save();
			canvas.translate(cx + 0.68f * radius, cy);
			canvas.rotate(-90);
			canvas.drawPath(arrowPath, arrowPaint);
			canvas.restore();
		}
		arrowPaint.setColorFilter(null);
	}

	/**
	 * 文字描画のエントリーポイント。
	 *
	 * @param canvas 描画領域
	 * @param cx 原点X座標
	 * @param cy 原点Y座標
	 * @param radius 器の半径
	 * @param filter 色フィルター
	 */
	private void drawTexts(Canvas canvas, float cx, float cy, float radius, ColorFilter filter) {
		// The note, the cents and the frequency are drawn in that order with the same filter.
		drawNotation(canvas, cx, cy, filter);
		drawCentsText(canvas, cx, cy, radius, filter);
		drawFrequencyText(canvas, cx, cy, radius, filter);
	}

	/**
	 * ノートの描画。
	 * @param canvas 描画領域
	 * @param cx 原点X座標
	 * @param cy 原点Y座標
	 * @param filter 色フィルター
	 */
	private void drawNotation(Canvas canvas, float cx, float cy, ColorFilter filter) {
		final Temperament.Pitch note = getTargetNote();

		// The fallback notation uses the default 12-step naming with no transposition offset.
		NoteNaming naming = fallbackNotation
				? NoteNaming.findDefault(12)
				: AppContainer.getSettings().getScale().getNoteLabelSet();
		if (naming != null) {
			final int offset = fallbackNotation
					? 0 : AppContainer.getSettings().getScale().getTranspositionOffset()
					.getValue();
			NoteNaming.NoteLabel label = naming.getLabelOffset(note.stepIndex(), offset);
			// The written note is the sounding index less the offset, so the octave changes where
			// the written note crosses C. For example, offset 3 turns C5 (index 60) into A4.
			int octave = MathUtils.floorDivide(note.index() - offset, naming.stepCount);
			// The second layer draws the accidental sign and the third the octave number.
			noteRenderer.setTexts(new String[] {label.letters, label.accidentalSign,
					String.valueOf(octave)});
			// The layers are positioned on whole-pixel centers.
			noteRenderer.draw(canvas, Math.round(cx), Math.round(cy), filter);
		}
	}

	/** ローターを描画 */
	private synchronized void drawRotor(Canvas canvas, float cx, float cy,
										float half, float r, ColorFilter filter) {
		// The ring fills the space from r + p to half: the arc radius is (half + r + p) / 2 and
		// the stroke is half − r − p wide; with half 200 and r 156.5, that is a 37.2-px stroke
		// from 162.8 to 200.
		float width = half - r;
		float p = 0.04f * r;
		float ratio = p / width;
		float margin = half + r + ratio * width;
		rotorPaint.setStrokeWidth(width * (1.0f - ratio));
		rotorPaint.setColorFilter(filter);
		canvas.save();
		canvas.translate(cx, cy);
		// The two quarter arcs are 180° apart, so a turn of 180°, one unit of rotorAngle, repeats
		// the pattern.
		canvas.rotate(rotorAngle * 180f);
		// 四分円の弧を2つ
		float margin45 = margin * 0.5f;
		for (int i = 0; i < 2; ++i) {
			canvas.drawArc(new RectF(-margin45, -margin45, margin45, margin45),
					i * 180f, 90.0f, false, rotorPaint);
		}
		canvas.restore();
		rotorPaint.setColorFilter(null);
	}

	/**
	 * ローターの角度を設定。
	 * @param angle 角度
	 */
	private void setRotorAngle(float angle) {
		if (angle != rotorAngle) {
			// Wraps into [0, 1) with floor semantics: 1.2 becomes 0.2 and −0.1 becomes 0.9.
			rotorAngle = (float) MathUtils.floorModDouble(angle, 1.0);
			invalidate();
		}
	}

	private synchronized int getCurrentAlpha() {
		return Math.round(alphaValue);
	}

	/**
	 * 目盛り表示フラグ取得。
	 *
	 * @return 表示するならtrue
	 */
	public boolean getErrorBarScaleVisibility() {
		return errorBarScaleVisible;
	}

	/**
	 * エラーバー表示フラグ取得。
	 *
	 * @return 表示するならtrue
	 */
	public boolean getErrorBarVisibility() {
		return errorBarVisible;
	}

	/**
	 * 高低表示フラグ取得。
	 *
	 * @return 表示するならtrue
	 */
	public boolean getHighLowIndicatorVisibility() {
		return highLowVisible;
	}

	/**
	 * 回転速度を取得。
	 *
	 * @return 回転率
	 */
	public float getRotorSpeed() {
		return rotorSpeed;
	}

	/**
	 * ローターの幅を取得。
	 *
	 * @return ローターの幅
	 */
	public float getRotorThickness() {
		return rotorThickness;
	}

	/**
	 * ローター表示フラグ。
	 *
	 * @return 表示するならtrue
	 */
	public boolean getRotorVisibility() {
		return rotorVisible;
	}

	/**
	 * ビューはデタッチされた。
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Stops the Timer so its thread ends once the view leaves the window.
		stopTicker();
		super.onDetachedFromWindow();
	}

	/**
	 * ビューは描画された。
	 *
	 * @param canvas 描画領域
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Rebuilds the buffer and note layers first if any setter has marked them out of date.
		ensureLayout();
		int width = getWidth();
		int height = getHeight();
		float cx = halfOf(width);
		float cy = halfOf(height);
		float size = Math.min(width, height);
		float half = halfOf(size);
		float r = computeDialRadius(size);
		// Computed once per frame and shared by every live element.
		ColorFilter filter = getCurrentColorFilter();

		// draw rotor and dial
		if (rotorVisible && rotorThickness > 0)
			drawRotor(canvas, cx, cy, half, r, filter);
		// The rotor is drawn first so the dial disk covers its inner edge; the square buffer is
		// offset so it stays centered in a non-square view.
		dialBuffer.drawTo(canvas, (width - size) / 2f, (height - size) / 2f);
		// draw needle
		if (errorBarVisible)
			drawNeedle(canvas, cx, cy, r, filter);
		// draw text
		drawTexts(canvas, cx, cy, r, filter);
		// draw in-tune arrows if enabled
		if (highLowVisible) {
			drawInTuneArrows(canvas, cx, cy, r, filter);
		}
	}

	/**
	 * サイズ変更時に呼ばれる。
	 *
	 * @param width 新しい幅
	 * @param height 新しい高さ
	 * @param oldWidth 前の幅
	 * @param oldHeight 前の高さ
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth,
								 int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// The new size changes the radius and buffer dimensions, which takes effect at the next
		// onDraw.
		markLayoutDirty();
	}

	/**
	 * visibility を設定。
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// The rotor animates only while the view is visible, which keeps the Timer from running
		// for a hidden view.
		if (visibility == VISIBLE) {
			startTicker();
		}
		else {
			stopTicker();
		}
	}

	/**
	 * 色を変える重点部分を設定。
	 *
	 * @param accentComponent 強調する要素、なしならnull
	 */
	public void setAccentComponent(AccentComponent accentComponent) {
		// Rebuilds at once, not lazily, because colors and typefaces are assigned only in
		// layoutForSize.
		if (accentComponent != this.accentComponent) {
			this.accentComponent = accentComponent;
			updateLayout();
		}
	}

	/**
	 * 目盛り描画フラグを設定。
	 *
	 * @param enable 真なら有効
	 */
	public void setErrorBarScaleVisibility(boolean enable) {
		if (enable != errorBarScaleVisible) {
			// The scale's ticks and labels live in the dial buffer and tick path, so only a
			// rebuild shows the change.
			errorBarScaleVisible = enable;
			markLayoutDirty();
		}
	}

	/**
	 * エラーバーの描画と、ズレの計算処理フラグを設定。
	 *
	 * @param enable 真なら有効
	 */
	public void setErrorBarVisibility(boolean enable) {
		if (enable != errorBarVisible) {
			// Also controls whether the dial buffer gets the scale and whether animateErrorBar
			// computes anything.
			errorBarVisible = enable;
			markLayoutDirty();
		}
	}

	/**
	 * 高低示唆フラグを設定。
	 *
	 * @param highLow フラグ
	 */
	public void setHighLowIndicatorVisibility(boolean highLow) {
		// No redraw is requested; the arrows appear or disappear at the next onDraw.
		highLowVisible = highLow;
	}

	/**
	 * ピッチ合致時の色変更フラグ。
	 *
	 * @param enable 範囲内で色を変える
	 */
	public void setInTuneColorEnabled(boolean enable) {
		if (enable != inTuneColorEnabled) {
			inTuneColorEnabled = enable;
			// Resetting the level returns the tint to the foreground color right away instead of
			// waiting for a fade.
			if (!enable)
				inTuneLevel = 0f;	// 元に戻す
			invalidate();
		}
	}

	/**
	 * ローター速度を設定。
	 *
	 * @param rotorSpeed 回転率
	 */
	public void setRotorSpeed(float rotorSpeed) {
		if (rotorSpeed != this.rotorSpeed) {
			// The new rate is used the next time updateRotorSpeed runs, from setData or refresh.
			this.rotorSpeed = rotorSpeed;
			markLayoutDirty();
		}
	}

	/**
	 * 回転ローターの表示幅を変える。
	 *
	 * @param rotorThickness 幅倍率
	 */
	public void setRotorThickness(float rotorThickness) {
		if (rotorThickness != this.rotorThickness) {
			// Thickness changes the dial radius through computeDialRadius, so the whole layout
			// must be rebuilt.
			this.rotorThickness = rotorThickness;
			markLayoutDirty();
		}
	}

	/**
	 * ローター表示フラグ。
	 *
	 * @param visible 真なら表示
	 */
	public void setRotorVisibility(boolean visible) {
		if (visible != rotorVisible) {
			// Hiding the rotor also changes the radius divisor from the thickness-based value to
			// 1.03, so the dial grows.
			rotorVisible = visible;
			markLayoutDirty();
		}
	}

	/** 既定の記譜法に切り替える */
	public void enableFallbackNotation() {
		if (!fallbackNotation) {
			// Once set, nothing here clears it; the next layout rebuilds the note layers for the
			// default 12-step naming.
			fallbackNotation = true;
			markLayoutDirty();
			invalidate();
		}
	}

	/** 記譜法や影の設定が変わったとき、次の描画でノート表示とダイアルを組み立て直す */
	public void updateNoteLabels() {
		markLayoutDirty();
		invalidate();
	}

	/** ノート表示のレイヤーを組み立てる */
	void buildNotationLayers() {
		// The layers must follow setData's texts: the name, then the accidental, then the octave,
		// matching the array built in drawNotation.
		float dialRadius = computeDialRadius(Math.min(getWidth(), getHeight()));
		float letter, octave, note, x;
		Paint.Align alignX, alignY;
		NoteNaming naming;

		// The previous renderer is released before a new one replaces it.
		if (noteRenderer != null)
			noteRenderer.release();
		noteRenderer = new TextOverlayList();

		naming = fallbackNotation
				? NoteNaming.findDefault(12)
				: AppContainer.getSettings().getScale().getNoteLabelSet();
		if (naming == null) {
			// Layout cannot proceed without a naming; this exception comes out of onDraw or
			// setAccentComponent.
			throw new RuntimeException("No compatible notation");
		}

		// Three arrangements: single-letter names, multi-letter names without accidentals, and
		// multi-letter names with accidentals. letter and note are reused, first as text sizes and
		// then as layer offsets.
		if (!naming.hasMultiLetterLabel()) {
			alignX = Paint.Align.RIGHT;
			alignY = Paint.Align.LEFT;
			setTextAligns(alignX, alignY, alignY);
			letter = 1.3f * dialRadius;
			note = 0.7f * dialRadius;
			octave = 0.5f * dialRadius;
			setTextSizes(letter, note, octave);

			letter = 0.3f * dialRadius;
			x = 0.46f * dialRadius;
			noteRenderer.addLayer(noteNamePaint, letter, x, TextOverlayList.VerticalAnchor.Baseline);
			// Compared with the octave layer, the accidental layer's second offset is reduced by
			// the octave text size.
			noteRenderer.addLayer(accidentalPaint, letter, x - octave, TextOverlayList.VerticalAnchor.Baseline);
			noteRenderer.addLayer(octavePaint, letter, x, TextOverlayList.VerticalAnchor.Baseline);
		}
		else if (!naming.hasAccidentalSign()) {
			alignX = Paint.Align.CENTER;
			alignY = Paint.Align.LEFT;
			setTextAligns(alignX, alignY, alignY);
			letter = 0.95f * dialRadius;
			note = 0.45f * dialRadius;
			// The accidental paint gets size 0 in this arrangement, and the octave uses the second
			// size.
			setTextSizes(letter, 0, note);

			x = 0.35f * dialRadius;
			noteRenderer.addLayer(noteNamePaint, -0.03f * dialRadius, x, TextOverlayList.VerticalAnchor.Baseline);
			noteRenderer.addLayer(accidentalPaint, 0f, 0f, TextOverlayList.VerticalAnchor.Baseline);
			noteRenderer.addLayer(octavePaint, 0.32f * dialRadius, dialRadius * -0.15f, TextOverlayList.VerticalAnchor.Baseline);
		}
		else {
			alignX = Paint.Align.CENTER;
			alignY = Paint.Align.LEFT;
			setTextAligns(alignX, alignY, alignY);
			letter = 0.9f * dialRadius;
			note = 0.6f * dialRadius;
			octave = 0.45f * dialRadius;
			setTextSizes(letter, note, octave);

			x = 0.42f * dialRadius;
			note = 0.35f * dialRadius;
			noteRenderer.addLayer(noteNamePaint, -0.12f * dialRadius, note, TextOverlayList.VerticalAnchor.Baseline);
			// As in the single-letter case, the accidental's second offset is the octave's minus
			// the octave text size.
			noteRenderer.addLayer(accidentalPaint, x, note - octave, TextOverlayList.VerticalAnchor.Baseline);
			noteRenderer.addLayer(octavePaint, x, note, TextOverlayList.VerticalAnchor.Baseline);
		}

		// Both the renderer and the view are invalidated so the new layers appear at the next
		// draw.
		noteRenderer.invalidate();
		invalidate();
	}
}
