/*
 * Renders short strings as overlay layers, each drawn once into its own cached bitmap cropped to
 * the text's bounds and then blitted on every draw. A TextOverlay lays out lazily: the first draw
 * after a text change or invalidate measures the text, grows or reuses the bitmap and renders into
 * it. It also computes the offset that places the bitmap by paint alignment and vertical anchor
 * relative to x and y. Bitmap allocation, drawing and recycling share one lock per layer, so
 * recycling cannot overlap a blit. The list passes draw, invalidate, release and text updates to
 * its layers in the order they were added.
 */
package jp.branotix.nobapp.atuner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class TextOverlayList {

	// アンカー文字
    // Top 	トップは上端	
    // Ascent 	アセントの上端
    // Baseline ベースラインの位置
    // Descent 	ディセントの下端
    // Bottom 	ボトムは下端	
    // contentTop 	コンテントの上端
    // contentBottom 	コンテントの下端
	enum VerticalAnchor {
		Top, Ascent, Baseline, Descent, Bottom, contentTop, contentBottom
	};
	
	static class TextOverlay {
		private String text;
		/**
		 * laidOut is set once layout is done for the current text, and invalidate clears it so the
		 * next draw lays the text out again.
		 */
		private boolean laidOut = false;
		/**
		 * Grows but never shrinks across layouts; size, not the bitmap's dimensions, bounds the
		 * area that is drawn.
		 */
		private Bitmap bitmap = null;
		private Point size = new Point();
		/**
		 * Top-left position of the bitmap relative to the draw origin, before dx and dy are added.
		 */
		private PointF offset = new PointF();
		private final Object lock = new Object();

		final Paint paint;
		final float x, y;
		final VerticalAnchor anchor;

		private void layoutText() {
			if(laidOut) return;
			Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            int w = bounds.width();
            int h = bounds.height();
            // Empty or blank text gives an empty bounds rectangle. size then becomes 0x0 and draw
            // skips the blit.
            if (w > 0 && h > 0) {
            	try {
            		initBitmap(w, h);
            	} catch (Throwable e) {
            		ErrorReport.logDebug(String.format(
            	    		"Failed in ensureCache with mText=%s (w=%s, h=%s)"
            	    		, text, w, h));
            		throw e;
            	}
	            Canvas canvas = new Canvas(bitmap);
	            float textWidth =  paint.measureText(text, 0, text.length());
	            // Right- and centre-aligned text extends left of its drawing origin. The canvas is
	            // shifted right by the full or half advance width to keep the glyphs inside the
	            // bitmap.
	            switch (this.paint.getTextAlign()) {
	            case RIGHT:
	                canvas.translate(textWidth, 0);
	                break;
	            case CENTER:
	                canvas.translate(textWidth / 2, 0);
	                break;
	            case LEFT:
	            default:
	                break;
	            }
	            // Negating the bounds' left and top puts the top-left of the inked area at the
	            // bitmap's origin.
	            canvas.drawText(text, 0, text.length(), -bounds.left, -bounds.top, paint);
                
	            float targetX = x + bounds.left;
	            float targetY = y + bounds.top;
	            // CENTER falls through into RIGHT: it halves the width first, so CENTER moves left
	            // by half the width and RIGHT by all of it. Example: width 100, x 50 and
	            // bounds.left 2 give targetX 52, 2 and -48 for LEFT, CENTER and RIGHT.
	            switch(this.paint.getTextAlign()) {
	            case CENTER:
	                textWidth /= 2;
	            case RIGHT:
	            	targetX -= textWidth;
	            case LEFT:
	            default:
	                break;
	            }
                Paint.FontMetrics metrics = paint.getFontMetrics();
	            // The anchor names the line placed at y, so the baseline moves by minus that line's
	            // offset from it.
	            switch (anchor) {
                case Top:
                    targetY -= metrics.top;
                    break;
                case Ascent:
                    targetY -= metrics.ascent;
                    break;
                case Baseline:
                    break;
                case Descent:
                    targetY -= metrics.descent;
                    break;
                case Bottom:
                    targetY -= metrics.bottom;
                    break;
                // contentTop cancels the earlier bounds.top, putting the bitmap's top edge at y.
                // contentBottom makes targetY equal y minus the text height, so the bitmap's
                // bottom edge sits at y.
                case contentTop:
                    targetY -= bounds.top;
                    break;
                case contentBottom:
                    targetY -= bounds.bottom;
                    break;
	            }
	            offset.set(targetX, targetY);
				size.set(w, h);
            } else {
            	size.set(0, 0);
            }
			// Set even for empty text, so an empty layer is not measured again until its text
			// changes or invalidate runs.
			laidOut = true;

		}

		private void initBitmap(int w, int h) {
			synchronized (lock) {
				// A bitmap already recycled is logged as an error and replaced rather than drawn
				// into.
				if (bitmap != null && bitmap.isRecycled()) {
					ErrorReport.logError(new AssertionError(String
							.format("initBitmap: %s is unexpectedly recycled",
									bitmap.toString())));
					bitmap = null;
				}
				if (bitmap == null) {
					try {
						bitmap = Bitmap.createBitmap(w, h,
								Bitmap.Config.ARGB_8888);
					} catch (Throwable e) {
						ErrorReport
								.logDebug(String
										.format("initBitmap(w=%s, h%s): Failed to create Bitmap (%s x %s)",
												w, h, w, h));
						throw e;
					}

				} else {
					int bw = bitmap.getWidth();
					int bh = bitmap.getHeight();
					// The bitmap is reallocated only when a dimension is too small, keeping the
					// larger of the old and needed size in each direction; 200x40 followed by
					// 150x60 gives 200x60.
					if (bw < w || bh < h) {
						bitmap.recycle();
						bitmap = null;
						try {
							bitmap = Bitmap.createBitmap(Math.max(w, bw), Math
									.max(h, bh), Bitmap.Config.ARGB_8888);
						} catch (Throwable e) {
							ErrorReport.logDebug(String.format(
									"initBitmap(w=%s, h=%s): Failed to update Bitmap (%s x %s) -> (%s x %s)",
									w, h, bw, bh, Math.max(w, bw), Math.max(h,
											bh)));
							throw e;
						}
					}
				}
				// Clears leftovers from earlier, larger text before the new text is rendered.
				bitmap.eraseColor(Color.TRANSPARENT);
			}
		}


		void draw(Canvas canvas, float dx, float dy, Paint filterPaint) {
			synchronized (lock) {
				layoutText();
				// Blits only the size.x by size.y corner that holds the current text, at the
				// offset plus dx and dy rounded to whole pixels.
				if (bitmap != null && size.x * size.y > 0) {
					Rect src = new Rect(0, 0, size.x, size.y);
					int left = Math.round(dx + offset.x);
					int top = Math.round(dy + offset.y);
					Rect dst = new Rect(left,  top, left + size.x, top + size.y);
					canvas.drawBitmap(bitmap, src, dst, filterPaint);
				}
			}
		}

		void invalidate() {
			laidOut = false;
		}

		/**
		 * laidOut is left set, so after recycling nothing is drawn until invalidate or setText with
		 * new text forces layout again.
		 */
		void recycleBitmap() {
			synchronized (lock) {
				if(bitmap != null) {
					String bitmapText = bitmap.toString();
					bitmap.recycle();
					bitmap = null;
					ErrorReport.logDebug(String.format(
							"%s recycled %s"
							, this
							, bitmapText));	
				}
			}
		}

		TextOverlay(Paint paint, float x, float y, VerticalAnchor anchor) {
			this.paint = paint;
			this.x = x;
			this.y = y;
			this.anchor = anchor;
		}

		/**
		 * text must be non-null. The stored text starts null, so the first call always forces
		 * layout, and setting the same text again keeps the cached bitmap.
		 */
		void setText(String text) {
			if (!text.equals(this.text)) {
				this.text = text;
				invalidate();
			}
		}
	}

    
            
	/**
	 * Holds TextOverlay items in the order addLayer was called; setTexts relies on that order.
	 */
	private final List layers = new ArrayList();
	private Paint filterPaint = new Paint();

    void addLayer(Paint paint, float x, float y, VerticalAnchor anchor) {
        layers.add(new TextOverlay(paint, x, y, anchor));
    }

    void draw(Canvas canvas, int dx, int dy, ColorFilter colorFilter) {
    	// One shared Paint carries the filter; with no filter a null paint is passed, so bitmaps
    	// draw unfiltered.
    	filterPaint.setColorFilter(colorFilter);
        Paint paint = (colorFilter != null) ? filterPaint : null;
        for(Iterator iter = layers.iterator(); iter.hasNext(); ) {
        	((TextOverlay)iter.next()).draw(canvas, dx, dy, paint);
        }
    }
    
    void invalidate() {
        for(Iterator iter = layers.iterator(); iter.hasNext(); ) {
        	((TextOverlay)iter.next()).invalidate();
        }
    }

    /**
     * Frees every cached bitmap. Layers keep their text and draw again only after invalidate or a
     * text change.
     */
    void release() {
        for(Iterator iter = layers.iterator(); iter.hasNext(); ) {
        	((TextOverlay)iter.next()).recycleBitmap();
        }
    }

    /**
     * Gives text[i] to the i-th layer; the array needs at least as many entries as there are
     * layers, and extra entries are ignored.
     */
    void setTexts(String...text) {
        int index = 0;
        for(Iterator iter = layers.iterator(); iter.hasNext(); ) {
        	((TextOverlay)iter.next()).setText(text[index++]);
        }
    }
}
