/*
 * Models a text element on a grid-based blueprint view. It holds a trimmed string and a grid-space
 * rectangle, and draws the text by rendering it once into a bitmap with a TextView, then scaling
 * that bitmap to fit the rectangle; it can also emit the text as SVG markup. Bitmaps come from an
 * ElementResourceFetcher job keyed by paint options and text, and a static weak-reference cache
 * lets every instance reuse one bitmap for equal keys. Drag and resize offsets kept by the base
 * element are committed here with grid rounding and history snapshots. Animations change alpha,
 * scale and the rectangle through Property subclasses that request a redraw on every set.
 */
package com.nortatro.blueprint.viewcore;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Property;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortatro.blueprint.BlueprintHistorySnapshot;
import com.nortatro.blueprint.FreeableResources;
import com.nortatro.blueprint.Locator;
import com.nortatro.blueprint.util.Assert;
import com.nortatro.blueprint.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import timber.log.Timber;

public class BlueprintText extends BlueprintElement implements FreeableResources.ResourceOwner, ElementResourceFetcher.FetchHost<BlueprintText.FetchTextKey, Bitmap> {

	/**
	 * Fallback the constructors use when the given text is null or blank after trimming, so text
	 * is never null or empty.
	 */
	private static final String DEFAULT_TEXT = "abc";

	/**
	 * Cache key for a rendered bitmap: two keys match only when both the paint options and the
	 * text are equal, so a change of colour, alpha or text needs a new render.
	 */
	static class FetchTextKey {
		final CommonPaintOptions paintOptions;
		final String text;

		FetchTextKey(CommonPaintOptions paintOptions, String text) {
			this.paintOptions = paintOptions;
			this.text = text;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			FetchTextKey that = (FetchTextKey) o;

			// Both fields are assumed non-null; fetchTextBmpIfNecessary builds every key from a
			// fresh CommonPaintOptions and the element's text, which the constructors never leave
			// null.
			return (paintOptions.equals(that.paintOptions)) && text.equals(that.text);

		}

		@Override
		public int hashCode() {
			int result = paintOptions.hashCode();
			// Built from the same two fields that equals compares, so equal keys always hash
			// alike.
			result = 31 * result + text.hashCode();
			return result;
		}
	}

	/**
	 * Static, so one cache is shared by every BlueprintText; textFetchCache() creates it lazily on
	 * the UI thread.
	 */
	private static ElementResourceFetcher.FetchCache<FetchTextKey, Bitmap> textFetchCache;
	private transient ElementResourceFetcher<FetchTextKey, Bitmap> fetcher;

	/**
	 * Registered with the resource registrar whenever a bitmap enters the cache. When asked to
	 * free, it calls put(null, null), which inserts nothing and only prunes entries whose bitmaps
	 * were already collected.
	 */
	private static final FreeableResources.ResourceOwner weakCacheOwner = new FreeableResources.ResourceOwner() {
		@Override
		public void freeResources() {
			Assert.uiThread();
			if (textFetchCache != null) {
				textFetchCache.put(null, null);
			}
		}
	};

	private String text;
	private final RectF rect;
	/**
	 * Key of the most recent fetch that was started; each draw compares it with a fresh key to
	 * decide whether to render again.
	 */
	private transient FetchTextKey lastFetchKey;
	private transient RectF tmpRect;
	private transient Paint paint;
	/**
	 * True only while forceLoadResources runs, and handed to the fetch job's start call.
	 */
	private transient boolean forceSynchResourceLoad;
	/**
	 * Null until a fetch job delivers a result through setJobResult, and cleared again by
	 * freeResources.
	 */
	private transient Bitmap textBmp;
	/**
	 * Kept within 0..1 by AlphaProp; scale is kept at or above 0 by ScaleProp, and at 1 doDraw
	 * skips canvas scaling.
	 */
	private float alpha = 1;
	private float scale = 1;

	/**
	 * Zero means the size has not been computed yet.
	 */
	private static int _MAX_TEXT_RENDER_PX = 0;

	/**
	 * Text size in pixels for both bitmap rendering and SVG measuring, computed once from the
	 * smaller display side and then cached. For a 1080x1920 display: round(0.088888 * 1080) =
	 * round(95.999) = 96.
	 */
	private static int _MAX_TEXT_RENDER_PX(Context ctx) {
		if (_MAX_TEXT_RENDER_PX != 0) return _MAX_TEXT_RENDER_PX;

		Display display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		_MAX_TEXT_RENDER_PX = Math.round(0.088888f * Math.min(size.x, size.y));
		return _MAX_TEXT_RENDER_PX;
	}

	/**
	 * The integer Rect is copied into a new RectF, so later changes to the argument do not move
	 * the element. setText skips history here; it returns false for null or blank input, and then
	 * the default text is used.
	 */
	public BlueprintText(@NonNull BlueprintView v, int grid, @NonNull Rect rect, String text) {
		super(v, grid);
		this.rect = new RectF(rect);
        if (!setText(text)) {
            this.text = DEFAULT_TEXT;
        }
	}

    /**
     * RectF variant used by doDuplicate, so fractional grid bounds survive the copy.
     */
    private BlueprintText(@NonNull BlueprintView v, int grid, @NonNull RectF rect, String text) {
        super(v, grid);
        this.rect = new RectF(rect);
        if (!setText(text)) {
            this.text = DEFAULT_TEXT;
        }
    }

    /**
     * Measures the text with a TextView at the render size and fits that aspect ratio into the
     * element rectangle, as doDraw does. Coordinates are made relative to the grid's bounds, and
     * the font size is 75% of the fitted height. Multi-line text shares that height among its
     * lines, with one tspan per line.
     */
    @Override
    protected String doToSvgPath() {
        BlueprintView v = blueprintView;

        RectF vb = new RectF(v.boundsForGrid(getGrid()));

        float l = rect.left - vb.left;
        float t = rect.top - vb.top;
        float r = rect.right - vb.left;
        float b = rect.bottom -vb.top;

        // Only the colour of the unselected text paint is read below, so selection does not affect
        // the export.
        paint().set(v.textPaint);

        TextView tv = new TextView(v.getContext());
        tv.setTypeface(v.getTypeface());
        tv.setText(text);

        // UNSPECIFIED lets the TextView report its natural size for this text at the given font
        // size.
        int ms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, _MAX_TEXT_RENDER_PX(v.getContext()));
        tv.measure(ms, ms);
        tv.layout(0, 0, v.getMeasuredWidth() * 16, v.getMeasuredHeight() * 16);

        tmpRect().set(l, t, r, b);

        float bw = tv.getMeasuredWidth();
        float bh = tv.getMeasuredHeight();

        // Fit the measured text into the element bounds, keeping its aspect ratio and centering it.
        if (bw / bh > tmpRect().width() / tmpRect().height()) {
            // Example: measured 400x100 (ratio 4) fitted into a 10x5 box at t=0 (ratio 2). The
            // text is wider, so bh = 10 * 100/400 = 2.5, and the box is centred vertically from
            // 1.25 to 3.75.
            bh = tmpRect().width() * (bh / bw);
            tmpRect().set(l, (b - t) / 2 + t - bh / 2, r, (b - t) / 2 + t - bh / 2 + bh);
        } else {
            bw = tmpRect().height() * (bw / bh);
            tmpRect().set((r - l) / 2 + l - bw / 2, t, (r - l) / 2 + l - bw / 2 + bw, b);
        }

        l = tmpRect().left;
        t = tmpRect().top;
        float h = (tmpRect().bottom - t) * 0.75f;

        int col = paint().getColor();
        int rd = Color.red(col);
        int gr = Color.green(col);
        int bl = Color.blue(col);

        String data;
        String[] lines = text.split("\n");

        // Each line gets h / n, and every line after the first adds 40% of that as extra dy. The
        // block is raised by half the total extra so it stays centred. For 3 lines and h=12: 4 per
        // line, 1.6 extra for lines two and three, 3.2 in total, y = t - 1.6.
        if (lines.length > 1) {
            h = h / lines.length;
            data = "";

            float totalSpacing = 0;

            for (int i = 0; i < lines.length; ++i) {

                float f = i == 0 ? 0 : h * 0.4f;

                Timber.tag("HELLOTHERE");
                Timber.e("::" + lines[i] + "::");

                // htmlEncode escapes characters such as < and & so a line cannot break the
                // surrounding markup; each tspan resets x to the fitted left edge.
                data += "<tspan x=\"" + l + "\" dy=\"" + (h + f) + "\">" + TextUtils.htmlEncode(lines[i]) + "</tspan>";
                totalSpacing += f;
            }

            data = "<text x=\"0\" y=\"" + (t - totalSpacing / 2.f) + "\" font-size=\"" + h + "\" " +
                    "font-family=\"'Open Sans', sans-serif\" fill=\"rgb(" + rd + "," + gr + ","
                    + bl + ")\">" + data + "</text>";
        } else {
            // Single line: the baseline sits at t + h, 75% of the way down the fitted box.
            data = "<text x=\"" + l + "\" y=\"" + (t+h) + "\" font-size=\"" + h + "\" " +
                    "font-family=\"'Open Sans', sans-serif\" fill=\"rgb(" + rd + "," + gr + ","
                    + bl + ")\">" + TextUtils.htmlEncode(text) + "</text>";
        }
        return data;
    }

    @Override
	protected void forceLoadResources() {
		forceSynchResourceLoad = true;
		warmup();
		forceSynchResourceLoad = false;
	}

	@Override
	public void warmup() {
		// Draws into a Canvas with no backing bitmap only to run fetchTextBmpIfNecessary, and only
		// while no bitmap is held.
		if (this.textBmp == null) {
			doDraw(new Canvas());
		}
	}

	@Override
	public void freeResources() {
		// Drops only this element's reference; the shared cache holds weak references, so the
		// bitmap can be collected once no element holds it, and the next draw fetches again.
		this.textBmp = null;
	}

	@Override
	protected void onElementAdded() {
		// Pairs with the unregister call in onElementRemoved, so the registrar can free this
		// element's bitmap while it is on the view.
		registrar().registerResourceOwner(this);
	}

	@Override
	protected void onElementRemoved() {
		registrar().unregisterResourceOwner(this);
		freeResources();
	}

	private static FreeableResources.ResourceRegistrar registrar() {
		return Locator.instance().locate(FreeableResources.ResourceRegistrar.class);
	}

	private Paint paint() {
		if (this.paint == null) {
			this.paint = new Paint();
		}
		return this.paint;
	}

	private RectF tmpRect() {
		if (tmpRect == null) {
			tmpRect = new RectF();
		}
		return tmpRect;
	}

	private ElementResourceFetcher<FetchTextKey, Bitmap> fetcher() {
		if (fetcher == null) {
			fetcher = ElementResourceFetcher.newFetcher(this);
		}
		return fetcher;
	}

	@Override
	public ElementResourceFetcher.FetchCache<FetchTextKey, Bitmap> cache() {
		return textFetchCache();
	}

	@Override
	public void setJobResult(@NonNull Bitmap result, ElementResourceFetcher.FetchJob<FetchTextKey, Bitmap> job) {
		this.textBmp = result;
	}

	/**
	 * Starts a TextFetch when no bitmap is held, no fetch has been started yet, or the key differs
	 * from the last one. The key is built from the paint as doDraw has just set it, so selection
	 * colour and the alpha (including the halving for locked elements) are part of it.
	 */
	private void fetchTextBmpIfNecessary() {
		FetchTextKey key = new FetchTextKey(new CommonPaintOptions(paint()), text);
		if (textBmp == null || lastFetchKey == null || !lastFetchKey.equals(key)) {
			lastFetchKey = key;
			new TextFetch(fetcher(), key).start(forceSynchResourceLoad);
		}
	}

	public boolean setText(String text) {
		return setText(text, true);
	}

	/**
	 * Trims the input and rejects null, blank or unchanged text, returning false for these. When
	 * history is wanted, the snapshot is taken before the change so undo restores the old text.
	 * The bitmap is not cleared; the changed key makes the next draw render again.
	 */
	public boolean setText(String text, boolean ignoreHistory) {
		if (text != null) {
			text = text.trim();
			if (!text.isEmpty() && !text.equals(this.text)) {
				if (!ignoreHistory) {
					addCurrentSnapshotToHistory();
				}
				this.text = text;
				return true;
			}
		}
		return false;
	}

	public String getText() {
		return text;
	}

	@Override
	protected float getBoundsLeft() {
		return this.rect.left;
	}

	@Override
	protected float getBoundsTop() {
		return this.rect.top;
	}

	@Override
	protected float getBoundsRight() {
		return this.rect.right;
	}

	@Override
	protected float getBoundsBottom() {
		return this.rect.bottom;
	}

	@Override
	public void visibleBounds(@NonNull RectF outRect) {
		// Grid units, without any drag offset or animation scale.
		outRect.set(rect);
	}

	@Override
	public void doDraw(@NonNull Canvas canvas) {
		final BlueprintView v = blueprintView;
		if (scale != 1) {
			canvas.save();
			canvas.scale(this.scale, this.scale, v.gridToPx(rect.centerX()) + v.minX, v.gridToPx(rect.centerY()) + v.minY);
		}
		float l = getBoundsLeftWithOffset();
		float t = getBoundsTopWithOffset();
		float r = getBoundsRightWithOffset();
		float b = getBoundsBottomWithOffset();
		l = v.minX + v.gridSquareSizePx * v.scaleFactor * l;
		t = v.minY + v.gridSquareSizePx * v.scaleFactor * t;
		r = v.minX + v.gridSquareSizePx * v.scaleFactor * r;
		b = v.minY + v.gridSquareSizePx * v.scaleFactor * b;

		paint().set(isSelected() ? v.selectedTextPaint : v.textPaint);
		// Locked elements are drawn at half alpha through integer division: alpha 1 gives 255 / 2
		// = 127.
		paint().setAlpha(Math.round(alpha*255) / (isLocked() ? 2 : 1));

		fetchTextBmpIfNecessary();
		Bitmap bmp = this.textBmp;
		if (bmp != null) {
			boolean oldFilterBitmap = paint().isFilterBitmap();
			// Bitmap filtering is off while animating; the previous setting is put back after the
			// draw.
			paint().setFilterBitmap(!isAnimating());
            tmpRect().set(l, t, r, b);

            float bw = bmp.getWidth();
            float bh = bmp.getHeight();

            // Same aspect fit as doToSvgPath, but against the bitmap's pixel size.
            if (bw / bh > tmpRect().width() / tmpRect().height()) {
                bh = tmpRect().width() * (bh / bw);
                tmpRect().set(l, (b - t) / 2 + t - bh / 2, r, (b - t) / 2 + t - bh / 2 + bh);
            } else {
                bw = tmpRect().height() * (bw / bh);
                tmpRect().set((r - l) / 2 + l - bw / 2, t, (r - l) / 2 + l - bw / 2 + bw, b);
            }

			canvas.drawBitmap(bmp, null, tmpRect(), paint());
			paint().setFilterBitmap(oldFilterBitmap);
		}
		// Handles use the shape line paint at the element alpha, which is not halved when locked.
		paint().set(v.shapeLinePaint);
		paint().setAlpha(Math.round(alpha*255));
		if (isSelected()) {
			// Four squares, 8dp wide, centred on the four corners of the rectangle.
			canvas.drawRect(l - ViewUtil.dpToPx(4), t - ViewUtil.dpToPx(4), l + ViewUtil.dpToPx(4), t + ViewUtil.dpToPx(4), paint());
			canvas.drawRect(r - ViewUtil.dpToPx(4), t - ViewUtil.dpToPx(4), r + ViewUtil.dpToPx(4), t + ViewUtil.dpToPx(4), paint());
			canvas.drawRect(r - ViewUtil.dpToPx(4), b - ViewUtil.dpToPx(4), r + ViewUtil.dpToPx(4), b + ViewUtil.dpToPx(4), paint());
			canvas.drawRect(l - ViewUtil.dpToPx(4), b - ViewUtil.dpToPx(4), l + ViewUtil.dpToPx(4), b + ViewUtil.dpToPx(4), paint());
		}
		if (scale != 1) {
			canvas.restore();
		}
	}

	@Override
	protected boolean doShouldBeSelectableByTouch(float gridX, float gridY, int extraX, int extraY) {
		// HIT_DETECTOR is set from the rectangle and grown by extraX and extraY on each side,
		// since a negative inset enlarges it.
		HIT_DETECTOR.set(this.rect);
		HIT_DETECTOR.inset(-extraX, -extraY);
		return !isAnimating() && HIT_DETECTOR.contains(gridX, gridY);
	}

	@Override
	protected boolean doShouldBeDraggableByTouch(float gridX, float gridY) {
		return !isAnimating() && this.rect.contains(gridX, gridY);
	}

	@Override
	protected ResizeDirection doShouldBeResizableByTouch(float gridX, float gridY) {
		ResizeDirection direction = null;
		if (!isAnimating() && isSelected()) {
			// Corner distances are in grid units and become dp for the 24dp test. TOP_LEFT,
			// TOP_RIGHT, BOTTOM_RIGHT and BOTTOM_LEFT are checked in that order, so on a small
			// rectangle the first corner in range wins.
			float distFromTL = (float)Math.sqrt(Math.pow(gridX - rect.left, 2) + Math.pow(gridY - rect.top, 2));
			float distFromTR = (float)Math.sqrt(Math.pow(gridX - rect.right, 2) + Math.pow(gridY - rect.top, 2));
			float distFromBR = (float)Math.sqrt(Math.pow(gridX - rect.right, 2) + Math.pow(gridY - rect.bottom, 2));
			float distFromBL = (float)Math.sqrt(Math.pow(gridX - rect.left, 2) + Math.pow(gridY - rect.bottom, 2));

			BlueprintView v = blueprintView;

			if (ViewUtil.pxToDp(v.gridToPx(distFromTL)) < 24) {
				direction = ResizeDirection.TOP_LEFT;
			} else if (ViewUtil.pxToDp(v.gridToPx(distFromTR)) < 24) {
				direction = ResizeDirection.TOP_RIGHT;
			} else if (ViewUtil.pxToDp(v.gridToPx(distFromBR)) < 24) {
				direction = ResizeDirection.BOTTOM_RIGHT;
			} else if (ViewUtil.pxToDp(v.gridToPx(distFromBL)) < 24) {
				direction = ResizeDirection.BOTTOM_LEFT;
			}
		}
		return direction;
	}

	@Override
	public boolean commitDragOffset(boolean addToHistory) {
		BlueprintView v = blueprintView;
		boolean result = false;
		// Moves under 0.25 grid units on both axes are dropped, but the offsets are still cleared
		// below.
		if (Math.abs(dragOffsetX) < 0.25f && Math.abs(dragOffsetY) < 0.25f) {
			// Not enough movement to warrant an actual change.
		} else {
			final BlueprintHistorySnapshot snapshot = snapshotBeforeCommit(addToHistory);
			// Shifts by the difference between the rounded new left/top and the old ones, so width
			// and height are kept.
			rect.offset(v.gridRound(rect.left+dragOffsetX) - rect.left, v.gridRound(rect.top+dragOffsetY) - rect.top);
			addToHistoryIfChanged(snapshot);
			result = true;
		}
		this.dragOffsetX = this.dragOffsetY = 0;
		return result;
	}

	@Override
	public boolean commitResizeOffset() {
		BlueprintView v = blueprintView;
		boolean result = false;
		if (resizeDir != null) {
			if (Math.abs(resizeOffsetX) < 0.25f && Math.abs(resizeOffsetY) < 0.25f) {
				// Not enough movement to warrant an actual change.
			} else {
				// Unlike a drag, a resize always records history.
				final BlueprintHistorySnapshot snapshot = snapshotBeforeCommit(true);
				// Each case moves only the two edges of the dragged corner, then clamps so width
				// and height stay at least 1 grid unit. The moved edge is pinned against the fixed
				// opposite one: with TOP_LEFT and right 5, a new left of 6 becomes 4.
				switch (resizeDir) {
					case TOP_LEFT:
						rect.left = v.gridRound(rect.left+resizeOffsetX);
						rect.top = v.gridRound(rect.top+resizeOffsetY);
						if (rect.right < rect.left+1) {
							rect.left = rect.right -1;
						}
						if (rect.bottom < rect.top+1) {
							rect.top = rect.bottom-1;
						}
						break;
					case TOP_RIGHT:
						rect.right = v.gridRound(rect.right+resizeOffsetX);
						rect.top = v.gridRound(rect.top+resizeOffsetY);
						if (rect.right < rect.left+1) {
							rect.right = rect.left+1;
						}
						if (rect.bottom < rect.top+1) {
							rect.top = rect.bottom-1;
						}
						break;
					case BOTTOM_RIGHT:
						rect.right = v.gridRound(rect.right+resizeOffsetX);
						rect.bottom = v.gridRound(rect.bottom+resizeOffsetY);
						if (rect.right < rect.left+1) {
							rect.right = rect.left+1;
						}
						if (rect.bottom < rect.top+1) {
							rect.bottom = rect.top+1;
						}
						break;
					case BOTTOM_LEFT:
						rect.left = v.gridRound(rect.left+resizeOffsetX);
						rect.bottom = v.gridRound(rect.bottom+resizeOffsetY);
						if (rect.right < rect.left+1) {
							rect.left = rect.right-1;
						}
						if (rect.bottom < rect.top+1) {
							rect.bottom = rect.top+1;
						}
						break;
				}
				addToHistoryIfChanged(snapshot);
				result = true;
			}
		}
		// Cleared whether the resize was applied, too small, or had no direction.
		this.resizeOffsetX = this.resizeOffsetY = 0;
		this.resizeDir = null;
		return result;
	}

	@Override
	public void cancelDragOffset() {
		this.dragOffsetX = this.dragOffsetY = 0;
	}

	@Override
	public void cancelResizeOffset() {
		this.resizeOffsetX = this.resizeOffsetY = 0;
		this.resizeDir = null;
	}

	@Override
	public float area() {
		return rect.width() * rect.height();
	}

	@Override
	protected boolean doIsIdenticalTo(BlueprintElement other) {
		// Assumes other is a BlueprintText; otherwise the cast throws.
		BlueprintText otherMe = (BlueprintText)other;
		return otherMe.rect.equals(this.rect) && otherMe.text.equals(this.text);
	}

    @Override
    protected boolean doHasSameContent(BlueprintElement other) {
        BlueprintText otherMe = (BlueprintText)other;
        return otherMe.text.equals(this.text);
    }

    @Override
	public Animator newOnCreateAnimator() {
		AnimatorSet as = new AnimatorSet();
		ObjectAnimator oa1 = ObjectAnimator.ofFloat(this, new AlphaProp(), 0, 1);
		ObjectAnimator oa2 = ObjectAnimator.ofFloat(this, new ScaleProp(), 0, 1);
		as.playTogether(oa1, oa2);
		blueprintView.postInvalidate();
		return as;
	}

	@Override
	public Animator newOnDeleteAnimator() {
		AnimatorSet as = new AnimatorSet();
		// Starts from the current alpha and scale, so a create animation cut short shrinks from
		// where it stopped.
		ObjectAnimator oa1 = ObjectAnimator.ofFloat(this, new AlphaProp(), alpha, 0);
		ObjectAnimator oa2 = ObjectAnimator.ofFloat(this, new ScaleProp(), scale, 0);
		as.playTogether(oa1, oa2);
		blueprintView.postInvalidate();
		return as;
	}

	@Override
	public Animator newOnScreenTransitionAnimator(int x, int y, int xWiggle, int yWiggle) {
		// The start rectangle is offset by x and y plus a random wiggle in -xWiggle..xWiggle
		// (likewise for y), then animates back to the current rectangle. For x 10 and xWiggle 2
		// the start offset is 8 to 12. Wiggles must be at least 0, or Random.nextInt throws.
		RectF source = new RectF(rect);
		Random rnd = new Random();
		source.offset(x + rnd.nextInt(xWiggle+1)*(rnd.nextBoolean() ? -1 : 1), y + rnd.nextInt(yWiggle+1)*(rnd.nextBoolean() ? -1 : 1));
		ObjectAnimator oa = ObjectAnimator.ofObject(this, new RectProp(), new RectTypeEvaluator(), source, new RectF(rect));
		blueprintView.postInvalidate();
		return oa;
	}

	@Override
	public Animator newOnLinkClickedAnimator() {
		// One repeat in REVERSE mode gives a pulse from 1 to 0.85 and back to 1.
		ObjectAnimator oa = ObjectAnimator.ofFloat(this, new ScaleProp(), 1, 0.85f);
		oa.setRepeatCount(1);
		oa.setRepeatMode(ValueAnimator.REVERSE);
		blueprintView.postInvalidate();
		return oa;
	}

	@Override
	protected Animator doNewCreateFromAnimator(BlueprintElement other) {
		AnimatorSet as = new AnimatorSet();
		ObjectAnimator oa1 = ObjectAnimator.ofFloat(this, new AlphaProp(), 0, 1);
		ObjectAnimator oa2 = ObjectAnimator.ofObject(this, new RectProp(), new RectTypeEvaluator(), new RectF(((BlueprintText)other).rect), new RectF(rect));
		as.playTogether(oa1, oa2);
		blueprintView.postInvalidate();
		return oa2;
	}

	@Override
	public BlueprintHistorySnapshot getHistorySnapshot() {
		return new TextHistorySnapshot(this);
	}

	@Override
	protected BlueprintElement doDuplicate() {
		// Passes the RectF itself; the constructor copies it, so the two elements do not share
		// bounds.
		return new BlueprintText(this.blueprintView, this.getGrid(), rect, text);
	}

	/**
	 * Builds one HashMap-backed cache of weak references on first use. Each access asserts the UI
	 * thread, because the map has no synchronization.
	 */
	private static ElementResourceFetcher.FetchCache<FetchTextKey, Bitmap> textFetchCache() {
		Assert.uiThread();

		if (textFetchCache != null) return textFetchCache;

		textFetchCache = new ElementResourceFetcher.FetchCache<BlueprintText.FetchTextKey, Bitmap>() {

			private HashMap<FetchTextKey, WeakReference<Bitmap>> weakCache = new HashMap<>();

			@Override
			public Bitmap get(FetchTextKey key) {
				Assert.uiThread();
				WeakReference<Bitmap> bmpRef = weakCache.get(key);
				// Null both for keys never stored and for bitmaps already collected.
				return (bmpRef == null) ? null : bmpRef.get();
			}

			@Override
			public void put(FetchTextKey key, Bitmap bmp) {
				Assert.uiThread();
				if (bmp != null) {
					weakCache.put(key, new WeakReference<Bitmap>(bmp));
					registrar().registerResourceOwner(weakCacheOwner);
				}
				// Every put also prunes entries whose bitmaps were collected, so dead keys do not
				// pile up.
				for (Iterator<WeakReference<Bitmap>> i = weakCache.values().iterator(); i.hasNext(); ) {
					if (i.next().get() == null) {
						i.remove();
					}
				}
			}
		};
		return textFetchCache;
	}

	/**
	 * Captures uuid, a copy of the rectangle, the text and the grid. apply returns a snapshot of
	 * the state it replaced, so the change can be reversed in turn.
	 */
	public static final class TextHistorySnapshot implements BlueprintHistorySnapshot {

		private final String uuid;
		private final RectF rect;
		private final String text;
		private final int grid;

		private TextHistorySnapshot(BlueprintText bpt) {
			this.uuid = bpt.getUUID();
			this.rect = new RectF(bpt.rect);
			this.text = bpt.text;
			this.grid = bpt.getGrid();
		}

		@Override
		public int getGrid() {
			return this.grid;
		}

		@Override
		public BlueprintHistorySnapshot apply(BlueprintView v) {
			// Three outcomes: an animating element is left alone and null is returned; an element
			// already equal to the snapshot is deleted; a missing element is recreated from the
			// saved values.
			BlueprintText bpt = (BlueprintText)v.findElement(uuid);
			BlueprintHistorySnapshot thisSnapshot;
			if (bpt != null) {
				if (bpt.isAnimating()) {
					thisSnapshot = null;
				} else {
					thisSnapshot = new TextHistorySnapshot(bpt);
					if (bpt.rect.equals(rect) && bpt.text.equals(text)) {
						v.deleteElement(uuid, true, true);
					} else {
						// Assigned directly rather than through setText, so there is no trim and
						// no new history entry.
						bpt.text = text;
						if (bpt.rect.equals(rect)) {
							v.postInvalidate();
						} else {
							// Animates the rectangle from its current bounds to the saved bounds
							// over 150ms, instead of jumping.
							ObjectAnimator oa = ObjectAnimator.ofObject(bpt, new RectProp(), new RectTypeEvaluator(), new RectF(bpt.rect), new RectF(rect));
							oa.setDuration(150);
							oa.setInterpolator(new AccelerateDecelerateInterpolator());
							v.startAnimationForElement(bpt, oa);
						}
					}
				}
			} else {
				// The empty Rect is overwritten by the saved bounds right after; the text goes
				// through setText, so it is trimmed.
				bpt = new BlueprintText(v, this.grid, new Rect(), this.text);
				bpt.setUUID(this.uuid);
				bpt.rect.set(this.rect);
				thisSnapshot = new TextHistorySnapshot(bpt);
				v.addElement(bpt, false, false, true, true);
			}
			return thisSnapshot;
		}
	}

	private static class RectTypeEvaluator implements TypeEvaluator<RectF> {

		/**
		 * Reuses one RectF, so each result is overwritten by the next evaluate; RectProp.set
		 * copies it at once. Linear: left 0 to 10 at fraction 0.3 gives 3.
		 */
		private final RectF rect = new RectF();

		@Override
		public RectF evaluate(float fraction, RectF startValue, RectF endValue) {
			rect.set(startValue.left + (endValue.left - startValue.left)*fraction,
					startValue.top + (endValue.top - startValue.top)*fraction,
					startValue.right + (endValue.right - startValue.right)*fraction,
					startValue.bottom + (endValue.bottom - startValue.bottom)*fraction);
			return rect;
		}
	}

	private static class RectProp extends Property<BlueprintText, RectF> {

		private final RectF rect = new RectF();

		RectProp() {
			super(RectF.class, "RectProp");
		}

		@Override
		public RectF get(BlueprintText bpt) {
			// Returns a shared copy, so changes to the result do not move the element.
			rect.set(bpt.rect);
			return rect;
		}

		@Override
		public void set(BlueprintText bpt, RectF value) {
			bpt.rect.set(value);
			bpt.blueprintView.postInvalidate();
		}
	}

	private static class ScaleProp extends Property<BlueprintText, Float> {
		ScaleProp() {
			super(Float.class, "ScaleProp");
		}

		@Override
		public Float get(BlueprintText bpt) {
			return bpt.scale;
		}

		@Override
		public void set(BlueprintText bpt, Float value) {
			// Clamped only below zero, so values above 1 still enlarge the text.
			bpt.scale = Math.max(value, 0f);
			bpt.blueprintView.postInvalidate();
		}
	}

	private static class AlphaProp extends Property<BlueprintText, Float> {
		AlphaProp() {
			super(Float.class, "AlphaProp");
		}

		@Override
		public Float get(BlueprintText bpt) {
			return bpt.alpha;
		}

		@Override
		public void set(BlueprintText bpt, Float value) {
			// Clamped to 0..1 before doDraw multiplies it by 255.
			bpt.alpha = Math.min(Math.max(value, 0f), 1f);
			bpt.blueprintView.postInvalidate();
		}
	}

	private static class TextFetch extends ElementResourceFetcher.FetchJob<FetchTextKey, Bitmap> {

		private final Paint paint;

		TextFetch(ElementResourceFetcher<FetchTextKey, Bitmap> fetcher, FetchTextKey key) {
			super(fetcher, key);
			// The paint is rebuilt from the key's options, so the colour is the one in effect when
			// the fetch was requested.
			paint = key.paintOptions.newPaint();
		}

		@Override
		Bitmap doJob(BlueprintElement el, BlueprintView v, ImageView iv, @NonNull Context ctx) {
			// With no element or view there is nothing to measure against, so no bitmap is made.
			if (el == null || v == null) return null;

			Bitmap bmp = null;
			int textRenderPx = _MAX_TEXT_RENDER_PX(ctx);
			// Up to two attempts: an OutOfMemoryError halves the local render size (96 becomes 48)
			// and retries, while any other exception stops. The cached size is not changed.
			for (int i = 0; i < 2; ++i) {
				try {
					Canvas c = new Canvas();
					TextView tv = new TextView(ctx);

					tv.setTypeface(v.getTypeface());
					tv.setText(key().text);
					tv.setTextColor(paint.getColor());

					int ms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textRenderPx);
					tv.measure(ms, ms);
					// The bitmap takes the measured size; layout only needs to cover it, and 16
					// times the view's size is used.
					tv.layout(0, 0, v.getMeasuredWidth() * 16, v.getMeasuredHeight() * 16);

					bmp = Bitmap.createBitmap(tv.getMeasuredWidth(), tv.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
					// Sent to the generic catch, which logs and ends the attempts.
					if (bmp == null) {
						throw new NullPointerException();
					}
					c.setBitmap(bmp);
					tv.draw(c);
					break;
				} catch (OutOfMemoryError outOfMem) {
					Timber.e(outOfMem, "textBmp OOM for '"+key().text+"' try " + i + ".");
					System.gc();
					textRenderPx/=2;
				} catch (Exception ex) {
					Timber.e(ex, "textBmp failed for '"+key().text+"'.");
					break;
				}
			}
			// The last bitmap created, or null if none was.
			return bmp;
		}
	}
}
