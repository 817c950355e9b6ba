/*
 * Draws, hit-tests, moves, resizes and animates a straight segment between two grid-space points
 * on a BlueprintView, and records it for undo. A drag or resize in progress is held as pending
 * offsets. doDraw and the *WithOffset bounds add these offsets on top of the stored points. The
 * commit methods snap the result to the grid and clear the offsets, and the cancel methods just
 * clear them. The nested Property classes let ObjectAnimator write alpha, scale or both endpoints,
 * and each write posts a redraw. LineHistorySnapshot keeps a copy of the endpoints so undo can
 * animate the line back, delete it or rebuild it under the same UUID.
 */
package com.nortatro.blueprint.viewcore;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.nortatro.blueprint.BlueprintHistorySnapshot;
import com.nortatro.blueprint.util.ViewUtil;

import java.util.Random;

@SuppressWarnings("RedundantIfStatement")
public class BlueprintLine extends BlueprintElement
{
    /**
     * Points are stored as given, in grid units and unordered. (x1,y1) is always the first
     * endpoint, even where the resize code calls it TOP_LEFT.
     */
    public BlueprintLine(@NonNull BlueprintView blueprintView, int grid, float x1, float y1, float x2, float y2) {
        super(blueprintView, grid);
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
    @Override
    protected String doToSvgPath() {
        // Coordinates are written relative to the top-left of the grid's bounds. With vb.left = 10
        // and x1 = 12, the path starts at x = 2.
        BlueprintView blueprintView = this.blueprintView;

        RectF vb = new RectF(blueprintView.boundsForGrid(getGrid()));
        String data = "M " + (this.x1 - vb.left) + " " + (this.y1 - vb.top) + " L " + (this.x2 - vb.left) + " " +
                      (this.y2 - vb.top);

        // Only the RGB of the shape paint is exported, so its alpha is dropped. The stroke width
        // is fixed at 0.1 rather than taken from the paint.
        paint().set(blueprintView.shapeLinePaint);
        int col = paint().getColor();
        int rd = Color.red(col);
        int gr = Color.green(col);
        int bl = Color.blue(col);

        return "<path d=\"" + data + "\" fill=\"none\" stroke=\"rgb(" + rd + "," + gr + "," + bl + ")\" stroke-width=\"0.1\"/>";
    }

    private float x1, y1, x2, y2;

    /**
     * Created lazily and marked transient so it is not serialized. It is shared by drawing and SVG
     * export, and each use resets it from a view paint first.
     */
    private transient Paint _paint;
    private Paint paint() {
        if (_paint == null) {
            _paint = new Paint();
        }
        return _paint;
    }

    /**
     * Midpoint of x, used as the scale pivot. With x1 = 6 and x2 = 2, halfDist is 2 and the result
     * is 2 + 2 = 4.
     */
    private float _centerX() {
        float halfDist = Math.abs((this.x2 - this.x1)/2);
        if (this.x1 > this.x2) {
            return this.x2 + halfDist;
        }
        else {
            return this.x1 + halfDist;
        }
    }
    private float _centerY() {
        float halfDist = Math.abs((this.y2 - this.y1)/2);
        if (this.y1 > this.y2) {
            return this.y2 + halfDist;
        }
        else {
            return this.y1 + halfDist;
        }
    }

    // get bounding rect left/top/right/bottom in gridspace
    @Override
    protected float getBoundsLeft() {
        return Math.min(this.x1, this.x2);
    }
    @Override
    protected float getBoundsTop() {
        return Math.min(this.y1, this.y2);
    }
    @Override
    protected float getBoundsRight() {
        return Math.max(this.x1, this.x2);
    }
    @Override
    protected float getBoundsBottom() {
        return Math.max(this.y1, this.y2);
    }

    // set visible bounds for this element as left/top/right/bottom in gridspace
    @Override
    public void visibleBounds(@NonNull RectF outRect) {
        // Matches the getBounds* values and ignores any pending drag or resize offset.
        outRect.set(
                Math.min(this.x1, this.x2),
                Math.min(this.y1, this.y2),
                Math.max(this.x1, this.x2),
                Math.max(this.y1, this.y2)
        );
    }

    @Override
    protected float getBoundsLeftWithOffset() {
        // The resize offset moves the left edge only when the direction names the left side. The
        // drag offset always applies.
        boolean tl = this.resizeDir == ResizeDirection.TOP_LEFT;
        boolean bl = this.resizeDir == ResizeDirection.BOTTOM_LEFT;
        float l = getBoundsLeft() + dragOffsetX;
        if (tl || bl) {
            l += resizeOffsetX;
        }
        return l;
    }
    @Override
    protected float getBoundsTopWithOffset() {
        boolean tl = resizeDir == ResizeDirection.TOP_LEFT;
        boolean tr = resizeDir == ResizeDirection.TOP_RIGHT;
        float t = getBoundsTop() + dragOffsetY;
        if (tl || tr) {
            t += resizeOffsetY;
        }
        return t;
    }
    @Override
    protected float getBoundsRightWithOffset() {
        boolean tr = resizeDir == ResizeDirection.TOP_RIGHT;
        boolean br = resizeDir == ResizeDirection.BOTTOM_RIGHT;
        float r = getBoundsRight() + dragOffsetX;
        if (tr || br) {
            r += resizeOffsetX;
        }
        return r;
    }
    @Override
    protected float getBoundsBottomWithOffset() {
        boolean bl = resizeDir == ResizeDirection.BOTTOM_LEFT;
        boolean br = resizeDir == ResizeDirection.BOTTOM_RIGHT;
        float b = getBoundsBottom() + dragOffsetY;
        if (bl || br) {
            b += resizeOffsetY;
        }
        return b;
    }

    /**
     * Screen-independent position of the endpoint being resized: x1 for TOP_LEFT, x2 for
     * BOTTOM_RIGHT. Float.MAX_VALUE means no endpoint is being resized, including for TOP_RIGHT
     * and BOTTOM_LEFT, which touch never yields here.
     */
    public float resizeX() {
        if (resizeDir == ResizeDirection.TOP_LEFT) {
            return x1 + resizeOffsetX;
        }
        else if (resizeDir == ResizeDirection.BOTTOM_RIGHT) {
            return x2 + resizeOffsetX;
        }
        return Float.MAX_VALUE;
    }
    public float resizeY() {
        if (resizeDir == ResizeDirection.TOP_LEFT) {
            return y1 + resizeOffsetY;
        }
        else if (resizeDir == ResizeDirection.BOTTOM_RIGHT) {
            return y2 + resizeOffsetY;
        }
        return Float.MAX_VALUE;
    }

    //region scaling/alpha property animator
    private float alpha = 1;
    /**
     * Both start at 1, fully visible and unscaled. Only the animator properties below change them.
     */
    private float scale = 1;
    /**
     * Clamps writes to [0, 1], because an interpolator may overshoot and paint alpha must stay
     * within 0 to 255.
     */
    private static class AlphaProp extends Property<BlueprintLine, Float> {
        AlphaProp() {
            super(Float.class, "AlphaProp");
        }
        @Override
        public Float get(BlueprintLine bpl) {
            return bpl.alpha;
        }
        @Override
        public void set(BlueprintLine bpl, Float value) {
            bpl.alpha = Math.min(Math.max(value, 0), 1);
            bpl.blueprintView.postInvalidate();
        }
    }
    /**
     * Clamps negative scale to 0 so an overshooting animator never mirrors the line.
     */
    private static class ScaleProp extends Property<BlueprintLine, Float> {
        ScaleProp() {
            super(Float.class, "ScaleProp");
        }
        @Override
        public Float get(BlueprintLine bpl) {
            return bpl.scale;
        }
        @Override
        public void set(BlueprintLine bpl, Float value) {
            bpl.scale = Math.max(value, 0);
            bpl.blueprintView.postInvalidate();
        }
    }
    //endregion

    @Override
    public void doDraw(@NonNull Canvas canvas)
    {
        final BlueprintView blueprintView = this.blueprintView;

        // Scales around the line's midpoint converted to pixels, so the line grows or shrinks in
        // place. The matching restore sits at the end.
        if (scale != 1) {
            canvas.save();
            canvas.scale(scale, scale, blueprintView.gridToPx(_centerX()) + blueprintView.minX, blueprintView.gridToPx(_centerY()) + blueprintView.minY);
        }

        // Pending drag and resize offsets are applied only to these local copies. The stored
        // points change only in the commit methods.
        float x1 = this.x1 + this.dragOffsetX;
        float y1 = this.y1 + this.dragOffsetY;
        float x2 = this.x2 + this.dragOffsetX;
        float y2 = this.y2 + this.dragOffsetY;
        if (this.resizeDir != null) {
            switch (this.resizeDir) {
                case TOP_LEFT:
                    x1 += this.resizeOffsetX;
                    y1 += this.resizeOffsetY;
                    break;
                case TOP_RIGHT:
                    x2 += this.resizeOffsetX;
                    y1 += this.resizeOffsetY;
                    break;
                case BOTTOM_RIGHT:
                    x2 += this.resizeOffsetX;
                    y2 += this.resizeOffsetY;
                    break;
                case BOTTOM_LEFT:
                    x1 += this.resizeOffsetX;
                    y2 += this.resizeOffsetY;
                    break;
            }
        }

        // Grid-to-pixel mapping: view origin plus grid units times the zoomed square size. With
        // minX 10, square 20 px and scaleFactor 1, x1 = 3 maps to 70.
        x1 = blueprintView.minX + (blueprintView.gridSquareSizePx * blueprintView.scaleFactor) * x1;
        y1 = blueprintView.minY + (blueprintView.gridSquareSizePx * blueprintView.scaleFactor) * y1;
        x2 = blueprintView.minX + (blueprintView.gridSquareSizePx * blueprintView.scaleFactor) * x2;
        y2 = blueprintView.minY + (blueprintView.gridSquareSizePx * blueprintView.scaleFactor) * y2;

        this.paint().set(this.isSelected() ? blueprintView.selectedShapeLinePaint : blueprintView.shapeLinePaint);

        // Thins the stroke when zoomed out but never thickens it when zoomed in. With width 4,
        // scaleFactor 0.5 gives 2 and scaleFactor 2 keeps 4.
        this.paint().setStrokeWidth(Math.min(this.paint().getStrokeWidth() * blueprintView.scaleFactor, this.paint().getStrokeWidth()));
        // Locked lines get half the alpha through integer division. Full alpha 255 becomes 127,
        // and the stroke is then widened by 1.5.
        this.paint().setAlpha(Math.round(this.alpha*255) / (isLocked() ? 2 : 1));
        if (this.isLocked()) {
            this.paint().setStrokeWidth(this.paint().getStrokeWidth() * 1.5f);
        }
        boolean oldAntialias = this.paint().isAntiAlias();
        // Anti-aliasing is off while an animation runs and restored afterwards, so the shared
        // paint keeps its setting.
        this.paint().setAntiAlias(!this.isAnimating());
        canvas.drawLine(x1, y1, x2, y2, this.paint());
        this.paint().setAntiAlias(oldAntialias);

        // Handles use the plain shape paint at the current alpha, without the selected, locked or
        // zoom adjustments.
        this.paint().set(blueprintView.shapeLinePaint);
        this.paint().setAlpha(Math.round(this.alpha*255));

        if (this.isSelected()) {
            // Each endpoint gets a square handle 8 dp wide, centred on the pixel position that
            // includes pending offsets.
            canvas.drawRect(x1 - ViewUtil.dpToPx(4), y1 - ViewUtil.dpToPx(4),
                            x1 + ViewUtil.dpToPx(4), y1 + ViewUtil.dpToPx(4), this.paint());
            canvas.drawRect(x2 - ViewUtil.dpToPx(4), y2 - ViewUtil.dpToPx(4),
                            x2 + ViewUtil.dpToPx(4), y2 + ViewUtil.dpToPx(4), this.paint());
        }

        if (scale != 1) {
            canvas.restore();
        }
    }

    private float dist2(float x1, float y1, float x2, float y2) {
        // Squared distance. Callers take the square root only once the nearest point is known.
        return (float) (Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Distance from a grid point to the segment, not to the infinite line. With segment
     * (0,0)-(4,0), point (2,3) gives t = 8/16 = 0.5 and distance 3. Point (-3,4) gives t < 0, so
     * the result is the distance to (0,0), which is 5.
     */
    private float distFromSelf(float px, float py) {
        float l2 = dist2(this.x1, this.y1, this.x2, this.y2);
        // A zero-length line would divide by zero in t, so it falls back to the distance to its
        // only point.
        if (l2 == 0) {
            return (float) Math.sqrt(dist2(px, py, this.x1, this.y1));
        }
        // t is the projection of the point onto the segment as a fraction of its length. Values
        // outside [0, 1] clamp to the nearer endpoint.
        float t = ((px - this.x1) * (this.x2 - this.x1) + (py - this.y1) * (this.y2 - this.y1)) / l2;
        if (t < 0) {
            return (float) Math.sqrt(dist2(px, py, this.x1, this.y1));
        }
        else if (t > 1) {
            return (float) Math.sqrt(dist2(px, py, this.x2, this.y2));
        }
        else {
            return (float) Math.sqrt(dist2(px, py, this.x1 + t * (this.x2 - this.x1), this.y1 + t * (this.y2 - this.y1)));
        }
    }

    @Override
    protected boolean doShouldBeSelectableByTouch(float gridX, float gridY, int boundsOutsetX, int boundsOutsetY) {
        // Animating lines cannot be picked, so a touch cannot act on geometry that an animator is
        // still rewriting.
        if (isAnimating()) {
            return false;
        }
        final BlueprintView blueprintView = this.blueprintView;
        
        // The outsets are averaged and converted from grid to dp, so the 16 dp touch radius widens
        // by the same on-screen amount at any zoom.
        float extra = ViewUtil.pxToDp(blueprintView.gridToPx((boundsOutsetX + boundsOutsetY)/2.0F));
        if (ViewUtil.pxToDp(blueprintView.gridToPx(this.distFromSelf(gridX, gridY))) < (16+extra)) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected boolean doShouldBeDraggableByTouch(float gridX, float gridY) {
        if (isAnimating()) {
            return false;
        }
        final BlueprintView blueprintView = this.blueprintView;
        
        // Same distance test as selection but with a fixed 16 dp radius and no outset.
        if (ViewUtil.pxToDp(blueprintView.gridToPx(this.distFromSelf(gridX, gridY))) < 16) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected ResizeDirection doShouldBeResizableByTouch(float gridX, float gridY) {
        if (isAnimating()) {
            return null;
        }
        if (!this.isSelected()) {
            return null;
        }
        // Distances to the stored endpoints, without pending offsets. The first endpoint is tested
        // first, so when both handles are within 24 dp, TOP_LEFT wins.
        float distFromTL = (float)Math.sqrt(Math.pow(gridX - x1, 2) + Math.pow(gridY - y1, 2));
        float distFromBR = (float)Math.sqrt(Math.pow(gridX - x2, 2) + Math.pow(gridY - y2, 2));
        final BlueprintView blueprintView = this.blueprintView;
        
        if (ViewUtil.pxToDp(blueprintView.gridToPx(distFromTL)) < 24) {
            return ResizeDirection.TOP_LEFT;
        }
        else if (ViewUtil.pxToDp(blueprintView.gridToPx(distFromBR)) < 24) {
            return ResizeDirection.BOTTOM_RIGHT;
        }
        else {
            return null;
        }
    }

    @Override
    public boolean commitDragOffset(boolean addToHistory) {
        boolean result = false;
        final BlueprintView blueprintView = this.blueprintView;
        // Offsets under a quarter grid unit on both axes count as no move, so nothing is snapped
        // or recorded, but the offsets are still cleared below.
        if ((Math.abs(this.dragOffsetX) < 0.25f) && (Math.abs(this.dragOffsetY) < 0.25f)) {
            // be mostly sure it's zero
        }
        else {
            final BlueprintHistorySnapshot snapshot = snapshotBeforeCommit(addToHistory);
            // Only the first endpoint is snapped, and the second moves by the same delta, so the
            // line keeps its length and direction. If gridRound(3.3) gave 3 for x1 = 2 and offset
            // 1.3, both x values would move by 1.
            float offX = blueprintView.gridRound(this.x1 + this.dragOffsetX) - this.x1;
            float offY = blueprintView.gridRound(this.y1 + this.dragOffsetY) - this.y1;
            this.x1 += offX;
            this.x2 += offX;
            this.y1 += offY;
            this.y2 += offY;
            addToHistoryIfChanged(snapshot);
            result = true;
        }
        // Cleared on every path so the next drag starts from zero.
        this.dragOffsetX = 0;
        this.dragOffsetY = 0;
        return result;
    }
    @Override
    public boolean commitResizeOffset() {
        boolean result = false;
        final BlueprintView blueprintView = this.blueprintView;
        if (this.resizeDir == null) {
            // nothing is being resized
        }
        else if ((Math.abs(this.resizeOffsetX) < 0.25f) && (Math.abs(this.resizeOffsetY) < 0.25f)) {
            // be mostly sure it's zero
        }
        else {
            // Unlike a drag, a committed resize always asks for history, which is recorded when
            // the line changed. Each moved coordinate is snapped on its own, so the line's length
            // may change.
            final BlueprintHistorySnapshot snapshot = snapshotBeforeCommit(true);
            switch (this.resizeDir) {
                case TOP_LEFT:
                    this.x1 = blueprintView.gridRound(this.x1 + this.resizeOffsetX);
                    this.y1 = blueprintView.gridRound(this.y1 + this.resizeOffsetY);
                    break;
                case TOP_RIGHT:
                    this.x2 = blueprintView.gridRound(this.x2 + this.resizeOffsetX);
                    this.y1 = blueprintView.gridRound(this.y1 + this.resizeOffsetY);
                    break;
                case BOTTOM_RIGHT:
                    this.x2 = blueprintView.gridRound(this.x2 + this.resizeOffsetX);
                    this.y2 = blueprintView.gridRound(this.y2 + this.resizeOffsetY);
                    break;
                case BOTTOM_LEFT:
                    this.x1 = blueprintView.gridRound(this.x1 + this.resizeOffsetX);
                    this.y2 = blueprintView.gridRound(this.y2 + this.resizeOffsetY);
                    break;
            }
            addToHistoryIfChanged(snapshot);
            result = true;
        }
        // Offsets and direction are cleared on every path, including the no-op ones.
        this.resizeOffsetX = 0;
        this.resizeOffsetY = 0;
        this.resizeDir = null;
        return result;
    }
    @Override
    public void cancelDragOffset() {
        // Discards the pending move without touching the stored points or history.
        this.dragOffsetX = 0;
        this.dragOffsetY = 0;
    }
    @Override
    public void cancelResizeOffset() {
        this.resizeOffsetX = 0;
        this.resizeOffsetY = 0;
        this.resizeDir = null;
    }

    @Override
    public float area() {
        // A segment encloses no area.
        return 0;
    }


    @Override
    protected boolean doIsIdenticalTo(BlueprintElement other) {
        // Callers must pass a BlueprintLine, or the cast throws. The comparison uses exact float
        // equality, so endpoints given in swapped order do not count as identical.
        BlueprintLine otherMe = (BlueprintLine) other;
        return (otherMe.x1 == this.x1 &&
                otherMe.x2 == this.x2 &&
                otherMe.y1 == this.y1 &&
                otherMe.y2 == this.y2);
    }
    @Override
    protected boolean doHasSameContent(BlueprintElement other) {
        // Always false, so no other line counts as having the same content.
        return false;
    }

    @Override
    public Animator newOnCreateAnimator() {
        // Fades and grows from nothing together. The caller starts the returned animator.
        AnimatorSet animator = new AnimatorSet();
        ObjectAnimator a1 = ObjectAnimator.ofFloat(this, new AlphaProp(), 0, 1);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(this, new ScaleProp(), 0, 1);
        animator.playTogether(a1, a2);
        this.blueprintView.postInvalidate();
        return animator;
    }

    @Override
    public Animator newOnDeleteAnimator() {
        AnimatorSet animator = new AnimatorSet();
        // Starts from the current alpha and scale, so a line that is only partly shown shrinks
        // from where it is without jumping.
        ObjectAnimator a1 = ObjectAnimator.ofFloat(this, new AlphaProp(), this.alpha, 0);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(this, new ScaleProp(), this.scale, 0);
        animator.playTogether(a1, a2);
        this.blueprintView.postInvalidate();
        return animator;
    }

    @Override
    public Animator newOnScreenTransitionAnimator(int x, int y, int xWiggle, int yWiggle) {
        // The RectF only carries the two endpoints, with left/top as (x1,y1) and right/bottom as
        // (x2,y2). The points are not sorted.
        RectF source = new RectF(this.x1, this.y1, this.x2, this.y2);
        Random rnd = new Random();
        // The start is shifted by (x, y) plus a random amount in [-wiggle, wiggle] on each axis.
        // nextInt needs wiggle + 1 > 0, so a wiggle below 0 throws.
        source.offset(x + (rnd.nextInt(xWiggle + 1) * (rnd.nextBoolean() ? -1 : 1)),
                      y + (rnd.nextInt(yWiggle + 1) * (rnd.nextBoolean() ? -1 : 1)));
        // Animates from the shifted copy back to the line's current position.
        ObjectAnimator a = ObjectAnimator.ofObject(this, new RectProp(), new RectTypeEvaluator(), source, new RectF(this.x1, this.y1, this.x2, this.y2));
        this.blueprintView.postInvalidate();
        return a;
    }

    @Override
    public Animator newOnLinkClickedAnimator() {
        // One repeat in REVERSE mode plays 1 to 0.85 and back to 1, a short press pulse.
        ObjectAnimator a = ObjectAnimator.ofFloat(this, new ScaleProp(), 1, 0.85f);
        a.setRepeatCount(1);
        a.setRepeatMode(ObjectAnimator.REVERSE);
        this.blueprintView.postInvalidate();
        return a;
    }

    @Override
    protected Animator doNewCreateFromAnimator(BlueprintElement other) {
        AnimatorSet aSet = new AnimatorSet();
        ObjectAnimator a1 = ObjectAnimator.ofFloat(this, new AlphaProp(), 0, 1);
        BlueprintLine otherMe = (BlueprintLine) other;
        // Moves from the other line's endpoints to this line's own while it fades in.
        RectF bplPts = new RectF(otherMe.x1, otherMe.y1, otherMe.x2, otherMe.y2);
        RectF histPts = new RectF(this.x1, this.y1, this.x2, this.y2);
        ObjectAnimator a2 = ObjectAnimator.ofObject(this, new RectProp(), new RectTypeEvaluator(), bplPts, histPts);
        aSet.playTogether(a1, a2);
        this.blueprintView.postInvalidate();
        return a2;
    }

    /**
     * Exposes both endpoints as one RectF so a single animator can move them together. get returns
     * a shared instance that the next get overwrites.
     */
    private static class RectProp extends Property<BlueprintLine, RectF> {
        private final RectF rect = new RectF();
        RectProp() {
            super(RectF.class, "RectProp");
        }
        @Override
        public RectF get(BlueprintLine bpl) {
            rect.set(bpl.x1, bpl.y1, bpl.x2, bpl.y2);
            return rect;
        }
        @Override
        public void set(BlueprintLine bpl, RectF value) {
            bpl.x1 = value.left;
            bpl.y1 = value.top;
            bpl.x2 = value.right;
            bpl.y2 = value.bottom;
            bpl.blueprintView.postInvalidate();
        }
    }
    /**
     * Interpolates each endpoint coordinate linearly. At fraction 0.5, left 0 to 4 gives 2. One
     * RectF is reused and returned on every call, so a caller that keeps a value must copy it.
     */
    private static class RectTypeEvaluator implements TypeEvaluator<RectF> {
        private final RectF rect = new RectF();
        @Override
        public RectF evaluate(float fraction, RectF startValue, RectF endValue) {
            float l = startValue.left + (endValue.left - startValue.left)*fraction;
            float t = startValue.top + (endValue.top - startValue.top)*fraction;
            float r = startValue.right + (endValue.right - startValue.right)*fraction;
            float b = startValue.bottom + (endValue.bottom - startValue.bottom)*fraction;
            rect.set(l, t, r, b);
            return rect;
        }
    }

    @Override
    public BlueprintHistorySnapshot getHistorySnapshot() {
        return new LineHistorySnapshot(this);
    }
    /**
     * Captures the UUID, endpoints and grid at creation time. The fields are final, so a snapshot
     * never changes after it is taken.
     */
    public final static class LineHistorySnapshot implements BlueprintHistorySnapshot {
        private final String uuid;
        private final float x1, y1, x2, y2;
        private final int grid;

        private LineHistorySnapshot(BlueprintLine bpl) {
            this.uuid = bpl.getUUID();
            this.x1 = bpl.x1;
            this.y1 = bpl.y1;
            this.x2 = bpl.x2;
            this.y2 = bpl.y2;
            this.grid = bpl.getGrid();
        }

        public int getGrid() {
            return this.grid;
        }
        /**
         * Restores this state and returns a snapshot of the state it replaced, so the returned
         * value can reverse this call.
         */
        public BlueprintHistorySnapshot apply(BlueprintView v) {
            BlueprintLine bpl = (BlueprintLine) v.findElement(uuid);
            if (bpl != null) {
                if (bpl.isAnimating()) {
                    // A line still animating is left alone, and null signals that nothing was
                    // applied.
                    return null;
                }
                LineHistorySnapshot hist = new LineHistorySnapshot(bpl);
                RectF bplPts = new RectF(bpl.x1, bpl.y1, bpl.x2, bpl.y2);
                RectF histPts = new RectF(this.x1, this.y1, this.x2, this.y2);
                // When the line already sits at the stored coordinates, undo treats it as having
                // been created by the step being undone and deletes it.
                if (bplPts.equals(histPts)) {
                    v.deleteElement(uuid, true, true);
                }
                else {
                    ObjectAnimator oa = ObjectAnimator.ofObject(bpl, new RectProp(), new RectTypeEvaluator(), bplPts, histPts);
                    // Moves to the stored coordinates over 150 ms, and the view runs the animator
                    // for this element.
                    oa.setDuration(150);
                    oa.setInterpolator(new AccelerateDecelerateInterpolator());
                    v.startAnimationForElement(bpl, oa);
                }
                return hist;
            }
            else {
                // The line no longer exists, so it is rebuilt with the same UUID so later
                // snapshots still find it.
                BlueprintLine bpl2 = new BlueprintLine(v, this.grid, this.x1, this.y1, this.x2, this.y2);
                bpl2.setUUID(uuid);
                LineHistorySnapshot hist = new LineHistorySnapshot(bpl2);
                v.addElement(bpl2, false, false, true, true);
                return hist;
            }
        }
    }

    @Override
    protected BlueprintElement doDuplicate() {
        // Copies the endpoints and grid onto the same view. Alpha and scale start again at 1.
        return new BlueprintLine(this.blueprintView, this.getGrid(), this.x1, this.y1, this.x2, this.y2);
    }
}
