package jp.branotix.nobapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Dims the screen and lets each CoachMark child punch its spotlight through the dim. Marks are laid
 * out where calculateLayoutBounds puts them; their coordinates are window-global, so this view's
 * own origin is subtracted.
 */
public class CoachMarkView extends FrameLayout {
	private final Rect bounds = new Rect();
	private final Point origin = new Point();

	public CoachMarkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public CoachMark addCoachMark(int order, View target, CoachMark.Direction direction,
			CharSequence title, CharSequence description, int iconRes) {
		CoachMark mark = new CoachMark(getContext(), target, direction);
		mark.setContent(title, description, iconRes);
		addView(mark, order, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return mark;
	}

	/** Marks that are not GONE, in child order. */
	private List<CoachMark> marks() {
		List<CoachMark> marks = new ArrayList<>();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof CoachMark && child.getVisibility() != GONE) {
				marks.add((CoachMark) child);
			}
		}
		return marks;
	}

	/**
	 * Hides every mark before showing; a mark whose target is missing or not visible stays GONE,
	 * as CoachMark.onAttachedToWindow does.
	 */
	public void prepare() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof CoachMark) {
				View target = ((CoachMark) child).getTargetView();
				child.setVisibility(target != null && target.getVisibility() == VISIBLE ? INVISIBLE : GONE);
			}
		}
	}

	/** Shows every mark animated; onEnd runs once, after the last one has finished. */
	public void fadeIn(long delay, long duration, final Runnable onEnd) {
		final List<CoachMark> marks = marks();
		final int[] remaining = {marks.size()};
		for (CoachMark mark : marks) {
			mark.showAnimated(delay, duration, () -> {
				if (--remaining[0] == 0 && onEnd != null) onEnd.run();
			});
		}
		if (marks.isEmpty() && onEnd != null) onEnd.run();
	}

	/** Shows every mark at once (after a recreation). */
	public void showAll() {
		for (CoachMark mark : marks()) {
			mark.show(0, 0);
		}
	}

	public void fadeOut(long duration) {
		for (CoachMark mark : marks()) {
			mark.hide(duration, duration);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		getGlobalVisibleRect(bounds, origin);
		for (CoachMark mark : marks()) {
			mark.calculateLayoutBounds(bounds);
			bounds.offset(-origin.x, -origin.y);
			mark.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		getGlobalVisibleRect(bounds, origin);
		// The holes are cut (DST_OUT) in an offscreen layer, so only the dim is cleared.
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		canvas.drawColor(Color.argb(180, 0, 0, 0));
		for (CoachMark mark : marks()) {
			mark.drawFill(canvas, origin.x, origin.y);
		}
		canvas.restoreToCount(layer);
		for (CoachMark mark : marks()) {
			mark.drawStroke(canvas, origin.x, origin.y);
		}
	}
}
