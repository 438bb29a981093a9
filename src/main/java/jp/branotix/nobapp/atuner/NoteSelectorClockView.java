/*
 * Draws the notes of the current note naming set as circles on a ring, with note 0 at the top and
 * the rest clockwise, and lets touch pick one. onLayout computes the ring geometry, text sizes and
 * theme colors. onTouchEvent maps each down or move position to a note by its angle, or clears the
 * selection when the centre circle is touched and clearing is allowed. Each change updates
 * noteIndex, redraws the view and calls the listener, with −1 meaning no note. The note set and
 * the number of positions are fixed when the view is built.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import app.music.theory.NoteNaming;

import jp.branotix.nobapp.atuner.pro.R;

public final class NoteSelectorClockView
	extends BaseGaugeView
{
	/**
	 * 選択音が変更されたときに呼び出されるイベントリスナーのインタフェース。
	 */
	interface NoteSelectionListener
	{
		/**
		 * 選択音が変更されたときに呼び出される。
		 *
		 * @param noteIndex 選択音のインデックス。選択音がないときは－１。
		 */
		void onNoteSelected(int noteIndex);
	}

	/** 選択音が変更されたときに呼び出されるイベントリスナー。 */
	private NoteSelectionListener listener = null;

	/** 音名のセット。 */
	private NoteNaming noteSet;

	/** 音を配置する位置。 */
	private final PointF[] notePositions;

	/** 表示する音符の半径。 */
	private float noteRadius;

	/** 中心に文字を表示する円の半径。 */
	private float centerRadius;

	/**
	 * 選択音のインデックス。選択音がないときは－１。
	 */
	private int noteIndex = 0;

	/**
	 * 「選択音なし」が選択可能かどうかのフラグ。
	 */
	private boolean allowNoSelection = false;

	/** 選択音がない場合に中心に表示する文字列。無表示の場合はnull。 */
	private String noSelectionLabel = null;

	/** 音位置の中心。 */
	private final PointF center = new PointF();

	/** 選択済み音の背景を描画するペイント。 */
	private final Paint selectedPaint = createFillPaint();

	/** 未選択音の背景を描画するペイント。 */
	private final Paint notePaint = createFillPaint();

	/** 選択済み音の文字を描画するペイント。 */
	private final Paint selectedTextPaint = createTextPaint(labelTypeface);

	/** 未選択音の文字を描画するペイント。 */
	private final Paint noteTextPaint = createTextPaint(labelTypeface);

	/** 中心に表示する文字を描画するペイント。無選択状態で使う。 */
	private final Paint centerTextPaint = createTextPaint(Typeface.SANS_SERIF);

	/** 中心に表示する文字を描画するペイント。無選択状態以外で使う。 */
	private final Paint centerHintPaint = createTextPaint(Typeface.SANS_SERIF);

	/** 押下中かどうか。 */
	private boolean pressed = false;

	/** 文字の領域計算用バッファ。 */
	private final Rect textBounds = new Rect();

	public NoteSelectorClockView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public NoteSelectorClockView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// The note set is read once from the settings, so this array's size stays in step with the
		// stepCount used when drawing.
		noteSet = AppContainer.getSettings().getScale().getNoteLabelSet();
		notePositions = new PointF[noteSet.stepCount];
		for (int i = 0; i < notePositions.length; ++i)
		{
			notePositions[i] = new PointF();
		}
	}

	/**
	 * 現在選択されている鍵盤のインデックスを取得する。
	 *
	 * @return 選択がなければ－１、あればインデックス番号。
	 */
	public int getNoteIndex()
	{
		return noteIndex;
	}

	/**
	 * 指定位置を中心として文字列を描画する。
	 *
	 * @param canvas 描画先のキャンバス。
	 * @param x 中心のX座標。
	 * @param y 中心のY座標。
	 * @param text 描画する文字列。
	 * @param textPaint 文字を描画するペイント。
	 */
	@SuppressWarnings("SameParameterValue")
	private void drawCenteredText(Canvas canvas, float x, float y, String text, Paint textPaint)
	{
		// Text bounds are relative to the baseline, so exactCenterY is negative for text above it.
		// Subtracting it moves the baseline down so the glyph box is centred on y. Example: bounds
		// from −20 to 0 give a centre of −10 and a baseline at y + 10.
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		canvas.drawText(text, x, y - textBounds.exactCenterY(), textPaint);
	}


	/**
	 * リソース識別子から色を取得する。
	 *
	 * @param resId 色のリソース識別子。
	 * @return 色。
	 */
	private int resolveColor(final int resId)
	{
		return ContextCompat.getColor(getContext(), resId);
	}

	/**
	 * 音の位置を計算する。
	 */
	private void layoutNotes()
	{
		// 表示サイズを取得する。
		int width = getWidth();
		int height = getHeight();

		// 音数を取得する。
		final int count = noteSet.stepCount;

		// 円の最大直径を求める。
		float diameter = Math.min(width, height);

		// 音数から音間の中心角を求める。
		double angle = 2 * Math.PI / count;

		// 音を並べる円の半径、音の半径、中心円の半径を求める。
		final float halfSize = diameter / 2.0f;
		// Ring radius chosen so the ring plus an enlarged note circle fits in half the view's
		// shorter side. Example: 12 notes in a 400×600 view give halfSize 200, sin(15°) ≈ 0.259,
		// and rad = 200 / 1.291 ≈ 154.9.
		final float rad = halfSize / (float)(Math.sin(angle / 2.0) * 0.9 * 1.25 + 1.0);
		// Note radius, ≈ 32.5 in the same example. It equals rad · sin(angle/2) · 0.81, less than
		// half the 2 · rad · sin(angle/2) spacing between neighbouring centres, so even a 1.25×
		// pressed circle stays clear of its neighbours and inside halfSize.
		final float r = (halfSize - rad) / 1.25f * 0.9f;
		noteRadius = r;
		// Half the free space inside the ring's inner edge; ≈ (154.9 − 32.5) / 2 ≈ 61.2 in the
		// example.
		centerRadius = (rad - r) / 2.0f;

		// Label sizes follow the radii, so they scale with the view.
		selectedTextPaint.setTextSize(r * 1.0f);
		noteTextPaint.setTextSize(noteRadius * 1.0f);
		centerTextPaint.setTextSize(centerRadius * 0.4f);
		centerHintPaint.setTextSize(centerRadius * 0.45f);

		selectedTextPaint.setTextAlign(Paint.Align.CENTER);
		noteTextPaint.setTextAlign(Paint.Align.CENTER);
		centerTextPaint.setTextAlign(Paint.Align.CENTER);
		centerHintPaint.setTextAlign(Paint.Align.CENTER);

		// ペイントにカラーをセットする。
		selectedPaint.setColor(AppContainer.getThemeColors().getAccentColor());
		// Colors are taken from the theme colors at each layout, with separate choices for dark
		// themes.
		notePaint.setColor(resolveColor(AppContainer.getThemeColors().isDarkTheme() ? R.color.lightGray : R.color.darkGray));
		selectedTextPaint.setColor(resolveColor(AppContainer.getThemeColors().isDarkTheme() ? android.R.color.white : R.color.darkerGray));
		noteTextPaint.setColor(AppContainer.getThemeColors().getTextColor());
		centerTextPaint.setColor(resolveColor(AppContainer.getThemeColors().isDarkTheme() ? android.R.color.white : R.color.darkerGray));
		centerHintPaint.setColor(resolveColor(android.R.color.white));

		// 最初の音の開始位置を中心の上方向とする。
		float cx = width / 2.0f;
		float cy = height / 2.0f;
		center.set(cx, cy);
		for (int i = 0; i < count; ++i)
		{
			double theta = i * angle;
			// The angle is measured clockwise from straight up. sin gives the x offset and −cos
			// gives the y offset because screen y grows downward; with 12 notes, note 3 lands to
			// the right of the centre.
			float x = (float)Math.sin(theta) * rad + cx;
			float y = cy - (float)Math.cos(theta) * rad;
			notePositions[i].set(x, y);
		}
	}

	/**
	 * タッチイベントで選択音を決定する。
	 *
	 * @param x 判定位置。
	 * @param y 判定位置。
	 */
	private void handleTouchAt(float x, float y)
	{
		// 中心から計測ポイントへの大きさと方向。
		float dx = x - center.x;
		float dy = y - center.y;

		// クリアが可能であり、かつ中心円内をタッチイベントで選択音なしとする。
		if (allowNoSelection)
		{
			// The clearing hit area is the unscaled centre circle, even while the circle is drawn
			// enlarged.
			float radius = centerRadius;
			if (dx * dx + dy * dy <= radius * radius)
			{
				clearSelection();
				return;
			}
		}

		// 上方向を０とした時計回りの角度を求める。
		double phase = Math.atan2(dx, -dy);
		// atan2(dx, −dy) measures the same clockwise-from-up angle used in layoutNotes; adding 2π
		// moves negative results into the range 0 to 2π.
		final double fullRad = Math.PI * 2;
		if (phase < 0)
		{
			phase += fullRad;
		}
		int count = notePositions.length;
		double unit = fullRad / count;
		// Rounds to the nearest note and wraps, so any touch outside the centre circle selects a
		// note. Example with 12 notes: a touch just left of the top gives phase ≈ 6.2, and 6.2 /
		// 0.524 ≈ 11.8 rounds to 12, which wraps to note 0.
		int i = (int)Math.round(phase / unit) % count;
		selectIndex(i);
	}

	/**
	 * 選択音を変更する。
	 *
	 * @param i 選択音のインデックス。
	 */
	private void selectIndex(int i)
	{
		// Only a real change redraws the view and notifies the listener.
		if (i != noteIndex)
		{
			noteIndex = i;
			notifySelectionChanged();
		}
	}

	/**
	 * 選択した音を解除する。
	 */
	private void clearSelection()
	{
		// Nothing happens when no note is selected.
		if (noteIndex >= 0)
		{
			noteIndex = -1;
			notifySelectionChanged();
		}
	}

	/**
	 * 選択音状態の変更を通知する。可視状態の更新とイベント通知を行う。
	 */
	public void notifySelectionChanged()
	{
		// Being public, it can also be called from outside to redraw and report the current index
		// again, which may be −1.
		invalidate();
		if (listener != null)
		{
			listener.onNoteSelected(noteIndex);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// 全音を描画する。
		final int count = noteSet.stepCount;
		for (int i = 0; i < count; ++i)
		{
			// The selected note is skipped here and drawn last, so its circle sits on top of its
			// neighbours.
			if (i == noteIndex)
			{
				continue;
			}
			PointF noteCenter = notePositions[i];
			canvas.drawCircle(noteCenter.x, noteCenter.y, noteRadius, notePaint);

			// 音のラベルを描画する。
			NoteNaming.NoteLabel label = noteSet.getLabel(i);
			// An accidental sign, when present, replaces the letters as the label.
			String text = label.accidentalSign.isEmpty()? label.letters: label.accidentalSign;
			drawCenteredText(canvas, noteCenter.x, noteCenter.y, text, noteTextPaint);
		}

		// 選択された音を描画する。
		if (noteIndex >= 0)
		{
			PointF selectedCenter = notePositions[noteIndex];
			// The selected circle grows by 25% while a finger is down.
			float radius = noteRadius * (pressed ? 1.25f : 1.0f);
			canvas.drawCircle(selectedCenter.x, selectedCenter.y, radius, selectedPaint);

			// 音のラベルを描画する。
			NoteNaming.NoteLabel label = noteSet.getLabel(noteIndex);
			String text = label.accidentalSign.isEmpty()? label.letters: label.accidentalSign;
			drawCenteredText(canvas, selectedCenter.x, selectedCenter.y, text, selectedTextPaint);
		}

		// 無選択ボタンを表示する。
		if (allowNoSelection)
		{
			// 選択音の有無で色を変える。
			Paint paint = ((noteIndex < 0)? selectedPaint: notePaint);
			// The centre circle uses the accent color when nothing is selected, and grows only
			// while pressed in that state.
			float radius = centerRadius * (((noteIndex >= 0) || !pressed)? 1.0f: 1.25f);
			canvas.drawCircle(center.x, center.y, radius, paint);

			// テキストを表示する。
			if (noSelectionLabel != null)
			{
				// The text paint depends on whether the centre is the current selection.
				drawCenteredText(canvas, center.x, center.y, noSelectionLabel,
					(noteIndex < 0)? centerTextPaint: centerHintPaint);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Geometry and colors are recomputed on every layout pass, so size and theme changes apply
		// after a relayout.
		super.onLayout(changed, left, top, right, bottom);

		// 音の位置を決め直す。
		layoutNotes();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Down and move both select under the first pointer, so dragging round the ring keeps
		// changing the selection. Up calls performClick for click and accessibility handling.
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			// タッチイベントの開始状態。
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				pressed = true;
				handleTouchAt(event.getX(0), event.getY(0));
				break;

			// タッチイベントの終了状態。
			case MotionEvent.ACTION_UP:
				pressed = false;
				performClick();
				break;

			// タッチイベントがキャンセルされた。
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				break;
		}
		// The pressed state changes the drawn size of the selected circle.
		invalidate();
		// Returns true for every action, so the view receives the rest of the gesture.
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
	}

	/**
	 * 「選択音なし」を選択可能にするかどうかを設定する。変更したときはリスナに通知する。
	 *
	 * @param allow 選択可能にする場合はtrue。
	 */
	public void setAllowNoSelection(boolean allow)
	{
		// The listener is notified even though the index is unchanged, which also redraws the
		// centre button.
		if (allow != allowNoSelection)
		{
			allowNoSelection = allow;
			notifySelectionChanged();
		}
	}

	/**
	 * 選択しない場合の表示を設定する。
	 *
	 * @param label ラベルテキスト。
	 */
	public void setNoSelectionLabel(final String label)
	{
		// No redraw happens here; the label appears on the next draw.
		noSelectionLabel = label;
	}

	/**
	 * 選択音を設定する。
	 *
	 * @param index 選択音のインデックス。
	 */
	public void setNoteIndex(int index)
	{
		// Negative values are all treated as −1.
		if (index < 0)
		{
			// 負の値はすべて「選択なし」として扱う。
			index = -1;
		}

		// 無選択が禁止されているのに選択音なしの状態を設定しようとした。
		if (!allowNoSelection && (index < 0))
		{
			// Thrown unconditionally, independent of whether Java assertions are enabled.
			throw new AssertionError("No selection not allowed");
		}

		// The listener is notified only when the index actually changes.
		if (index != noteIndex)
		{
			noteIndex = index;
			notifySelectionChanged();
		}
	}

	/**
	 * 選択音変更イベントリスナーを設定する。
	 *
	 * @param l リスナーオブジェクト。
	 */
	public void setOnChangeListener(NoteSelectionListener l)
	{
		// Holds a single listener: setting a new one replaces the old, and null stops
		// notifications.
		listener = l;
	}
}
