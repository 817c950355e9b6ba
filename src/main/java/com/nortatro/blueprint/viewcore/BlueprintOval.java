/*
 * An oval element of a grid-based blueprint view whose bounds are kept as a RectF in grid units.
 * The oval is drawn, hit-tested, exported as SVG and animated from those bounds. Drag and resize
 * gestures build up inherited offset fields; the commit methods snap the result with gridRound and
 * wrap the change in a history snapshot. Private Property classes let ObjectAnimator drive the
 * bounds, alpha and scale, and each setter requests a redraw. OvalHistorySnapshot stores the uuid,
 * grid and bounds, so applying it can delete the oval, animate it back, or rebuild it.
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

public class BlueprintOval extends BlueprintElement {
	/**
	 * Final, so the animation properties and the commit methods change this one instance in place
	 * instead of replacing it.
	 */
	private final RectF rectF;
	private transient Paint paint;	
	/**
	 * Kept within 0..1 by AlphaProp. Scale below is kept at 0 or more by ScaleProp, and a scale of
	 * exactly 1 skips the canvas transform in doDraw.
	 */
	private float alpha = 1.0f;
	private float scale = 1.0f;
	
	@Override
	protected String doToSvgPath() {

		final BlueprintView v = blueprintView;		
		// Coordinates are made relative to the top-left of the grid's bounds. For example, a rect
		// from 10 to 20 with bounds left 4 gives cx = 15 - 4 = 11 and rx = 5. The colour alpha is
		// dropped from the stroke.
		final RectF vb = new RectF(v.boundsForGrid(getGrid()));
		
		final float cx = rectF.centerX() - vb.left;
		final float cy = rectF.centerY() - vb.top;
		final float rx = rectF.width()/2;
		final float ry = rectF.height()/2;
		
		paint().set( v.shapeLinePaint );		
		int col = paint().getColor();
		int r = Color.red( col );
		int g = Color.green( col );
		int b = Color.blue( col );		
		
		return "<ellipse cx=\"" + cx + "\" cy=\"" + cy + "\" rx=\"" + rx + "\" ry=\"" + ry + "\" " +
							"fill=\"none\" stroke=\"rgb("+r+","+g+","+b+")\" stroke-width=\"0.1\"/>";
	}	
	
	public BlueprintOval(@NonNull BlueprintView v, int grid_, @NonNull Rect rect_) {
		super(v, grid_);
		
		rectF = new RectF(rect_); 
		oval = new RectF();
	}

	/**
	 * Takes a RectF so doDuplicate can pass its bounds; the copy keeps the duplicate from sharing
	 * rectF.
	 */
	private BlueprintOval(@NonNull BlueprintView v, int grid_, @NonNull RectF rect_) {
		super(v, grid_);
		
		rectF = new RectF(rect_); 
		oval = new RectF();
	}
	
	/**
	 * The paint is transient, so it is recreated lazily, and callers reset it from the view's
	 * paints before each use.
	 */
	private Paint paint() {
		if( paint == null ) {
			paint = new Paint();
		}
		return paint;
	}
	
	@Override
	protected float getBoundsLeft() {
		return rectF.left;
	}

	@Override
	protected float getBoundsTop() {
		return rectF.top;
	}

	@Override
	protected float getBoundsRight() {
		return rectF.right;
	}

	@Override
	protected float getBoundsBottom() {
		return rectF.bottom;
	}

	@Override
	public void visibleBounds( @NonNull RectF outRect ) {
		outRect.set( rectF );					
	}

	/**
	 * A scratch rect reused for the ellipse and for each handle square, so drawing allocates no
	 * RectF.
	 */
	private final RectF oval;	
	@Override
	public void doDraw( @NonNull Canvas canvas ) {
		final BlueprintView v = blueprintView;
		
		// Scales about the oval's centre in pixels, so the create and delete animations grow and
		// shrink it in place; the restore below must pair with this save.
		if( scale != 1.0f ) {
			canvas.save();			
			canvas.scale( scale, scale, v.gridToPx( rectF.centerX() ) + v.minX, v.gridToPx( rectF.centerY() ) + v.minY );
		}
		
		float l = getBoundsLeftWithOffset();
		float t = getBoundsTopWithOffset();
		float r = getBoundsRightWithOffset();
		float b = getBoundsBottomWithOffset();
		
		// Convert grid coordinates to screen pixels
		l = v.minX + (v.gridSquareSizePx*v.scaleFactor)*l;
		// Pixel = min + gridSquareSizePx * scaleFactor * grid. For example, min 0, square 10,
		// scale 2 and grid 3 give 60.
		t = v.minY + (v.gridSquareSizePx*v.scaleFactor)*t;
		r = v.minX + (v.gridSquareSizePx*v.scaleFactor)*r;
		b = v.minY + (v.gridSquareSizePx*v.scaleFactor)*b;
				
		paint().set( isSelected() ? v.selectedShapeLinePaint : v.shapeLinePaint );
		// The stroke thins when zoomed out but never grows past its base width. A base of 4 gives
		// 2 at scaleFactor 0.5 and stays 4 at scaleFactor 3.
		paint().setStrokeWidth( Math.min( paint().getStrokeWidth()*v.scaleFactor, paint().getStrokeWidth() ) );		
		// A locked oval's alpha is halved with integer division: full alpha gives 255 / 2 = 127.
		paint().setAlpha( Math.round( alpha * 255 ) / (isLocked() ? 2 : 1) );		
		
		if( isLocked() ) {
			paint().setStrokeWidth( paint().getStrokeWidth() * 1.5f );			
		}
		
		boolean oldAntialias = paint().isAntiAlias();		
		
		paint().setAntiAlias( !isAnimating() );		
		
		// Draw the oval outline
		oval.set( l, t, r, b );
		canvas.drawOval( oval, paint() );			
					
		paint().setAntiAlias( oldAntialias );
		// Handles always use the unselected line paint at the element alpha, with no lock dimming
		// or thicker stroke.
		paint().set( v.shapeLinePaint );
		paint().setAlpha( Math.round( alpha * 255 ) );	
		if( isSelected() ) {
			// Corner handles
			oval.set( l - ViewUtil.dpToPx(4.0f), t - ViewUtil.dpToPx(4.0f), l + ViewUtil.dpToPx(4.0f), t + ViewUtil.dpToPx(4.0f) );
			canvas.drawRect( oval, paint() );
			
			oval.set( r - ViewUtil.dpToPx(4.0f), t - ViewUtil.dpToPx(4.0f), r + ViewUtil.dpToPx(4.0f), t + ViewUtil.dpToPx(4.0f) );
			canvas.drawRect( oval, paint() );
			
			oval.set( r - ViewUtil.dpToPx(4.0f), b - ViewUtil.dpToPx(4.0f), r + ViewUtil.dpToPx(4.0f), b + ViewUtil.dpToPx(4.0f) );
			canvas.drawRect( oval, paint() );
				
			oval.set( l - ViewUtil.dpToPx(4.0f), b - ViewUtil.dpToPx(4.0f), l + ViewUtil.dpToPx(4.0f), b + ViewUtil.dpToPx(4.0f) );
			canvas.drawRect( oval, paint() );			
		}
		
		if( scale != 1.0f ) {
			canvas.restore();
		}
	}

	@Override
	protected boolean doShouldBeSelectableByTouch( float x, float y, int slopX, int slopY ) {
		if( isAnimating() ) {
			return false;
		}
		final float cx = rectF.centerX();
		final float cy = rectF.centerY();
		final float a = (rectF.right - cx) + slopX;
		final float b = (rectF.bottom - cy) + slopY;
		return Math.pow(x - cx, 2)/Math.pow(a, 2) + Math.pow(y - cy, 2)/Math.pow(b, 2) <= 1.0f;
	}

	@Override
	protected boolean doShouldBeDraggableByTouch( float x, float y ) {
		if( isAnimating() ) {
			return false;
		}
		
		final float cx = rectF.centerX();
		final float cy = rectF.centerY();
		final float a = (rectF.right - cx);
		final float b = (rectF.bottom - cy);
		return Math.pow(x - cx, 2)/Math.pow(a, 2) + Math.pow(y - cy, 2)/Math.pow(b, 2) <= 1.0f;
	}	

	@Override
	protected ResizeDirection doShouldBeResizableByTouch( float x, float y ) {
		if( isAnimating() || !isSelected() ) {
			return null;
		}
		
		ResizeDirection dr = null;
		
		float topLeftD = (float) Math.sqrt(Math.pow(x - rectF.left, 2) + Math.pow(y - rectF.top, 2));
		float topRightD = (float) Math.sqrt(Math.pow(x - rectF.right, 2) + Math.pow(y - rectF.top, 2));
		float bottomRightD = (float) Math.sqrt(Math.pow(x - rectF.right, 2) + Math.pow(y - rectF.bottom, 2));
		float bottomLeftD = (float) Math.sqrt(Math.pow(x - rectF.left, 2) + Math.pow(y - rectF.bottom, 2));
		
		BlueprintView v = blueprintView;
		
		if( ViewUtil.pxToDp( v.gridToPx( topLeftD ) ) < 24 ) {
			dr = ResizeDirection.TOP_LEFT;
		} else if( ViewUtil.pxToDp( v.gridToPx( topRightD ) ) < 24 ) {
			dr = ResizeDirection.TOP_RIGHT;
		} else if( ViewUtil.pxToDp( v.gridToPx( bottomRightD ) ) < 24 ) {
			dr = ResizeDirection.BOTTOM_RIGHT;
		} else if( ViewUtil.pxToDp( v.gridToPx( bottomLeftD ) ) < 24 ) {
			dr = ResizeDirection.BOTTOM_LEFT;
		}
		
		return dr;
	}
	
	@Override
	public boolean commitDragOffset( boolean pushHistory ) {
		boolean res = false;
		
		BlueprintView v = blueprintView;
		
		// Offsets under 0.25 grid units on both axes are discarded. Otherwise the left and top are
		// snapped and the rect is offset by the same amount, which keeps its width and height.
		if( Math.abs( dragOffsetX ) >= 0.25f || Math.abs( dragOffsetY ) >= 0.25f ) {		
			final BlueprintHistorySnapshot snapshot = snapshotBeforeCommit( pushHistory );
			
			rectF.offset( v.gridRound( rectF.left + dragOffsetX ) - rectF.left, v.gridRound( rectF.top + dragOffsetY ) - rectF.top );
			addToHistoryIfChanged( snapshot );
			
			res = true;		
		}
		
		// Cleared whether or not a move happened, so the next gesture starts from zero.
		dragOffsetX = dragOffsetY = 0.0f;
		
		return res;
	}

	@Override
	public boolean commitResizeOffset() {
		boolean res = false;
		BlueprintView v = blueprintView;
		// The resize always pushes history. Only the dragged corner's two edges are snapped, and
		// each is pushed back if needed to keep width and height at least 1 grid unit. For
		// example, with TOP_LEFT, right 5 and a snapped left of 4.5, left becomes 4.
		if( resizeDir != null && (Math.abs( resizeOffsetX ) >= 0.25f || Math.abs( resizeOffsetY ) >= 0.25f) ) {
			final BlueprintHistorySnapshot snapshot = snapshotBeforeCommit( true );
			switch( resizeDir ) {
				case TOP_LEFT:
					rectF.left = v.gridRound( rectF.left + resizeOffsetX );
					rectF.top = v.gridRound( rectF.top + resizeOffsetY );

					if( rectF.right < rectF.left + 1.0f ) {
						rectF.left = rectF.right - 1.0f;
					}

					if( rectF.bottom < rectF.top + 1.0f ) {
						rectF.top = rectF.bottom - 1.0f;
					}
					break;
				case TOP_RIGHT:
					rectF.right = v.gridRound( rectF.right + resizeOffsetX );
					rectF.top = v.gridRound( rectF.top + resizeOffsetY );

					if( rectF.right < rectF.left + 1.0f ) {
						rectF.right = rectF.left + 1.0f;
					}

					if( rectF.bottom < rectF.top + 1.0f ) {
						rectF.top = rectF.bottom - 1.0f;
					}
					break;
				case BOTTOM_RIGHT:
					rectF.right = v.gridRound( rectF.right + resizeOffsetX );
					rectF.bottom = v.gridRound( rectF.bottom + resizeOffsetY );

					if( rectF.right < rectF.left + 1.0f ) {
						rectF.right = rectF.left + 1.0f;
					}

					if( rectF.bottom < rectF.top + 1.0f ) {
						rectF.bottom = rectF.top + 1.0f;
					}
					break;
				case BOTTOM_LEFT:
					rectF.left = v.gridRound( rectF.left + resizeOffsetX );
					rectF.bottom = v.gridRound( rectF.bottom + resizeOffsetY );

					if( rectF.right < rectF.left + 1.0f ) {
						rectF.left = rectF.right - 1.0f;
					}

					if( rectF.bottom < rectF.top + 1.0f ) {
						rectF.bottom = rectF.top + 1.0f;
					}
					break;
			}
			addToHistoryIfChanged( snapshot );
			
			res = true;
		}
		
		// The offsets and direction are reset even when nothing was committed, ending the resize
		// gesture.
		resizeOffsetX = resizeOffsetY = 0.0f;
		resizeDir = null;
		
		return res;
	}
	
	@Override
	public void cancelDragOffset() {
		dragOffsetX = dragOffsetY = 0.0f;
	}

	@Override
	public void cancelResizeOffset() {
		resizeOffsetX = resizeOffsetY = 0.0f;
		resizeDir = null;
	}
	
	@Override
	public float area() {
		final float a = rectF.right - rectF.centerX();
		final float b = rectF.bottom - rectF.centerY();		
		return (float) (Math.PI * a * b);
	}	
	
	@Override
	protected boolean doIsIdenticalTo( BlueprintElement other_ ) {
		// The cast requires the caller to pass an oval. Two ovals count as identical only when
		// their bounds are exactly equal.
		BlueprintOval other = (BlueprintOval) other_;		
		return other.rectF.equals( rectF );
	}
	
	@Override
	protected boolean doHasSameContent( BlueprintElement other ) {
		return false;
	}
	
	@Override
	public Animator newOnCreateAnimator() {
		AnimatorSet as = new AnimatorSet();
		// Fades and scales from 0 to 1 together; postInvalidate only requests a redraw and does
		// not start the animation.
		ObjectAnimator oa1 = ObjectAnimator.ofFloat( this, new AlphaProp(), 0.0f, 1.0f );
		ObjectAnimator oa2 = ObjectAnimator.ofFloat( this, new ScaleProp(), 0.0f, 1.0f );
		
		as.playTogether( oa1, oa2 );
		
		blueprintView.postInvalidate();

		return as;
	}	
	
	@Override
	public Animator newOnDeleteAnimator() {
		AnimatorSet as = new AnimatorSet();
		// Starts from the current alpha and scale, so the oval shrinks from whatever state it is
		// in.
		ObjectAnimator oa1 = ObjectAnimator.ofFloat( this, new AlphaProp(), alpha, 0.0f );
		ObjectAnimator oa2 = ObjectAnimator.ofFloat( this, new ScaleProp(), scale, 0.0f );
		
		as.playTogether( oa1, oa2 );

		blueprintView.postInvalidate();
		
		return as;
	}
	
	@Override
	public Animator newOnScreenTransitionAnimator( int dx, int dy, int dxWiggle, int dyWiggle ) {
		RectF source = new RectF( rectF );
		Random rnd = new Random();
		// The start rect is shifted by dx and dy plus a random wiggle in -wiggle..wiggle; dxWiggle
		// 3 gives nextInt(4), so 0..3 with a random sign. The wiggles must be 0 or more, because
		// nextInt rejects a bound of 0.
		source.offset( (rnd.nextInt(dxWiggle+1) * (rnd.nextBoolean() ? -1 : 1)) + dx, (rnd.nextInt(dyWiggle+1) * (rnd.nextBoolean() ? -1 : 1)) + dy );
		
		// Animates back to a copy of the current bounds, so the oval ends where it started.
		ObjectAnimator oa = ObjectAnimator.ofObject( this, new RectProp(), new RectTypeEvaluator(), source, new RectF( rectF ) );
		
		blueprintView.postInvalidate();

		return oa;
	}	
	
	@Override
	public Animator newOnLinkClickedAnimator() {
		// One REVERSE repeat makes a pulse from 1 down to 0.85 and back to 1.
		ObjectAnimator oa = ObjectAnimator.ofFloat( this, new ScaleProp(), 1.0f, 0.85f );		
		
		oa.setRepeatCount( 1 );
		oa.setRepeatMode( ValueAnimator.REVERSE);
		
		blueprintView.postInvalidate();

		return oa;
	}	

	@Override
	protected Animator doNewCreateFromAnimator(BlueprintElement other) {
		AnimatorSet as = new AnimatorSet();
		ObjectAnimator oa1 = ObjectAnimator.ofFloat( this, new AlphaProp(), 0.0f, 1.0f );
		// The cast requires the other element to be an oval. The rect animates from that oval's
		// bounds to this one's.
		ObjectAnimator oa2 = ObjectAnimator.ofObject( this, new RectProp(), new RectTypeEvaluator(), new RectF( ((BlueprintOval) other).rectF ), new RectF( rectF ) );
		
		as.playTogether( oa1, oa2 );
		
		blueprintView.postInvalidate();

		return oa2;
	}
	
	
	/**
	 * Interpolates each edge linearly; fraction 0.5 with left 0→10 gives left 5. It returns one
	 * reused instance, which RectProp.set copies into rectF.
	 */
	private static class RectTypeEvaluator implements TypeEvaluator<RectF> {
		private final RectF rect = new RectF();
		
		@Override
		public RectF evaluate( float fraction, RectF startValue, RectF endValue ) {
			rect.set( startValue.left + (endValue.left - startValue.left)*fraction,
					  startValue.top + (endValue.top - startValue.top)*fraction,
					  startValue.right + (endValue.right - startValue.right)*fraction,
					  startValue.bottom + (endValue.bottom - startValue.bottom)*fraction );
			
			return rect;
		}
	}	
	
	private static class RectProp extends Property<BlueprintOval, RectF> {
		/**
		 * A reused holder: get copies the bounds into it, so callers must not keep it across
		 * calls.
		 */
		private final RectF rect = new RectF();
		
		RectProp() {
			super( RectF.class, "RectProp" );
		}

		@Override
		public RectF get( BlueprintOval bpo ) {
			rect.set( bpo.rectF );
			return rect;
		}

		@Override
		public void set( BlueprintOval bpo, RectF value ) {
			bpo.rectF.set( value );
			bpo.blueprintView.postInvalidate();
		}
	}
	
	private static class ScaleProp extends Property<BlueprintOval, Float> {
		ScaleProp() {
			super( Float.class, "ScaleProp" );
		}

		@Override
		public Float get( BlueprintOval bpo ) {
			return bpo.scale;
		}

		@Override
		public void set( BlueprintOval bpo, Float value ) {
			bpo.scale = Math.max( value.floatValue(), 0.0f );
			bpo.blueprintView.postInvalidate();
		}
	}		
	
	private static class AlphaProp extends Property<BlueprintOval, Float> {
		AlphaProp() {
			super( Float.class, "AlphaProp" );
		}

		@Override
		public Float get( BlueprintOval bpo ) {
			return bpo.alpha;
		}

		@Override
		public void set( BlueprintOval bpo, Float value ) {
			bpo.alpha = Math.min( Math.max( value.floatValue(), 0.0f ), 1.0f );
			bpo.blueprintView.postInvalidate();
		}
	}	
	
	public static final class OvalHistorySnapshot implements BlueprintHistorySnapshot {
		private final int grid;
		private final String uuid;
		private final RectF rect;
		
		private OvalHistorySnapshot( BlueprintOval bpo ) {
			uuid = bpo.getUUID();
			rect = new RectF( bpo.rectF );
			grid = bpo.getGrid();
		}
	
		@Override
		public int getGrid() {
			return grid;
		}
		
		@Override
		public BlueprintHistorySnapshot apply( BlueprintView v ) {
			// Returns null while the oval animates, so the caller can retry. The returned snapshot
			// records the state before this call.
			BlueprintOval bpo = (BlueprintOval) v.findElement( uuid );
			OvalHistorySnapshot snapshot = null;
			
			if( bpo != null ) {
				if( bpo.isAnimating() ) {
					// Can't do this right now
					return null;
				}
							
				// The element currently exists				
				snapshot = new OvalHistorySnapshot( bpo );
				// Bounds equal to the stored ones cause deletion; different bounds animate to the
				// stored ones over 150 ms.
				if( bpo.rectF.equals( rect ) ) {
					v.deleteElement( uuid, true, true );
				} else {				
					ObjectAnimator oa = ObjectAnimator.ofObject( bpo, new RectProp(), new RectTypeEvaluator(), new RectF( bpo.rectF ), new RectF( rect ) );
														
					oa.setDuration( 150 );
					oa.setInterpolator( new AccelerateDecelerateInterpolator() );					
					v.startAnimationForElement( bpo, oa );
				}
			} else {
				// An oval with no element under this uuid is rebuilt with the stored uuid, grid
				// and bounds, then added to the view; the empty Rect is overwritten at once.
				BlueprintOval newEle = new BlueprintOval( v, grid, new Rect() );
				newEle.setUUID( uuid );
				newEle.rectF.set( rect );
														
				snapshot = new OvalHistorySnapshot( newEle );
															
				v.addElement( newEle, false, false, true, true );
			}

			return snapshot;
		}
	}	
	
	@Override
	public BlueprintHistorySnapshot getHistorySnapshot() {
		return new OvalHistorySnapshot( this );
	}
	
	@Override	
	protected BlueprintElement doDuplicate() {
		// Goes through the private RectF constructor, which copies the bounds, so the duplicate
		// moves independently.
		return new BlueprintOval( blueprintView, getGrid(), rectF );
	}	
}
