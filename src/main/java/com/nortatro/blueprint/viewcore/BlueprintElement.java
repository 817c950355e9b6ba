/*
 * Abstract base for elements drawn and edited on a BlueprintView. Subclasses supply raw bounds,
 * drawing, hit tests, animators, duplication and history snapshots through abstract hooks, and
 * final wrappers here add the locked check, exact-class checks and fallbacks. Drag and resize
 * gestures add into transient offsets, which the WithOffset getters fold into live bounds until a
 * subclass commits or cancels them. A commit calls snapshotBeforeCommit before changing the
 * element and addToHistoryIfChanged afterwards. Elements form a tree through lazily created child
 * lists, and setBlueprintView pushes the view down that tree.
 */
package com.nortatro.blueprint.viewcore;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.nortatro.blueprint.BlueprintHistorySnapshot;
import com.nortatro.blueprint.util.Assert;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class BlueprintElement
{
	/**
	 * Each value names the corner being dragged, and each corner moves one horizontal and one
	 * vertical edge in the WithOffset getters.
	 */
	public enum ResizeDirection
	{
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_RIGHT,
		BOTTOM_LEFT
	}

	/**
	 * One instance is shared by every element, so a value written into it only holds until the
	 * next writer uses it.
	 */
	protected static final RectF HIT_DETECTOR = new RectF();

	/**
	 * Sentinel returned by resizeX and resizeY when neither edge on that axis differs from the raw
	 * bounds.
	 */
	public static final float NO_RESIZE = Float.MAX_VALUE;

	protected transient BlueprintView blueprintView;

	/**
	 * Children and tags stay null until first needed, and the has checks read them without
	 * allocating. linkGrid null means the link is disabled.
	 */
	private ArrayList<BlueprintElement> children;
	private HashSet<String> tags;
	private Integer linkGrid;

	/**
	 * Reused by getBounds and getBoundsWithOffset, so both return the same object and each call
	 * overwrites the previous result.
	 */
	private transient RectF _bounds;
	private int grid;
	private boolean selected;
	private boolean locked;
	private String uuid;

	private transient boolean animating;
	private transient boolean noDraw;
	private transient boolean added;

	protected transient float dragOffsetX;
	protected transient float dragOffsetY;
	protected transient float resizeOffsetX;
	protected transient float resizeOffsetY;
	protected transient ResizeDirection resizeDir;

	public abstract void doDraw(@NonNull Canvas canvas);

	/**
	 * Hooks reached through the final wrappers further down, which check locking, null and exact
	 * class before calling them.
	 */
	protected abstract boolean doShouldBeSelectableByTouch(float x, float y, int slopX, int slopY);
	protected abstract boolean doShouldBeDraggableByTouch(float x, float y);
	protected abstract ResizeDirection doShouldBeResizableByTouch(float x, float y);
	protected abstract boolean doIsIdenticalTo(BlueprintElement other);
	protected abstract boolean doHasSameContent(BlueprintElement other);
	protected abstract Animator doNewCreateFromAnimator(BlueprintElement originalElement);
	protected abstract BlueprintElement doDuplicate();

	/**
	 * Raw bounds with no drag or resize offset applied; the offset getters, the geometry tests and
	 * the centres all build on these.
	 */
	protected abstract float getBoundsLeft();
	protected abstract float getBoundsTop();
	protected abstract float getBoundsRight();
	protected abstract float getBoundsBottom();

	public abstract float area();

	public abstract BlueprintHistorySnapshot getHistorySnapshot();

	public abstract Animator newOnCreateAnimator();
	public abstract Animator newOnDeleteAnimator();
	public abstract Animator newOnScreenTransitionAnimator(int x, int y, int xWiggle, int yWiggle);
	public abstract Animator newOnLinkClickedAnimator();

	public abstract boolean commitDragOffset(boolean animate);
	public abstract void cancelDragOffset();

	public abstract boolean commitResizeOffset();
	public abstract void cancelResizeOffset();

	public abstract void visibleBounds(@NonNull RectF bounds);

	public BlueprintElement(@NonNull BlueprintView blueprintView, int grid)
	{
		this.blueprintView = blueprintView;
		this.grid = grid;
		// Assigns a random UUID at construction, so every element has an id even if setUUID is
		// never called.
		getUUID();
	}

	private boolean hasChildren()
	{
		return ((children != null) && !children.isEmpty());
	}

	private ArrayList<BlueprintElement> children()
	{
		if(children == null)
		{
			children = new ArrayList<BlueprintElement>();
		}
		return children;
	}

	private boolean hasTags()
	{
		return ((tags != null) && !tags.isEmpty());
	}

	private Set<String> tags()
	{
		if(tags == null)
		{
			tags = new HashSet<String>();
		}
		return tags;
	}

	public void setGrid(int grid)
	{
		this.grid = grid;
	}

	public int getGrid()
	{
		return this.grid;
	}

	// Returns -1 if this link is disabled. Returns 0 if this link should be permalinked to the Blueprint it lives in.
	public int getLinkGrid()
	{
		// Decodes the stored value: null gives -1, 9999 gives 0, and a stored 3 gives 3.
		return (linkGrid == null) ? -1 : ((linkGrid == 9999) ? 0 : linkGrid);
	}

	public void setLinkGrid(int which)
	{
		// 0 is stored as 9999 so it stays distinct from a disabled link
		if(which == 0) which = 9999;
		// Every negative input disables the link, not only -1.
		if(which < 0)
		{
			linkGrid = null;
		}
		else
		{
			linkGrid = which;
		}
	}

	public void clearLinkGrid()
	{
		linkGrid = null;
	}

	public void decrementLinkGrid()
	{
		if(linkGrid != null)
		{
			// Goes through the decoded value. A stored 1 becomes 0 and is kept as 9999, and a
			// stored 9999 decodes to 0, becomes -1 and is cleared to null.
			setLinkGrid(getLinkGrid() - 1);
		}
	}

	public final Context getContext()
	{
		return (blueprintView == null) ? null : blueprintView.getContext();
	}

	public final void setAnimating(boolean animating)
	{
		this.animating = animating;
	}

	public final boolean isAnimating()
	{
		return this.animating;
	}

	public final boolean isNoDraw()
	{
		return noDraw;
	}

	public final void setNoDraw(boolean noDraw)
	{
		this.noDraw = noDraw;
	}

	void setBlueprintView(@NonNull BlueprintView view)
	{
		blueprintView = view;

		// Checked first so that a childless element never allocates an empty list.
		if(hasChildren())
		{
			for(BlueprintElement e : children())
			{
				e.setBlueprintView(view);
			}
		}
	}

	public final String getUUID()
	{
		if(uuid == null)
		{
			uuid = UUID.randomUUID().toString();
		}
		return uuid;
	}
	public final void setUUID(@NonNull String uuid)
	{
		this.uuid = uuid;
	}

	public final boolean addTag(String tag)
	{
		Assert.check(tag, Assert.Check.NON_EMPTY_TRIMMED);
		return tags().add(tag);
	}

	public final boolean removeTag(String tag)
	{
		Assert.check(tag, Assert.Check.NON_EMPTY_TRIMMED);
		// Short-circuits on an empty or absent set so that a query never allocates one.
		return hasTags() && tags().remove(tag);
	}

	public final boolean hasTag(String tag)
	{
		Assert.check(tag, Assert.Check.NON_EMPTY_TRIMMED);
		return hasTags() && tags().contains(tag);
	}

	public final boolean addChild(@NonNull BlueprintElement child)
	{
		// Rejects a child already present by equals, which makes each add a linear scan.
		if(!children().contains(child))
		{
			children().add(child);
			return true;
		}
		return false;
	}

	public final boolean removeChild(@NonNull BlueprintElement child)
	{
		return hasChildren() && children().remove(child);
	}

	public final void removeAllChildren()
	{
		if(hasChildren())
		{
			children().clear();
		}
	}

	public final int getChildCount()
	{
		return hasChildren() ? children().size() : 0;
	}

	public final BlueprintElement getChildAt(int i)
	{
		// Returns null when there are no children whatever i is. Otherwise an out-of-range i
		// throws IndexOutOfBoundsException.
		return hasChildren() ? children().get(i) : null;
	}

	public final void offsetDragOffset(float x, float y)
	{
		// Deltas add up across calls, and nothing in this class sets them back to zero.
		dragOffsetX += x;
		dragOffsetY += y;
	}

	public final void offsetResizeOffset(ResizeDirection dir, float x, float y)
	{
		// The direction is replaced on each call, but the offsets keep adding even if the
		// direction changes mid-gesture.
		resizeDir = dir;
		resizeOffsetX += x;
		resizeOffsetY += y;
	}

	protected float getBoundsLeftWithOffset()
	{
		// Despite the names, these flags select the two left corners. The moved edge is clamped to
		// 1 unit left of the right edge: with left 10, right 50 and resizeOffsetX 60 the result is
		// min(70, 49) = 49.
		final boolean resizeTop = (resizeDir == ResizeDirection.TOP_LEFT);
		final boolean resizeBottom = (resizeDir == ResizeDirection.BOTTOM_LEFT);

		final float left = getBoundsLeft() + dragOffsetX;
		if(resizeTop || resizeBottom)
		{
			final float right = getBoundsRight() + dragOffsetX;
			return Math.min(left + resizeOffsetX, right - 1f);
		}
		return left;
	}

	protected float getBoundsTopWithOffset()
	{
		// The flags select the two top corners, and the moved top is kept at least 1 unit above
		// the shifted bottom.
		final boolean resizeLeft = (resizeDir == ResizeDirection.TOP_LEFT);
		final boolean resizeRight = (resizeDir == ResizeDirection.TOP_RIGHT);

		final float top = getBoundsTop() + dragOffsetY;
		if(resizeLeft || resizeRight)
		{
			final float bottom = getBoundsBottom() + dragOffsetY;
			return Math.min(top + resizeOffsetY, bottom - 1f);
		}
		return top;
	}

	protected float getBoundsRightWithOffset()
	{
		// With left 10, right 50 and resizeOffsetX -60 the result is max(-10, 11) = 11, so the
		// width never drops below 1.
		final boolean resizeTop = (resizeDir == ResizeDirection.TOP_RIGHT);
		final boolean resizeBottom = (resizeDir == ResizeDirection.BOTTOM_RIGHT);

		final float right = getBoundsRight() + dragOffsetX;
		if(resizeTop || resizeBottom)
		{
			final float left = getBoundsLeft() + dragOffsetX;
			return Math.max(right + resizeOffsetX, left + 1f);
		}
		return right;
	}

	protected float getBoundsBottomWithOffset()
	{
		// The flags select the two bottom corners, and the moved bottom is kept at least 1 unit
		// below the shifted top.
		final boolean resizeLeft = (resizeDir == ResizeDirection.BOTTOM_LEFT);
		final boolean resizeRight = (resizeDir == ResizeDirection.BOTTOM_RIGHT);

		final float bottom = getBoundsBottom() + dragOffsetY;
		if(resizeLeft || resizeRight)
		{
			final float top = getBoundsTop() + dragOffsetY;
			return Math.max(bottom + resizeOffsetY, top + 1f);
		}
		return bottom;
	}

	public float resizeX()
	{
		// Uses exact float comparison against raw bounds and tries the left edge first. A pending
		// drag offset alone makes the left differ, so the shifted left is returned. With no drag,
		// left 10, right 50 and TOP_RIGHT offset 5, left stays 10 and the result is 55.
		float x = getBoundsLeftWithOffset();
		if(x != getBoundsLeft())
		{
			return x;
		}
		x = getBoundsRightWithOffset();
		return (x != getBoundsRight()) ? x : NO_RESIZE;
	}

	public float resizeY()
	{
		float y = getBoundsTopWithOffset();
		if(y != getBoundsTop())
		{
			return y;
		}
		y = getBoundsBottomWithOffset();
		return (y != getBoundsBottom()) ? y : NO_RESIZE;
	}

	public final boolean isSelected()
	{
		return selected;
	}

	public final void setSelected(boolean selected)
	{
		// The callback fires only on a real change; setting the same value twice notifies once.
		if(selected != this.selected)
		{
			this.selected = selected;
			onSelectedChanged(selected);
		}
	}

	public final boolean isLocked()
	{
		return locked;
	}

	public final void setLocked(boolean locked)
	{
		if(locked != this.locked)
		{
			this.locked = locked;
			onLockedChanged(locked);
		}
	}

	public final void drawChildren(@NonNull Canvas canvas)
	{
		if(hasChildren())
		{
			for(BlueprintElement e : children())
			{
				e.draw(canvas);
			}
		}
	}

	public final void addCurrentSnapshotToHistory()
	{
		final BlueprintHistorySnapshot snapshot = getHistorySnapshot();
		if(snapshot != null)
		{
			blueprintView.addHistoryUndo(snapshot);
		}
	}

	/**
	 * Must be set by snapshotBeforeCommit before addToHistoryIfChanged reads it with a non-null
	 * snapshot.
	 */
	private transient RectF _boundsBeforeCommit;

	/**
	 * Called by a drag or resize commit before it changes the element. Returns the snapshot to
	 * record, or null when addToHistory is false.
	 */
	protected final BlueprintHistorySnapshot snapshotBeforeCommit(boolean addToHistory)
	{
		// Copied because getBounds returns the shared _bounds, which the later getBounds call in
		// addToHistoryIfChanged overwrites.
		_boundsBeforeCommit = new RectF(getBounds());
		return addToHistory ? getHistorySnapshot() : null;
	}

	/**
	 * Records the snapshot only when the commit changed the bounds. An offset that rounds back to
	 * the same place changes nothing, and its snapshot would undo as a delete.
	 */
	protected final void addToHistoryIfChanged(BlueprintHistorySnapshot snapshot)
	{
		// The null check comes first, so the saved bounds are only read when a snapshot exists.
		// RectF.equals compares all four edges.
		if(snapshot != null && !_boundsBeforeCommit.equals(getBounds()))
		{
			blueprintView.addHistoryUndo(snapshot);
		}
	}

	void onSelectedChanged(boolean nowSelected)
	{
	}

	void onLockedChanged(boolean nowLocked)
	{
	}

	public final boolean UUIDEquals(BlueprintElement other)
	{
		return (other != null) && other.getUUID().equals(getUUID());
	}

	public final RectF getBounds()
	{
		if(_bounds == null)
		{
			_bounds = new RectF();
		}
		// Recomputed from the raw getters on every call, so the result is always current but
		// shared.
		_bounds.set(getBoundsLeft(), getBoundsTop(), getBoundsRight(), getBoundsBottom());
		return _bounds;
	}

	public final RectF getBoundsWithOffset()
	{
		if(_bounds == null)
		{
			_bounds = new RectF();
		}
		_bounds.set(getBoundsLeftWithOffset(), getBoundsTopWithOffset(), getBoundsRightWithOffset(), getBoundsBottomWithOffset());
		return _bounds;
	}

	public final void notifyElementRemoved()
	{
		// The added flag makes notifications idempotent: repeated removes or adds fire the
		// callback once per state change.
		if(added)
		{
			added = false;
			onElementRemoved();
		}
	}

	public final void notifyElementAdded()
	{
		if(!added)
		{
			added = true;
			onElementAdded();
		}
	}

	protected final void adjustPaintForLocked(Paint paint, float expectedAlpha)
	{
		// The stroke scales down with scaleFactor but never grows. For width 4, scale 0.5 gives 2,
		// scale 2 keeps 4, and scale 0.1 gives 0.4, raised to 1 below.
		final float curStroke = (paint.getStrokeWidth() * blueprintView.scaleFactor);
		final float stroke = Math.min(curStroke, paint.getStrokeWidth());
		if(this.isLocked())
		{
			// A locked paint only gets an opaque grey; its stroke width is left untouched.
			paint.setColor(0xFF777777);
		}
		else
		{
			paint.setStrokeWidth(Math.max(stroke, 1f));
			// For example, an expectedAlpha of 0.5 gives round(127.5) = 128.
			paint.setAlpha(Math.round(255f * expectedAlpha));
		}
	}

	protected void onElementRemoved()
	{
	}

	protected void onElementAdded()
	{
	}

	public final boolean isAdded()
	{
		return this.added;
	}

	public final float centerX()
	{
		return ((getBoundsLeft() + getBoundsRight()) / 2f);
	}

	public final float centerY()
	{
		return ((getBoundsTop() + getBoundsBottom()) / 2f);
	}

	public final float centerDistanceFrom(BlueprintElement e)
	{
		// A null element counts as distance 0, so a null comparator target makes all elements
		// compare equal.
		if(e == null) return 0f;

		final double a = Math.pow((e.centerX() - this.centerX()), 2.0);
		final double b = Math.pow((e.centerY() - this.centerY()), 2.0);
		return (float) Math.sqrt(a + b);
	}

	public final boolean contains(BlueprintElement e)
	{
		// Elements on different grids never contain each other. A container with zero or negative
		// width or height contains nothing, and the inclusive edges mean a valid element contains
		// itself.
		if((e != null) && (e.getGrid() == getGrid()))
		{
			final float tl0x = getBoundsLeft();
			final float tl0y = getBoundsTop();
			final float br0x = getBoundsRight();
			final float br0y = getBoundsBottom();
			final float tl1x = e.getBoundsLeft();
			final float tl1y = e.getBoundsTop();
			final float br1x = e.getBoundsRight();
			final float br1y = e.getBoundsBottom();

			if((tl0x >= br0x) || (tl0y >= br0y)) return false;
			return ((tl0x <= tl1x) && (tl0y <= tl1y) && (br0x >= br1x) && (br0y >= br1y));
		}
		return false;
	}

	public final boolean intersects(BlueprintElement e)
	{
		if((e != null) && (e.getGrid() == getGrid()))
		{
			final float x0 = getBoundsLeft();
			final float y0 = getBoundsTop();
			final float x1 = getBoundsRight();
			final float y1 = getBoundsBottom();
			final float x2 = e.getBoundsLeft();
			final float y2 = e.getBoundsTop();
			final float x3 = e.getBoundsRight();
			final float y3 = e.getBoundsBottom();

			// Edges are inclusive, so boxes that only touch, such as x 0 to 10 and 10 to 20, count
			// as intersecting.
			return ((x0 <= x3) && (x2 <= x1) && (y0 <= y3) && (y2 <= y1));
		}
		return false;
	}

	// Non-overridable
	public final void draw(@NonNull Canvas canvas)
	{
		// Draws only this element; children are drawn separately through drawChildren.
		if(!noDraw)
		{
			doDraw(canvas);
		}
	}

	// Non-overridable
	public final boolean shouldBeSelectableByTouch(float x, float y, int slopX, int slopY)
	{
		// A locked element is never selectable, draggable or resizable, and for resizing null
		// means no corner was hit.
		return !isLocked() && doShouldBeSelectableByTouch(x, y, slopX, slopY);
	}

	// Non-overridable
	public final boolean shouldBeDraggableByTouch(float x, float y)
	{
		return !isLocked() && doShouldBeDraggableByTouch(x, y);
	}

	// Non-overridable
	public final ResizeDirection shouldBeResizableByTouch(float x, float y)
	{
		return isLocked() ? null : doShouldBeResizableByTouch(x, y);
	}

	// Non-overridable
	public final boolean isIdenticalTo(BlueprintElement other)
	{
		// Exact class equality means a subclass instance never matches its parent class, and it
		// lets the hooks cast the other element.
		return (other != null) && (other.getClass() == this.getClass()) && doIsIdenticalTo(other);
	}

	// Non-overridable
	public final boolean hasSameContent(BlueprintElement other)
	{
		return (other != null) && (other.getClass() == this.getClass()) && doHasSameContent(other);
	}

	// Non-overridable
	public final Animator newCreateFromAnimator(BlueprintElement originalElement)
	{
		if(originalElement == null)
		{
			return newOnCreateAnimator();
		}

		// If the types don't match, or no specific animator is available, fall back to the create animator
		if(originalElement.getClass() != getClass())
		{
			return newOnCreateAnimator();
		}
		final Animator animator = doNewCreateFromAnimator(originalElement);
		if(animator == null)
		{
			return newOnCreateAnimator();
		}
		return animator;
	}

	// Non-overridable
	public final BlueprintElement duplicate()
	{
		// Returns null if the hook yields nothing or a different class. The raw linkGrid is
		// copied, so the stored 9999 encoding carries over unchanged.
		final BlueprintElement newElement = doDuplicate();
		if(newElement == null)
		{
			return null;
		}
		else if(newElement.getClass() != getClass())
		{
			return null;
		}
		else
		{
			newElement.linkGrid = linkGrid;
		}
		return newElement;
	}

	public final String userVisibleName()
	{
		// Removes every occurrence of the word, so a class named BlueprintArrow yields Arrow.
		return this.getClass().getSimpleName().replace("Blueprint", "");
	}

	public void warmup()
	{
	}

	public final String toSvgPath()
	{
		String path = doToSvgPath();
		// Null or whitespace-only paths become the empty string; any other path is returned
		// untrimmed.
		if((path == null) || (TextUtils.getTrimmedLength(path) == 0)) path = "";
		return path;
	}

	protected String doToSvgPath()
	{
		return null;
	}

	protected void forceLoadResources()
	{
	}

	/**
	 * Sorts elements nearest-centre-first relative to target. Equal distances, and NaN distances,
	 * compare as 0.
	 */
	public static final class DistanceComparator implements Comparator<BlueprintElement>
	{
		BlueprintElement target;

		DistanceComparator(BlueprintElement target)
		{
			this.target = target;
		}

		@Override
		public int compare(BlueprintElement lhs, BlueprintElement rhs)
		{
			final float distanceLhs = lhs.centerDistanceFrom(target);
			final float distanceRhs = rhs.centerDistanceFrom(target);

			return (distanceLhs < distanceRhs) ? -1 : (distanceRhs < distanceLhs) ? 1 : 0;
		}
	}
}
