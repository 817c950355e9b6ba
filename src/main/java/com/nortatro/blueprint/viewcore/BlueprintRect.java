/*
 * Models one rectangle on a blueprint grid, with its bounds held as a RectF in grid units, and
 * lets it draw itself to a Canvas, export an SVG path, answer touch hits, drags and corner
 * resizes, and animate. Drawing turns grid units into pixels through the view's minX, minY,
 * gridSquareSizePx and scaleFactor. Drag and resize gestures build up in inherited offsets until
 * commitDragOffset or commitResizeOffset snaps the result to the grid, records a history snapshot
 * and clears the offsets. Animators change alpha, scale and rectF through the private Property
 * classes, and each of those setters asks the view to redraw.
 */
package com.nortatro.blueprint.viewcore;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.nortatro.blueprint.BlueprintHistorySnapshot;
import com.nortatro.blueprint.util.ViewUtil;

import java.util.Random;

public class BlueprintRect extends BlueprintElement {
  /**
   * Opacity from 0 to 1 used while drawing; AlphaProp clamps animated values into that range.
   */
  private float alpha = 1;
  /**
   * Draw-time scale about the rectangle's center; at exactly 1 the canvas save, scale and restore
   * are skipped.
   */
  private float scale = 1;
  /**
   * Bounds in grid units, not pixels; commits, RectProp and snapshots change it in place, so the
   * object itself is never replaced.
   */
  private final RectF rectF;
  /**
   * Corner radius in grid units, converted with gridToPx at draw time; 0 draws square corners.
   */
  private float roundedRadius;
  /**
   * Multiples of the paint's stroke width by which the drawn rectangle is inset on each axis; 0.5
   * with a 4px stroke insets each side by 2px, and negative values enlarge it.
   */
  private float strokeOffsetPctX;
  private float strokeOffsetPctY;

  /**
   * Copies the Rect into a new RectF, so later edits to this element leave the caller's Rect
   * unchanged.
   */
  public BlueprintRect(@NonNull BlueprintView blueprintView, int grid,
                       @NonNull Rect rect) {
    super(blueprintView, grid);
    rectF = new RectF(rect);
  }

  /**
   * Used by doDuplicate; copying the RectF keeps the duplicate's bounds separate from the
   * original's.
   */
  private BlueprintRect(@NonNull BlueprintView blueprintView, int grid,
                        @NonNull RectF rectF) {
    super(blueprintView, grid);
    this.rectF = new RectF(rectF);
  }

  /**
   * Builds a closed four-corner path relative to the origin of the grid's bounds; rectF left 5
   * with bounds left 2 gives x 3. The stroke color comes from the line paint after the
   * locked-state adjustment, and only red, green and blue are written, so alpha is dropped.
   */
  @Override protected String doToSvgPath() {
    final BlueprintView v = blueprintView;
    final RectF bounds = new RectF(v.boundsForGrid(getGrid()));
    final float l = rectF.left - bounds.left;
    final float t = rectF.top - bounds.top;
    final float r = rectF.right - bounds.left;
    final float b = rectF.bottom - bounds.top;

    String path = "M " + l + " " + t + " L " + r + " " + t +
        " L " + r + " " + b + " L " + l + " " + b + " z";

    // paint() is a shared scratch Paint, so it is reset from shapeLinePaint before it is used
    // here.
    paint().set(v.shapeLinePaint);
    adjustPaintForLocked(paint(), 1);
    final int color = paint().getColor();
    final int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);

    return "<path d=\"" + path + "\" fill=\"none\" stroke=\"rgb(" + red + "," + green + "," +
        blue + ")\" stroke-width=\"0.1\"/>";
  }

  public void setRoundedRadius(float radius) {
    // Negative radii become 0, which isRounded treats as square corners.
    roundedRadius = radius < 0 ? 0 : radius;
  }

  public boolean isRounded() {
    return roundedRadius > 0;
  }

  public float getRoundedRadius() {
    return roundedRadius;
  }

  public void setStrokeOffsetPercent(float pctX, float pctY) {
    this.strokeOffsetPctX = pctX;
    this.strokeOffsetPctY = pctY;
  }

  public boolean isStrokeOffset() {
    return strokeOffsetPctX != 0 || strokeOffsetPctY != 0;
  }

  /**
   * Lazily created scratch objects, reused on every draw instead of being allocated per frame.
   */
  private transient Paint paint;
  private Paint paint() {
    if (paint == null) paint = new Paint();
    return paint;
  }

  private transient RectF tmpRect;
  private RectF tmpRect() {
    if (tmpRect == null) tmpRect = new RectF();
    return tmpRect;
  }

  @Override protected float getBoundsLeft() { return rectF.left; }
  @Override protected float getBoundsTop() { return rectF.top; }
  @Override protected float getBoundsRight() { return rectF.right; }
  @Override protected float getBoundsBottom() { return rectF.bottom; }
  @Override public void visibleBounds(@NonNull RectF outRect) {
    outRect.set(rectF);
  }

  /**
   * Pixel edges are min + gridSquareSizePx*scaleFactor*gridValue; minX 10, square size 20, scale
   * factor 1.5 and an offset-adjusted left of 2 give l = 10 + 20*1.5*2 = 70.
   */
  @Override public void doDraw(@NonNull Canvas canvas) {
    final BlueprintView v = blueprintView;

    // Scaling is about the rectangle's center in pixels, and this save must be matched by the
    // restore at the end of the method.
    if (scale != 1) {
      canvas.save();
      final float sx = v.gridToPx(rectF.centerX()) + v.minX;
      final float sy = v.gridToPx(rectF.centerY()) + v.minY;
      canvas.scale(scale, scale, sx, sy);
    }

    final float l = v.minX + v.gridSquareSizePx*v.scaleFactor*getBoundsLeftWithOffset();
    final float t = v.minY + v.gridSquareSizePx*v.scaleFactor*getBoundsTopWithOffset();
    final float r = v.minX + v.gridSquareSizePx*v.scaleFactor*getBoundsRightWithOffset();
    final float b = v.minY + v.gridSquareSizePx*v.scaleFactor*getBoundsBottomWithOffset();

    // Selected elements use selectedShapeLinePaint; the current alpha is then passed to
    // adjustPaintForLocked.
    paint().set(isSelected() ? v.selectedShapeLinePaint : v.shapeLinePaint);
    adjustPaintForLocked(paint(), alpha);
    if (isRounded()) {
      // Antialiasing is off while animating, and the previous setting is put back after the draw.
      boolean oldAA = paint().isAntiAlias();
      paint().setAntiAlias(!isAnimating());
      tmpRect().set(l, t, r, b);
      // The stroke inset is applied after the pixel rectangle is set, so it is measured in stroke
      // widths, not grid units.
      if (isStrokeOffset()) {
        final float sw = paint().getStrokeWidth();
        tmpRect().inset(strokeOffsetPctX*sw, strokeOffsetPctY*sw);
      }
      final float rr = v.gridToPx(getRoundedRadius());
      canvas.drawRoundRect(tmpRect(), rr, rr, paint());
      paint().setAntiAlias(oldAA);
    } else {
      tmpRect().set(l, t, r, b);
      if (isStrokeOffset()) {
        final float sw = paint().getStrokeWidth();
        tmpRect().inset(strokeOffsetPctX*sw, strokeOffsetPctY*sw);
      }
      canvas.drawRect(tmpRect(), paint());
    }

    // Corner squares use the plain line paint at the element's alpha; alpha 0.5 gives
    // Math.round(127.5) = 128.
    paint().set(v.shapeLinePaint);
    paint().setAlpha(Math.round(alpha*255));
    // Selected rectangles get four 8dp squares centred on the corners, the same corners that
    // doShouldBeResizableByTouch tests.
    if (isSelected()) {
      canvas.drawRect(l - ViewUtil.dpToPx(4), t - ViewUtil.dpToPx(4), l + ViewUtil.dpToPx(4), t + ViewUtil.dpToPx(4), paint());
      canvas.drawRect(r - ViewUtil.dpToPx(4), t - ViewUtil.dpToPx(4), r + ViewUtil.dpToPx(4), t + ViewUtil.dpToPx(4), paint());
      canvas.drawRect(r - ViewUtil.dpToPx(4), b - ViewUtil.dpToPx(4), r + ViewUtil.dpToPx(4), b + ViewUtil.dpToPx(4), paint());
      canvas.drawRect(l - ViewUtil.dpToPx(4), b - ViewUtil.dpToPx(4), l + ViewUtil.dpToPx(4), b + ViewUtil.dpToPx(4), paint());
    }

    if (scale != 1) {
      canvas.restore();
    }
  }

  /**
   * Grows the bounds by the slop on each side, since a negative inset enlarges the rectangle;
   * animating elements are never selectable.
   */
  @Override protected boolean doShouldBeSelectableByTouch(float x, float y, int slopX, int slopY) {
    HIT_DETECTOR.set(rectF);
    HIT_DETECTOR.inset(-slopX, -slopY);
    return !isAnimating() && HIT_DETECTOR.contains(x, y);
  }

  @Override protected boolean doShouldBeDraggableByTouch(float x, float y) {
    return !isAnimating() && rectF.contains(x, y);
  }

  /**
   * Only a selected, non-animating rectangle can be resized. The corners are tested in the order
   * top-left, top-right, bottom-right, bottom-left, and the first whose distance from the touch,
   * converted grid to px to dp, is under 24 is returned. On a rectangle small enough for several
   * corners to be in range, top-left wins. Returns null when no corner is close enough.
   */
  @Override protected ResizeDirection doShouldBeResizableByTouch(float x, float y) {
    if (isAnimating() || !isSelected()) {
      return null;
    }
    final BlueprintView v = blueprintView;

    final float cornerSlop = (float)Math.sqrt(Math.pow(x - rectF.left, 2) + Math.pow(y - rectF.top, 2));
    if (ViewUtil.pxToDp(v.gridToPx(cornerSlop)) < 24 /* dp */) {
      return ResizeDirection.TOP_LEFT;
    }
    final float cornerSlopTR = (float)Math.sqrt(Math.pow(x - rectF.right, 2) + Math.pow(y - rectF.top, 2));
    if (ViewUtil.pxToDp(v.gridToPx(cornerSlopTR)) < 24 /* dp */) {
      return ResizeDirection.TOP_RIGHT;
    }

    final float cornerSlopBR = (float)Math.sqrt(Math.pow(x - rectF.right, 2) + Math.pow(y - rectF.bottom, 2));
    if (ViewUtil.pxToDp(v.gridToPx(cornerSlopBR)) < 24 /* dp */) {
      return ResizeDirection.BOTTOM_RIGHT;
    }

    final float cornerSlopBL = (float)Math.sqrt(Math.pow(x - rectF.left, 2) + Math.pow(y - rectF.bottom, 2));
    if (ViewUtil.pxToDp(v.gridToPx(cornerSlopBL)) < 24 /* dp */) {
      return ResizeDirection.BOTTOM_LEFT;
    }

    return null;
  }

  /**
   * Offsets under a quarter grid unit on both axes are ignored. Otherwise the new top-left is
   * snapped with gridRound and the whole rectangle is shifted by the difference, so width and
   * height are kept. For example, left 3 dragged by 1.6 moves left to gridRound(4.6). The offsets
   * are cleared in every case.
   */
  @Override public boolean commitDragOffset(boolean addToUndo) {
    boolean changed = true;
    final BlueprintView v = blueprintView;

    if (Math.abs(dragOffsetX) < .25f && Math.abs(dragOffsetY) < .25f) {
      changed = false;
    } else {
      // The snapshot is taken before rectF moves, so it holds the state from before the drag.
      final BlueprintHistorySnapshot snapshot = snapshotBeforeCommit(addToUndo);
      rectF.offset(v.gridRound(rectF.left + dragOffsetX) - rectF.left,
          v.gridRound(rectF.top + dragOffsetY) - rectF.top);
      addToHistoryIfChanged(snapshot);
    }
    dragOffsetX = 0;
    dragOffsetY = 0;

    return changed;
  }

  /**
   * Moves only the two edges that meet at the dragged corner and snaps each with gridRound. It
   * then pushes a moved edge back so width and height stay at least 1 grid unit. For example,
   * TOP_LEFT with right at 5 and left dragged to 7 sets left to 4. The change is always recorded
   * for undo, and the offsets and direction are cleared whether or not anything changed.
   */
  @Override public boolean commitResizeOffset() {
    boolean changed = true;
    final BlueprintView v = blueprintView;
    if (resizeDir == null || (Math.abs(resizeOffsetX) < .25f && Math.abs(resizeOffsetY) < .25f)) {
      changed = false;
    } else {
      final BlueprintHistorySnapshot snapshot = snapshotBeforeCommit(true);
      switch (resizeDir) {
        case TOP_LEFT:
          rectF.left = v.gridRound(rectF.left + resizeOffsetX);
          rectF.top = v.gridRound(rectF.top + resizeOffsetY);
          if (rectF.right < rectF.left + 1.f) {
            rectF.left = rectF.right - 1.f;
          }
          if (rectF.bottom < rectF.top + 1.f) {
            rectF.top = rectF.bottom - 1.f;
          }
          break;

        case TOP_RIGHT:
          rectF.right = v.gridRound(rectF.right + resizeOffsetX);
          rectF.top = v.gridRound(rectF.top + resizeOffsetY);
          if (rectF.right < rectF.left + 1.f) {
            rectF.right = rectF.left + 1.f;
          }
          if (rectF.bottom < rectF.top + 1.f) {
            rectF.top = rectF.bottom - 1.f;
          }
          break;

        case BOTTOM_RIGHT:
          rectF.right = v.gridRound(rectF.right + resizeOffsetX);
          rectF.bottom = v.gridRound(rectF.bottom + resizeOffsetY);
          if (rectF.right < rectF.left + 1.f) {
            rectF.right = rectF.left + 1.f;
          }
          if (rectF.bottom < rectF.top + 1.f) {
            rectF.bottom = rectF.top + 1.f;
          }
          break;

        case BOTTOM_LEFT:
          rectF.left = v.gridRound(rectF.left + resizeOffsetX);
          rectF.bottom = v.gridRound(rectF.bottom + resizeOffsetY);
          if (rectF.right < rectF.left + 1.f) {
            rectF.left = rectF.right - 1.f;
          }
          if (rectF.bottom < rectF.top + 1.f) {
            rectF.bottom = rectF.top + 1.f;
          }
          break;
      }
      addToHistoryIfChanged(snapshot);
    }
    resizeOffsetX = 0;
    resizeOffsetY = 0;
    resizeDir = null;
    return changed;
  }

  /**
   * Drops the pending drag without touching rectF or the history.
   */
  @Override public void cancelDragOffset() {
    dragOffsetX = 0;
    dragOffsetY = 0;
  }

  /**
   * Clearing resizeDir too makes a later commitResizeOffset report no change.
   */
  @Override public void cancelResizeOffset() {
    resizeOffsetX = 0;
    resizeOffsetY = 0;
    resizeDir = null;
  }

  /**
   * Area in square grid units.
   */
  @Override public float area() {
    return rectF.width() * rectF.height();
  }

  /**
   * Identical means equal bounds; the cast throws ClassCastException for any other element type.
   */
  @Override protected boolean doIsIdenticalTo(BlueprintElement element) {
    return ((BlueprintRect)element).rectF.equals(rectF);
  }

  @Override protected boolean doHasSameContent(BlueprintElement element) {
    return false;
  }

  /**
   * Fades in and grows from nothing at the same time, both from 0 to 1; the returned set is not
   * started here.
   */
  @Override public Animator newOnCreateAnimator() {
    final AnimatorSet animator = new AnimatorSet();
    final ObjectAnimator first = ObjectAnimator.ofFloat(this, new AlphaProp(), 0, 1);
    final ObjectAnimator second = ObjectAnimator.ofFloat(this, new ScaleProp(), 0, 1);
    animator.playTogether(first, second);
    blueprintView.postInvalidate();
    return animator;
  }

  /**
   * Runs from the current alpha and scale rather than from 1, so a delete that begins
   * mid-animation continues smoothly to 0.
   */
  @Override public Animator newOnDeleteAnimator() {
    final AnimatorSet animator = new AnimatorSet();
    final ObjectAnimator first = ObjectAnimator.ofFloat(this, new AlphaProp(), alpha, 0);
    final ObjectAnimator second = ObjectAnimator.ofFloat(this, new ScaleProp(), scale, 0);
    animator.playTogether(first, second);
    blueprintView.postInvalidate();
    return animator;
  }

  @Override public Animator newOnScreenTransitionAnimator(int slideX, int slideY, int zigX, int zigY) {
    final RectF prev = new RectF(rectF);
    final Random r = new Random();

    // zigX and zigY must be at least 0, or nextInt throws. With slideX 100 and zigX 10, the
    // start x offset falls in 90..110.
    float x = slideX + (r.nextBoolean() ? -1 : 1)*r.nextInt(zigX + 1);
    float y = slideY + (r.nextBoolean() ? 1 : -1)*r.nextInt(zigY + 1);

    // The start is the current rectangle shifted; the end is a copy, because RectProp rewrites
    // rectF in place during the animation.
    prev.offset(x, y);

    final ObjectAnimator animation = ObjectAnimator.ofObject(this, new RectProp(),
        new RectTypeEvaluator(), prev, new RectF(rectF));
    blueprintView.postInvalidate();
    return animation;
  }

  /**
   * One repeat in REVERSE mode plays 1 to 0.85 and then 0.85 back to 1.
   */
  @Override public Animator newOnLinkClickedAnimator() {
    final ObjectAnimator animation = ObjectAnimator.ofFloat(this, new ScaleProp(), 1, .85f);
    animation.setRepeatCount(1);
    animation.setRepeatMode(ValueAnimator.REVERSE);
    blueprintView.postInvalidate();
    return animation;
  }

  /**
   * Animates the bounds from the origin rectangle's bounds to this one's; origin is cast to
   * BlueprintRect.
   */
  @Override protected Animator doNewCreateFromAnimator(BlueprintElement origin) {
    final AnimatorSet create = new AnimatorSet();
    final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, new AlphaProp(), 0, 1);
    final ObjectAnimator rectAnimator = ObjectAnimator.ofObject(this, new RectProp(),
        new RectTypeEvaluator(), new RectF(((BlueprintRect)origin).rectF), new RectF(rectF));
    create.playTogether(alphaAnimator, rectAnimator);
    blueprintView.postInvalidate();
    return rectAnimator;
  }

  @Override public BlueprintHistorySnapshot getHistorySnapshot() {
    return new RectHistorySnapshot(this);
  }

  @Override protected BlueprintElement doDuplicate() {
    return new BlueprintRect(blueprintView, getGrid(), rectF);
  }

  /**
   * Holds a copy of the bounds, so later edits to the element do not change the snapshot.
   */
  public static final class RectHistorySnapshot implements BlueprintHistorySnapshot {
    private final String uuid;
    private final RectF rect;
    private final int grid;

    private RectHistorySnapshot(BlueprintRect element) {
      this.uuid = element.getUUID();
      this.rect = new RectF(element.rectF);
      this.grid = element.getGrid();
    }

    @Override public int getGrid() { return grid; }

    /**
     * Captures the current state before changing anything and returns it. It returns null and does
     * nothing when the element is animating. An element whose bounds already match is deleted, and
     * one with different bounds animates to the stored bounds over 150 ms. A missing element is
     * recreated with the stored uuid, grid and bounds.
     */
    @Override public BlueprintHistorySnapshot apply(BlueprintView v) {
      BlueprintRect shape = (BlueprintRect) v.findElement(uuid);
      BlueprintHistorySnapshot prev;

      if (shape != null) {
        if (shape.isAnimating()) {
          prev = null;
        } else {
          prev = new RectHistorySnapshot(shape);
          if (shape.rectF.equals(rect)) {
            v.deleteElement(uuid, true, true);
          } else {
            final ObjectAnimator animation = ObjectAnimator.ofObject(shape, new RectProp(),
                new RectTypeEvaluator(), new RectF(shape.rectF), new RectF(rect));
            animation.setDuration(150);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            v.startAnimationForElement(shape, animation);
          }
        }
      } else {
        // The uuid and bounds are set before addElement, so the view receives the restored
        // identity and size.
        shape = new BlueprintRect(v, grid, new Rect());
        shape.setUUID(uuid);
        shape.rectF.set(rect);
        prev = new RectHistorySnapshot(shape);
        v.addElement(shape, false, false, true, true);
      }

      return prev;
    }
  }

  /**
   * Clamps to the range 0 to 1, so an interpolator overshoot of 1.2 is stored as 1.
   */
  private static class AlphaProp extends Property<BlueprintRect, Float> {
    AlphaProp() { super(Float.class, "AlphaProp"); }
    @Override public Float get(BlueprintRect object) { return object.alpha; }
    @Override public void set(BlueprintRect object, Float value) {
      object.alpha = Math.min(Math.max(value, 0), 1);
      object.blueprintView.postInvalidate();
    }
  }

  /**
   * Negative values become 0, with no upper bound, so an overshoot draws larger than full size.
   */
  private static class ScaleProp extends Property<BlueprintRect, Float> {
    ScaleProp() { super(Float.class, "ScaleProp"); }
    @Override public Float get(BlueprintRect object) { return object.scale; }
    @Override public void set(BlueprintRect object, Float value) {
      object.scale = Math.max(value, 0);
      object.blueprintView.postInvalidate();
    }
  }

  /**
   * Interpolates each edge linearly; left going from 0 to 10 at fraction 0.5 gives 5. The same out
   * instance is returned on every call, so the value must be copied to be kept, as RectProp.set
   * does.
   */
  private static class RectTypeEvaluator implements TypeEvaluator<RectF> {
    private final RectF out = new RectF();
    @Override public RectF evaluate(float fraction, RectF startValue, RectF endValue) {
      out.left = (startValue.left + (endValue.left - startValue.left)*fraction);
      out.top = (startValue.top + (endValue.top - startValue.top)*fraction);
      out.right = (startValue.right + (endValue.right - startValue.right)*fraction);
      out.bottom = (startValue.bottom + (endValue.bottom - startValue.bottom)*fraction);
      return out;
    }
  }

  /**
   * get returns a shared scratch copy rather than rectF itself; set copies the value into rectF
   * and requests a redraw.
   */
  private static class RectProp extends Property<BlueprintRect, RectF> {
    private final RectF rect = new RectF();
    RectProp() { super(RectF.class, "RectProp"); }
    @Override public RectF get(BlueprintRect object) {
      rect.set(object.rectF);
      return rect;
    }
    @Override public void set(BlueprintRect object, RectF value) {
      object.rectF.set(value);
      object.blueprintView.postInvalidate();
    }
  }
}
