/*
 * Renders and edits a multi-screen wireframe canvas. Elements (rectangles, ovals, lines, text,
 * icons) live in one list tagged with a screen index, and up to six screens sit side by side on a
 * cell grid that the user pans and pinches, long-presses to add shapes, and drags or resizes.
 * Coordinate conversions, hit tests and drawing in this view read scaleFactor, scrollX/scrollY and
 * screen 0's edges minX..maxY, so any change to scale, scroll or view size must pass through
 * enforceMinsAndMaxes before the next draw. Edits push snapshots onto capped undo/redo lists and
 * post state changes on the event bus, while in presentation mode taps follow element links
 * between screens through zoomToFitGrid. State copies the view's fields for JSON persistence and
 * for the bitmap and SVG exports, which swap a state in, render it and put the previous one back;
 * createDefaultArtboard needs a sized view, so early callers queue such work with runWhenSized.
 */
package com.nortatro.blueprint.viewcore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Property;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.nortatro.blueprint.BlueprintHistorySnapshot;
import com.nortatro.blueprint.BlueprintIconChooser;
import com.nortatro.blueprint.BlueprintProject;
import com.nortatro.blueprint.FreeableResources;
import com.nortatro.blueprint.GsonPrefs;
import com.nortatro.blueprint.IntervalAverager;
import com.nortatro.blueprint.Locator;
import com.nortatro.blueprint.MainActivity;
import com.nortatro.blueprint.ParseAnalyticsDispatcher;
import com.nortatro.blueprint.R;
import com.nortatro.blueprint.events.ActionBarEvent;
import com.nortatro.blueprint.events.HideActionBarEvent;
import com.nortatro.blueprint.events.RequestActionBarStateEvent;
import com.nortatro.blueprint.events.ScreenCreatedEvent;
import com.nortatro.blueprint.events.ShapeSelectedEvent;
import com.nortatro.blueprint.events.UndoRedoHistoryModifiedEvent;
import com.nortatro.blueprint.util.AnimUtil;
import com.nortatro.blueprint.util.ViewUtil;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Implements ResourceOwner so the registrar it joins in onAttachedToWindow can call freeResources
 * to drop the cached bitmap; the view leaves the registrar in free().
 */
public class BlueprintView extends View implements
        FreeableResources.ResourceOwner {

    private static final boolean DEBUG_CLEAR_GRID_COUNT_ON_RESTORE = false;
    private static final boolean DEBUG_CLEAR_NUM_GRIDS_ON_RESTORE = false;
    private static final boolean DEBUG_CLEAR_CUR_GRID_ON_RESTORE = false;
    private static final boolean DEBUG_CLEAR_SCALE_ON_RESTORE = false;
    private static final boolean DEBUG_CLEAR_SCROLL_ON_RESTORE = false;
    private static final boolean DEBUG_CLEAR_SHAPE_TYPE_ON_RESTORE = false;
    private static final boolean DEBUG_CLEAR_ELEMENTS_ON_RESTORE = false;
    private static final boolean DEBUG_CLEAR_HISTORY_ON_RESTORE = false;
    /**
     * Upper bound for scaleFactor. The lower bound is SCALE_MIN(), which depends on the measured
     * view height, and both are applied in enforceMinsAndMaxes and applyScaleFactor.
     */
    private static final float SCALE_MAX = 2.75f;
    private static final float SCALE_FACTOR_DEFAULT = 1f;
    /**
     * Default screen size in cells, also the artboard size in createDefaultArtboard. With 16 dp
     * cells a 24 by 40 screen is 384 by 640 dp at scale 1.
     */
    private static final int GRID_COUNT_X_DEFAULT = 24;
    private static final int GRID_COUNT_Y_DEFAULT = 40;
    /**
     * Shape a long press creates when nothing else was chosen, and the value
     * sanitizeAndDefaultFields puts back when shapeType is null.
     */
    private static final Class<? extends BlueprintElement> SHAPE_TYPE_DEFAULT = BlueprintRect.class;
    private static final float SCROLL_X_DEFAULT = 0;
    private static final float SCROLL_Y_DEFAULT = 0;
    private static final int NUM_GRIDS_DEFAULT = 1;
    /**
     * Cap on the screen count: the new-screen dialog stops adding at this count, the add-screen
     * button is neither drawn nor hit-tested once it is reached, and sanitizeAndDefaultFields
     * resets any count above it to one.
     */
    private static final int NUM_GRIDS_MAX = 6;

    /**
     * Preference key for performNTimes, which lets the longer swipe hint appear on the first three
     * entries into presentation mode.
     */
    private static final String PRESENTATION_MODE_TUT_TAG = "SHOW_PRESENTATION_MODE_TUT";

    /**
     * Cell edge in dp at scale 1; sanitizeAndDefaultFields and resetCompletely convert it with
     * dpToPx into gridSquareSizePx, the base of every cell-to-pixel conversion.
     */
    private static final int GRID_SQUARE_SIZE_DP = 16;

    // when scale is above this factor, sub-grid rounding begins (tied to grid lines)
    private static final float SUBGRID_THRESHOLD = 2;

    // between grids [backgrounds] there's a bit of space
    private static final int GRID_PADDING_CELLS = 48;

    // new screen button size
    private static final int NEW_SCREEN_BUTTON_SIZE_CELLS = 56;

    /**
     * Padding above and below a screen when zoomToFitGrid frames it in presentation mode.
     */
    private static final int PRESENTATION_MODE_PADDING_DP = 16;

    /**
     * Outside presentation mode zoomToFitGrid pads the top by the toolbar height plus this value
     * and the bottom by this value alone.
     */
    private static final int ARTBOARD_CREATE_PADDING_DP = 44;

    /**
     * Each history list holds at most this many snapshots; the oldest entries at index 0 are
     * dropped before a new one goes in.
     */
    private static final int MAX_HISTORY_SIZE = 32;

    /**
     * Tags on the two locked rectangles createDefaultArtboard adds to each new screen: the screen
     * frame and the two-row bar above it.
     */
    private static final String TAG_ARTBOARD_INNER = "ARTBOARD_INNER";
    private static final String TAG_ARTBOARD_STATUS = "ARTBOARD_STATUS";

    /**
     * Outlier threshold in onScale, in scale-factor change per nanosecond. A jump of 0.1 within 10
     * ms is 0.1 / 10,000,000 = 1e-8, above the cutoff, so that sample is replaced by the previous
     * one.
     */
    private static final double SCALE_OUTLIER_CUTOFF = 0.000000008;

    /**
     * Distance in dp that a finger, or the finger spacing, must change before
     * handleScrollScaleCommits decides whether a two-finger gesture is a pan or a pinch.
     */
    private static final double SCROLL_SCALE_COMMIT_THRESHOLD = 8;
    /**
     * A two-finger gesture counts as a pan when its move speed exceeds its spacing-change speed by
     * more than this ratio, and as a pinch otherwise.
     */
    private static final double SCROLL_TO_SCALE_COMMIT_RATIO = 1.25;

    /**
     * Asset path that getTypeface loads once for both text paints.
     */
    private static final String CUSTOM_TYPEFACE_FONT_PATH = "fonts/OpenSans-Regular.ttf";

    // -------------- SERIALIZATION [STATE] --------------
    public static final class State {

        /**
         * Holds a copy of what rebuilds the view: grid size, zoom and scroll, the shape type as a
         * class name, screen count and position, both histories and all elements. Gson reads and
         * writes these private fields directly.
         */
        private int gridCountX;
        private int gridCountY;
        private float scaleFactor;
        private float scrollX;
        private float scrollY;
        private String shapeTypeClassName;
        private int numGrids;
        private int curGrid;

        private ArrayList<BlueprintHistorySnapshot> undoHistory;
        private ArrayList<BlueprintHistorySnapshot> redoHistory;
        private ArrayList<BlueprintElement> elements;

        /**
         * Screen count stored in the snapshot; screenToBitmap and screenToSVG check requested
         * screens against the same field.
         */
        public int screenCount(){
            return numGrids;
        }

        /**
         * The three lists are copied into new ArrayLists, so later adds and removes on the view
         * leave the snapshot's lists alone, while the element and snapshot objects inside are the
         * same instances the view holds.
         */
        public State(final BlueprintView v) {

            gridCountX = v.gridCountX;
            gridCountY = v.gridCountY;
            scaleFactor = v.scaleFactor;
            scrollX = v.scrollX;
            scrollY = v.scrollY;
            shapeTypeClassName = v.shapeType.getName();
            numGrids = v.numGrids;
            // curGrid can equal numGrids while presentation mode is parked on the empty add-screen
            // slot; clamping saves curGrid 3 with 3 screens as 2, a real screen.
            curGrid = Math.min(v.curGrid, v.numGrids - 1);

            undoHistory = new ArrayList<>(v.undoHistory);
            redoHistory = new ArrayList<>(v.redoHistory);
            elements = new ArrayList<>(v.elements);
        }

        /**
         * setupGsonBuilder registers the element and snapshot subtypes, so each list entry is
         * written with its concrete type and fromJson can rebuild the right subclass.
         */
        public String toJson() {
            GsonBuilder b = new GsonBuilder();
            setupGsonBuilder(b);
            final Gson gson = b.create();
            return gson.toJson(this);
        }

        /**
         * Returns null instead of throwing for a null or empty string and for any parse failure,
         * which is logged, so callers must handle a missing state.
         */
        @Nullable
        public static State fromJson(String json) {

            if (json == null || json.isEmpty()) {
                return null;
            }

            try {
                GsonBuilder b = new GsonBuilder();
                setupGsonBuilder(b);
                final Gson gson = b.create();
                return gson.fromJson(json, State.class);
            } catch (Exception ex) {
                Timber.e(ex, "fromJson failed.");
                return null;
            }
        }

        /**
         * Order matters: prepareForView fills missing lists and points every element at this view
         * before the lists are copied in, sanitizeAndDefaultFields then recomputes pixel sizes and
         * clamps values that may be out of range, and only afterwards are the action bar and
         * history listeners notified.
         */
        public void restoreTo(@NonNull final BlueprintView v) {

            prepareForView(v);

            v.gridCountX = gridCountX;
            v.gridCountY = gridCountY;
            v.scaleFactor = scaleFactor;
            v.scrollX = scrollX;
            v.scrollY = scrollY;
            v.numGrids = numGrids;
            v.curGrid = curGrid;

            v.undoHistory = new ArrayList<>(undoHistory);
            v.redoHistory = new ArrayList<>(redoHistory);
            v.elements = new ArrayList<>(elements);

            // Each restored element gets the same added notice that addElementIfNotExisting gives.
            for (BlueprintElement element : v.elements) {
                element.notifyElementAdded();
            }

            // Runs after the raw fields are assigned, so a stored scale or screen count outside
            // the allowed range is replaced and scroll is clamped against the restored screen.
            v.sanitizeAndDefaultFields();

            // A missing class name keeps the view's current shape type, falling back to rectangles
            // only when that is null too.
            if (shapeTypeClassName == null || shapeTypeClassName.isEmpty()) {

                if (v.shapeType == null) {
                    v.shapeType = BlueprintRect.class;
                }

            } else {

                Class<?> clz;
                try {
                    clz = Class.forName(shapeTypeClassName);
                } catch (ClassNotFoundException e) {
                    // invalid shape type, default with no crash
                    e.printStackTrace();
                    clz = BlueprintRect.class;
                }

                // unchecked cast
                v.shapeType = (Class<? extends BlueprintElement>) clz;
            }

            // The action bar request matches whether any restored element is marked selected.
            if (v.getSelectedElement() != null) {
                v.requestActionBarStateElementSelected();
            } else {
                v.requestActionBarStateNormal();
            }

            v.dispatchUndoRedoHistoryEvent();
            // Setting _firstDraw makes the next onDraw warm up elements on the current and
            // neighbouring screens.
            v._firstDraw = true;

            v.postInvalidate();
        }

        /**
         * Gson leaves list fields null when the JSON lacks them; each missing list becomes an
         * empty one, and each element gets a reference to the view it is restored into.
         */
        private void prepareForView(@NonNull BlueprintView v) {

            if (elements == null) {
                elements = new ArrayList<>();
            }

            for (BlueprintElement e : elements) {
                e.setBlueprintView(v);
            }

            if (undoHistory == null) {
                undoHistory = new ArrayList<>();
            }

            if (redoHistory == null) {
                redoHistory = new ArrayList<>();
            }
        }
    }

    // -------------- View --------------
    private Typeface customTypeface;

    /**
     * While true, postInvalidate returns at once, so scale, scroll and element changes schedule no
     * redraw.
     */
    private boolean blockingInvalidate;

    /**
     * While cachingImage is set and cachedImage exists, onDraw copies the bitmap instead of
     * rendering grid and elements.
     */
    private boolean cachingImage;
    private Bitmap cachedImage;

    /**
     * Captures the current rendering once, handing the old bitmap to loadBitmapFromView for reuse,
     * and keeps the flag set until stopCachingImage; repeated calls while caching keep the first
     * capture.
     */
    public void startCachingImage() {
        if (!cachingImage) {
            cachedImage = ViewUtil.loadBitmapFromView(this, cachedImage);
            cachingImage = true;
        }
    }

    /**
     * Only clears the flag; the bitmap stays for the next startCachingImage and is recycled only
     * in freeResources.
     */
    public void stopCachingImage() {
        if (cachingImage) {
            cachingImage = false;
        }
    }

    /**
     * Called through the resource registrar; turning caching off along with recycling keeps onDraw
     * from drawing the recycled bitmap.
     */
    @Override
    public void freeResources() {
        cachingImage = false;
        if (cachedImage != null) {
            cachedImage.recycle();
            cachedImage = null;
        }
    }

    public boolean isBlockingInvalidate() {
        return blockingInvalidate;
    }

    public void setBlockingInvalidate(boolean blockingInvalidate) {
        this.blockingInvalidate = blockingInvalidate;
    }

    /**
     * Derived grid sizes, the screen count, the current screen and the mode are set before
     * enforceMinsAndMaxes, which reads them. Elements are removed with notification, and history
     * events are posted so listeners see the empty lists.
     */
    public void resetCompletely() {

        gridCountX = GRID_COUNT_X_DEFAULT;
        gridCountY = GRID_COUNT_Y_DEFAULT;

        gridSquareSizePx = ViewUtil.dpToPx(GRID_SQUARE_SIZE_DP);
        gridSizeWidth = gridCountX * gridSquareSizePx;
        gridSizeHeight = gridCountY * gridSquareSizePx;
        gridSizeHalfWidth = gridSizeWidth / 2f;
        gridSizeHalfHeight = gridSizeHeight / 2f;

        scaleFactor = SCALE_FACTOR_DEFAULT;
        scrollX = SCROLL_X_DEFAULT;
        scrollY = SCROLL_Y_DEFAULT;
        shapeType = SHAPE_TYPE_DEFAULT;

        numGrids = NUM_GRIDS_DEFAULT;

        curGrid = 0;
        presentationMode = false;

        enforceMinsAndMaxes();

        undoHistory.clear();
        redoHistory.clear();
        // clearElements sends each element a removal notice before emptying the list;
        // clearDrawOnlyElements does the same for elements still shown by exit animations.
        clearElements();
        clearDrawOnlyElements();

        requestActionBarStateNormal();

        dispatchUndoRedoHistoryEvent();

        postInvalidate();
    }

    /**
     * Called from init and restoreTo. Non-positive grid counts become the defaults, a scale
     * outside SCALE_MIN()..SCALE_MAX is reset to 1 rather than clamped, and a screen count outside
     * 1..6 becomes 1; enforceMinsAndMaxes then clamps scroll and recomputes the screen edges.
     */
    private void sanitizeAndDefaultFields() {

        if (gridCountX <= 0) {
            gridCountX = GRID_COUNT_X_DEFAULT;
        }

        if (gridCountY <= 0) {
            gridCountY = GRID_COUNT_Y_DEFAULT;
        }

        // Pixel sizes are derived from the counts each time. With 32 px cells a 24 by 40 screen is
        // 768 by 1280 px at scale 1, with halves 384 and 640.
        gridSquareSizePx = ViewUtil.dpToPx(GRID_SQUARE_SIZE_DP);
        gridSizeWidth = gridCountX * gridSquareSizePx;
        gridSizeHeight = gridCountY * gridSquareSizePx;
        gridSizeHalfWidth = gridSizeWidth / 2f;
        gridSizeHalfHeight = gridSizeHeight / 2f;

        if (scaleFactor < SCALE_MIN() || scaleFactor > SCALE_MAX) {
            scaleFactor = SCALE_FACTOR_DEFAULT;
        }

        //noinspection ConstantConditions
        if (shapeType == null) {
            shapeType = SHAPE_TYPE_DEFAULT;
        }

        if (numGrids < 1 || numGrids > NUM_GRIDS_MAX) {
            numGrids = NUM_GRIDS_DEFAULT;
        }

        //noinspection PointlessBooleanExpression,ConstantConditions
        if (curGrid < 0 || curGrid >= NUM_GRIDS_MAX) {
            curGrid = 0;
        }

        enforceMinsAndMaxes();
    }

    // -------------- Graphics [constants] --------------
    int gridSquareSizePx;
    private int gridSizeWidth;
    private int gridSizeHeight;
    private float gridSizeHalfWidth;
    private float gridSizeHalfHeight;

    /**
     * Zero means not resolved yet; toolbarSize fills it on first use.
     */
    private int _toolbarSize;
    /**
     * Reads the theme's actionBarSize once and caches it, using 56 dp when the theme yields zero.
     */
    private int toolbarSize() {
        if (_toolbarSize == 0) {
            int[] actionBarSizeAttr = new int[] { android.R.attr.actionBarSize };
            TypedArray a = getContext().obtainStyledAttributes(actionBarSizeAttr);
            _toolbarSize = a.getDimensionPixelSize(0, 0);
            if (_toolbarSize == 0) {
                _toolbarSize = ViewUtil.dpToPx(56);
            }
            a.recycle();
        }
        return _toolbarSize;
    }

    /**
     * Smallest zoom: a screen two rows taller than gridCountY fits in 85% of the height below the
     * toolbar. For a 1920 px view, 168 px toolbar, 40 rows and 48 px cells: 1752 / 42 = 41.7, / 48
     * = 0.869, times 0.85 is about 0.74. Before layout the height is zero and 0.1 is returned.
     */
    private float SCALE_MIN() {
        if (viewHeight == 0) {
            // haven't laid out yet
            return 0.1f;
        }

        return ((viewHeight - toolbarSize()) / (gridCountY + 2)) / (gridSquareSizePx) * 0.85f;
    }

    // -------------- COORDINATES / GRAPHICS [state] --------------
    float scaleFactor;         // scale -- 1 = 100%, 1.5 = 150% ...

    /**
     * Cell size and half cell size at the current zoom, refreshed by enforceMinsAndMaxes; drawGrid
     * places sub-grid lines with the half size.
     */
    float scaledGridSquareSizePx;
    float halfScaledGridSquareSizePx;

    /**
     * Scroll is in pixels at the current zoom, measured from the position where screen 0 is
     * centred, so zero on both axes centres screen 0; applyScaleFactor rescales these when the
     * zoom changes.
     */
    float scrollX;
    float scrollY;

    // -------------- CONFIGURATION --------------
    private boolean presentationMode;
    /**
     * Set once a presentation-mode swipe has changed screen, so the rest of that gesture cannot
     * change it again; cleared on touch down, up and cancel.
     */
    private boolean _blockScrollInPresMode;

    /**
     * numGrids counts the screens; curGrid is the screen in view and can equal numGrids while
     * presentation mode shows the empty add-screen slot.
     */
    private int numGrids;
    private int curGrid;

    /**
     * Recomputes everything derived from scale and scroll: clamps scaleFactor, refreshes the
     * scaled cell sizes, clamps scrollX and scrollY, then sets minX..maxY, screen 0's edges in
     * view pixels. Any change to scale, scroll, view size or screen count must be followed by this
     * call before drawing or hit testing.
     */
    private void enforceMinsAndMaxes() {

        scaleFactor = Math.max(Math.min(scaleFactor, SCALE_MAX), SCALE_MIN());
        scaledGridSquareSizePx = gridSquareSizePx * scaleFactor;
        halfScaledGridSquareSizePx = scaledGridSquareSizePx * 0.5f;

        // allow an extra grid for zooming out a bit if in presentation mode
        int grids = (presentationMode || _performingZoomToFitGrid) ? (numGrids + 1) : (curGrid + 1);

        // Outside presentation mode and zoom-to-fit, scrollX stays between the right edge of
        // screen curGrid and two screen widths left of it. At scale 1 with 32 px cells and curGrid
        // 1 the top is (2 * 24 + 48) * 32 = 3072, the bottom 3072 - 1536 = 1536, and centring
        // screen 1 needs (72 + 12) * 32 - 384 = 2304.
        if (!presentationMode && !_performingZoomToFitGrid) {
            scrollX = Math.max(Math.min(scrollX,
                            gridToPx(gridCountX * grids + ((grids - 1) * GRID_PADDING_CELLS))),
                    gridToPx(gridCountX * grids + ((grids - 1) * GRID_PADDING_CELLS)) - gridToPx(gridCountX * 2));
        } else {
            // In presentation mode or during zoom-to-fit the range covers every screen plus the
            // add slot and reaches one screen width below zero.
            scrollX = Math.max(Math.min(scrollX,
                            gridToPx(gridCountX * grids + ((grids - 1) * GRID_PADDING_CELLS))),
                    -gridToPx(gridCountX));
        }

        // Vertical scroll is limited to half a screen height either way; gridCountY / 2 is integer
        // division, 20 rows for 40.
        scrollY = Math.max(Math.min(scrollY, gridToPx(gridCountY / 2)), -gridToPx(gridCountY / 2));

        // Touch handlers subtract minX and minY to get cell coordinates; other screens are reached
        // by adding their cell offset to these edges.
        minX = halfViewWidth - gridSizeHalfWidth * scaleFactor - scrollX;
        maxX = halfViewWidth + gridSizeHalfWidth * scaleFactor - scrollX;
        minY = halfViewHeight - gridSizeHalfHeight * scaleFactor - scrollY;
        maxY = halfViewHeight + gridSizeHalfHeight * scaleFactor - scrollY;
    }

    float minX;
    float minY;
    float maxX;
    float maxY;

    private int gridCountX;
    private int gridCountY;
    /**
     * Element class a long press creates; ShapeSelectedEvent and restoreTo replace it.
     */
    Class<? extends BlueprintElement> shapeType;

    /**
     * Parallel buffers of raw two-finger scroll samples (x distance, y distance, time in ns);
     * scrollsCount entries are valid, and resetAveragers sets it to zero on touch down without
     * shrinking the arrays.
     */
    private float[] _scrollsX;
    private float[] _scrollsY;
    private long[] scrollNanos;
    private int scrollsCount;

    /**
     * Appends one sample, creating 8-slot arrays on first use and doubling all three together when
     * full, so indexes stay aligned across them.
     */
    private void trackScroll(float x, float y, long nano) {
        if (_scrollsX == null) {
            _scrollsX = new float[8];
            _scrollsY = new float[8];
            scrollNanos = new long[8];
        }

        while (scrollsCount >= _scrollsX.length) {
            final int oldSize = _scrollsX.length;
            final int newSize = oldSize * 2;
            float[] xs = new float[newSize];
            float[] ys = new float[newSize];
            long[] ns = new long[newSize];
            System.arraycopy(_scrollsX, 0, xs, 0, oldSize);
            System.arraycopy(_scrollsY, 0, ys, 0, oldSize);
            System.arraycopy(scrollNanos, 0, ns, 0, oldSize);
            _scrollsX = xs;
            _scrollsY = ys;
            scrollNanos = ns;
        }

        _scrollsX[scrollsCount] = x;
        _scrollsY[scrollsCount] = y;
        scrollNanos[scrollsCount] = nano;
        ++scrollsCount;
    }

    /**
     * Velocity in px per ms along x for type 0 and y otherwise, from samples no older than durMs
     * before the newest. Sample i weighs (i + 1) / count, so later samples count more; the
     * weighted mean distance is divided by the weighted mean gap between samples.
     */
    private double scrollVel(int type, double durMs) {

        if (scrollsCount == 0) {
            return 0;
        }

        double newestNano = scrollNanos[scrollsCount - 1];
        double threshNano = newestNano - (durMs * IntervalAverager.MS_TO_NANOS);
        double oldestNano = Double.MAX_VALUE;

        double distX = 0;
        double totalNanos = 0;

        double weightSum = 0;

        double prevNano = 0;

        // Example: 5 px samples at 0, 10 and 20 ms with count 3 weigh 1/3, 2/3 and 1; distance 10
        // over weight 2 is 5 px, gaps 0, 10 and 10 ms give 16.7 / 2 = 8.3 ms, so the result is
        // about 0.6 px per ms.
        for (int i = 0; i < scrollsCount; ++i) {

            final double nano = scrollNanos[i];
            if (nano < threshNano) {
                continue;
            }

            if (oldestNano == Double.MAX_VALUE) {
                oldestNano = nano;
            }

            final double weight = (i + 1) / (double) scrollsCount;

            distX += (type == 0 ? _scrollsX[i] : _scrollsY[i]) * weight;

            // The first sample inside the window has no predecessor, so its gap counts as zero
            // while its weight still counts.
            if (prevNano == 0) {
                prevNano = nano;
            }

            totalNanos += ((nano - prevNano) * weight);
            weightSum += weight;
            prevNano = nano;
        }

        final double aveDist = distX / weightSum;
        final double aveInt = totalNanos / weightSum;
        return aveDist / (aveInt / IntervalAverager.MS_TO_NANOS); // unit is :   px / ms
    }

    // linked elements -- passed-in 'els' param ends up populated with ALL linked elements, if exists
    private HashSet<BlueprintElement> sharedLinkElements(BlueprintElement target, HashSet<BlueprintElement> els) {

        // Flood fill over elements on any screen: an element joins when it shares the current
        // one's link target, intersects it and is not yet collected, and the search repeats from
        // it. The start is skipped only in its own pass, so with A, B and C overlapping in a chain
        // and all linked to screen 2, starting at A collects B, A and C.
        if (els == null) {
            els = new HashSet<>();
        }

        if (target != null) {
            final int targetLink = target.getLinkGrid();

            if (targetLink != -1) {
                for (BlueprintElement el : elements) {
                    // skip self
                    if (el == target) {
                        continue;
                    }
                    if (targetLink != el.getLinkGrid()) {
                        continue;
                    }
                    if (els.contains(el)) {
                        // prevent duplicate
                        continue;
                    }
                    if (target.intersects(el)) {
                        // hit shared link element
                        els.add(el);
                        sharedLinkElements(el, els);
                    }
                }
            }
        }
        return els;
    }

    /**
     * Returns the index of the first element whose link names an existing screen other than the
     * current one, or -1; since callers sort by selection and then area, the smallest linked
     * element under the finger wins.
     */
    private int findFirstValidLinkIndex(final List<? extends BlueprintElement> els) {

        if (els == null || els.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < els.size(); ++i) {

            final BlueprintElement el = els.get(i);

            // visit first link found that goes somewhere
            final int link = el.getLinkGrid();
            if (link >= 0 && link < numGrids && link != curGrid) {
                return i;
            }
        }
        return -1;
    }

    // copies the unlocked elements of the given project screen into newGrid
    private void copyFromStateAndScreen(final StateAndScreen scr, final int newGrid, final boolean clearLink) {

        // A null source, a missing project or a screen index outside the project's screen count
        // copies nothing; "Empty Screen" takes this path because it has no map entry.
        if (scr == null || scr.project == null || scr.screen < 0 || scr.screen >= scr.project.screenCount()) {
            return;
        }

        // Only unlocked elements of the source screen are duplicated. Each copy moves right by the
        // gap between the two screens' left edges, 2 * (24 + 48) = 144 cells from screen 0 to
        // screen 2, and is added with no history, selection or animation.
        final State projState = scr.project.getState(gsonPrefs());
        for (BlueprintElement element : projState.elements) {
            if (element.getGrid() != scr.screen) {
                continue;
            }
            if (element.isLocked()) {
                continue;
            }

            final BlueprintElement dup = element.duplicate();
            if (dup != null) {
                // The caller asks for links to be dropped when the source is another project,
                // whose screen indexes do not match this project's screens.
                if (clearLink) {
                    dup.clearLinkGrid();
                }

                // attach the duplicate to this view
                dup.setBlueprintView(this);

                final float gridX0 = boundsForGrid(dup.getGrid()).left;
                final float gridX1 = boundsForGrid(newGrid).left;

                final float offsetX = gridX1 - gridX0;

                dup.setGrid(newGrid);
                dup.offsetDragOffset(offsetX, 0);
                // gridRound rounds to half cells while this flag is set, so positions committed
                // here keep half-cell precision whatever the zoom; the flag is cleared right
                // after.
                _forceSubgridRound = true;
                dup.commitDragOffset(false);
                _forceSubgridRound = false;

                addElement(dup, false, false, false, true);
            }
        }
    }

    /**
     * Works only when MainActivity hosts the view. The spinner lists "Empty Screen", the active
     * project's previous screen when there is one, then every screen of each project MainActivity
     * returns; labels map to a project and 0-based screen, and OK adds a screen and copies the
     * chosen one into it.
     */
    private void createNewScreenDialog() {
        if (!(getContext() instanceof MainActivity)) {
            return;
        }
        final MainActivity mainActivity = (MainActivity) getContext();
        ArrayList<BlueprintProject> projects = mainActivity.getProjectsSnapshot();

        final BlueprintProject activeProj = mainActivity.getActiveProject();
        final String activeProjUuid = activeProj.uuid;

        Context ctx = new ContextThemeWrapper(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);

        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        // Dialog callbacks reach the layout and spinner through weak references and skip their
        // work when these are gone.
        final WeakReference<LinearLayout> llRef = new WeakReference<>(ll);

        final Spinner spinner = new Spinner(ctx);

        final ArrayList<String> screenNames = new ArrayList<>();
        final HashMap<String, StateAndScreen> scrNameMap = new HashMap<>();

        screenNames.add("Empty Screen");

        // previous screen, if possible
        if (curGrid - 1 >= 0) {
            final String name = "Copy Previous Screen";
            scrNameMap.put(name, new StateAndScreen(activeProj, curGrid - 1));
            screenNames.add(name);
        }

        for (BlueprintProject project : projects) {
            for (int j = 1; j <= project.screenCount(); ++j) {
                final String name = "Copy " + project.name + ", Screen " + j;

                scrNameMap.put(name, new StateAndScreen(project, j - 1));
                screenNames.add(name);
            }
        }

        final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(ctx,
                R.layout.view_dupscreen_spinneritem, screenNames.toArray(new String[screenNames.size()]));
        spinnerAdapter.setDropDownViewResource(R.layout.view_dupscreen_spinneritem);
        spinner.setAdapter(spinnerAdapter);

        spinner.setSelection(0); // select default; no copy

        ll.addView(spinner);
        final WeakReference<Spinner> spinRef = new WeakReference<>(spinner);

        final AlertDialog dg = new AlertDialog.Builder(ctx)
                .setTitle("Create New Screen")
                .setView(ll)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The count is raised first; if that passes the cap it goes back
                                // to the cap and no artboard, analytics event or
                                // ScreenCreatedEvent follows.
                                ++numGrids;
                                if (numGrids > NUM_GRIDS_MAX) {
                                    numGrids = NUM_GRIDS_MAX;
                                } else {
                                    // createDefaultArtboard frames the new last screen and zooms
                                    // there; the analytics label differs when this screen reached
                                    // the cap.
                                    createDefaultArtboard(true);
                                    if (numGrids == NUM_GRIDS_MAX) {
                                        analytics().trackButtonClickAtLocation("addNewScreen", "maxScreens");
                                    } else {
                                        analytics().trackButtonClick("addNewScreen");
                                    }
                                    bus().post(new ScreenCreatedEvent(BlueprintView.this, numGrids - 1));
                                }

                                final Spinner spinner = spinRef.get();
                                if (spinner != null) {
                                    final StateAndScreen scr = scrNameMap.get(spinner.getSelectedItem());
                                    // Only screens copied from a project whose uuid differs from
                                    // the active one lose their links.
                                    copyFromStateAndScreen(scr, numGrids - 1, scr != null && !scr.project.uuid.equals(activeProjUuid));
                                }

                                postInvalidate();

                                // After OK, dismiss and cancel the layout is detached from its
                                // parent, so the same views are not left inside a closed dialog.
                                LinearLayout ll = llRef.get();
                                if (ll != null) {
                                    ViewParent vp = ll.getParent();
                                    if (vp instanceof ViewGroup) {
                                        ((ViewGroup) vp).removeView(ll);
                                    }
                                }
                            }
                        }
                ).setNegativeButton(android.R.string.cancel, null)
                .create();

        dg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LinearLayout ll = llRef.get();
                if (ll != null) {
                    ViewParent vp = ll.getParent();
                    if (vp instanceof ViewGroup) {
                        ((ViewGroup) vp).removeView(ll);
                    }
                }
            }
        });

        dg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LinearLayout ll = llRef.get();
                if (ll != null) {
                    ViewParent vp = ll.getParent();
                    if (vp instanceof ViewGroup) {
                        ((ViewGroup) vp).removeView(ll);
                    }
                }
            }
        });

        dg.show();

        // The dialog pops in: its window content starts transparent at zero scale and animates to
        // full size on a hardware layer.
        dg.getWindow().getDecorView().setAlpha(0);
        dg.getWindow().getDecorView().setScaleX(0);
        dg.getWindow().getDecorView().setScaleY(0);
        dg.getWindow().getDecorView().animate().alpha(1).scaleX(1).scaleY(1).withLayer();

        // Margins are set after show, once the layout sits in the dialog and has margin layout
        // params.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ll.getLayoutParams();
        lp.rightMargin = lp.leftMargin = lp.bottomMargin = lp.topMargin = ViewUtil.dpToPx(16);
    }

    // -------------- EXPORT --------------
    @Nullable
    public Bitmap screenToBitmap(State bmpState, int screen) {

        // Renders one screen of another state by borrowing this view: current state and mode are
        // saved, the given state restored, presentation mode forced, the screen framed without
        // animation and drawn, then the saved state and mode return. Returns null for a null state
        // or a screen outside 0..numGrids-1.
        if (bmpState == null || screen < 0 || screen >= bmpState.numGrids) {
            return null;
        }

        final boolean presMode = presentationMode;
        final State state = new State(this);

        bmpState.restoreTo(this);
        forceSetPresentationMode();
        zoomToFitGrid(false, screen);

        // _screenshotMode stops onDraw tinting linked elements in the capture.
        _screenshotMode = true;

        // Elements of the captured screen are asked to load their resources before the synchronous
        // capture.
        for (BlueprintElement e : elements) {
            if (e.getGrid() == curGrid) {
                e.forceLoadResources();
            }
        }

        final Bitmap bitmap = ViewUtil.loadBitmapFromView(this);

        _screenshotMode = false;

        // presentationMode is not part of State, so it is put back by hand before the saved state.
        presentationMode = presMode;
        state.restoreTo(this);
        postInvalidate();

        return bitmap;
    }

    /**
     * Same borrow-and-restore as screenToBitmap, returning SVG text in cell units, or null on the
     * same bad input.
     */
    public String screenToSVG(State svgState, int screen) {

        if (svgState == null || screen < 0 || screen >= svgState.numGrids) {
            return null;
        }

        final boolean presMode = presentationMode;
        final State state = new State(this);

        svgState.restoreTo(this);
        forceSetPresentationMode();
        zoomToFitGrid(false, screen);

        // The viewBox keeps one cell of margin and two extra rows above for the status bar; for 24
        // by 40 cells it is "-1 -3 26 44", and the background rect fills it.
        final int statusHeight = 2;
        final int vbx = -1;
        final int vby = -statusHeight - 1;
        final int vbw = gridCountX + 2;
        final int vbh = gridCountY + statusHeight + 2;

        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"" + vbx + " " + vby + " " + vbw + " "
                + vbh + "\">";
        svg += "<rect x=\"" + vbx + "\" y=\"" + vby + "\" width=\"" + vbw + "\" height=\"" + vbh
                + "\" fill=\"#2b2b2b\"/>";

        // Each element on the framed screen adds its own SVG fragment; null or blank fragments are
        // skipped.
        for (BlueprintElement el : elements) {
            if (el.getGrid() != curGrid) {
                continue;
            }
            final String data = el.doToSvgPath();
            if (data != null && TextUtils.getTrimmedLength(data) != 0) {
                svg += data;
            }
        }

        svg += "</svg>";

        presentationMode = presMode;
        state.restoreTo(this);
        postInvalidate();

        return svg;
    }

    // -------------- GESTURES [state] --------------
    private BlueprintElement _dragElement; // dragging, not resizing...
    /**
     * Set when a long press has created an element. The gesture detector reports no scrolls after
     * a long press, so onTouchEvent derives move distances from the last pointer position and
     * calls onScroll itself; Float.MIN_VALUE marks "no previous position" and gives zero distance
     * on the first move.
     */
    private boolean _callOnScrollManually;
    private float _callOnScrollManuallyScrollX;
    private float _callOnScrollManuallyScrollY;

    /**
     * Element being resized and the edge or corner being pulled, chosen in onDown and cleared on
     * commit or cancel.
     */
    private BlueprintElement.ResizeDirection _resizeDir;
    private BlueprintElement _resizeElement;

    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Pinch factors and two-finger scroll distances pass through these averagers; on finger up
     * their averages and sample intervals set the fling animations.
     */
    private final IntervalAverager _scaleAverager = new IntervalAverager(0.75, new AccelerateInterpolator(8));
    private final IntervalAverager _scrollAveragerX = new IntervalAverager(0.75, new AccelerateInterpolator(8));
    private final IntervalAverager _scrollAveragerY = new IntervalAverager(0.75, new AccelerateInterpolator(8));

    /**
     * View-level animators (zoom to fit, scale and scroll flings, double-tap zoom, button bounce);
     * commonAnimatorListenerAdapter removes each when it ends. Animators started by
     * startAnimationForElement are not listed here.
     */
    private final HashSet<Animator> _activeAnimators = new HashSet<>();

    /**
     * Horizontal scroll summed since touch down; presentation mode compares it with the swipe
     * distance.
     */
    private float _totalScrollX;

    // -------------- DATA --------------
    private ArrayList<BlueprintHistorySnapshot> undoHistory = new ArrayList<>();
    /**
     * Both history lists keep the newest snapshot at the end.
     */
    private ArrayList<BlueprintHistorySnapshot> redoHistory = new ArrayList<>();
    /**
     * Elements of every screen in one list; list order is the draw order and settles ties in hit
     * tests, since the sorts used there are stable.
     */
    private ArrayList<BlueprintElement> elements = new ArrayList<>();
    /**
     * Elements drawn but not part of the document, such as deleted or replaced elements still
     * playing an exit animation.
     */
    private ArrayList<BlueprintElement> drawOnlyElements = new ArrayList<>();
    /**
     * Target screen of a running animated zoom, drawn together with curGrid; -1 otherwise.
     */
    private int nextGrid = -1;
    /**
     * True while registered on the bus, so free unregisters only once; Otto throws when an
     * unregistered object is unregistered.
     */
    private boolean _needsBusUnregister;

    /**
     * Work queued by runWhenSized until onSizeChanged runs it.
     */
    private ArrayList<Runnable> _runWhenSized;

    /**
     * Registers every element and snapshot subclass for polymorphic JSON; a new subclass must be
     * added here, since RuntimeTypeAdapterFactory cannot write or rebuild unregistered subtypes.
     */
    public static void setupGsonBuilder(@NonNull GsonBuilder builder) {
        builder.registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(BlueprintElement.class)
                .registerSubtype(BlueprintRect.class)
                .registerSubtype(BlueprintOval.class)
                .registerSubtype(BlueprintLine.class)
                .registerSubtype(BlueprintText.class)
                .registerSubtype(BlueprintIcon.class));

        builder.registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(BlueprintHistorySnapshot.class)
                .registerSubtype(BlueprintRect.RectHistorySnapshot.class)
                .registerSubtype(BlueprintOval.OvalHistorySnapshot.class)
                .registerSubtype(BlueprintLine.LineHistorySnapshot.class)
                .registerSubtype(BlueprintText.TextHistorySnapshot.class)
                .registerSubtype(BlueprintIcon.IconHistorySnapshot.class));
    }

    /**
     * Every constructor ends in init, which does the same setup whatever the attributes.
     */
    public BlueprintView(final Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public BlueprintView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public BlueprintView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BlueprintView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Paints are built once in init and reused every frame.
     */
    Paint bgPaint;

    Paint gridLinePaint;
    Paint gridLineThickPaint;
    Paint subGridLinePaint;

    Paint shapeLinePaint;
    Paint selectedShapeLinePaint;
    Paint shapeVectorPaint;
    Paint selectedShapeVectorPaint;

    Paint textPaint;
    Paint selectedTextPaint;

    Paint addNewScreenPaint;
    Paint addNewScreenBoxPaint;
    Paint addNewScreenLinePaint;

    // custom color filter for elements that are linked to another grid
    ColorFilter linkedElementColorFilter;

    /**
     * sanitizeAndDefaultFields runs first because it sets gridSquareSizePx and the pixel sizes;
     * the view has no size yet, so SCALE_MIN() returns 0.1 here.
     */
    private void init(final Context context, final AttributeSet attrs, final int defStyleAttr,
                      final int defStyleRes) {

        sanitizeAndDefaultFields();

        scaleGestureDetector = new ScaleGestureDetector(getContext(), scaleGestureListener);
        gestureDetector = new GestureDetectorCompat(getContext(), simpleOnGestureListener);

        bgPaint = new Paint();
        bgPaint.setColor(getResources().getColor(R.color.window_background));

        gridLinePaint = new Paint();
        gridLinePaint.setColor(0x19ffffff);
        gridLinePaint.setStrokeWidth(ViewUtil.dpToPx(1));
        gridLineThickPaint = new Paint();
        gridLineThickPaint.setColor(0x33ffffff);
        gridLineThickPaint.setStrokeWidth(ViewUtil.dpToPx(1));
        subGridLinePaint = new Paint();
        subGridLinePaint.setColor(0x0cffffff);
        subGridLinePaint.setStrokeWidth(ViewUtil.dpToPx(1));

        shapeLinePaint = new Paint();
        shapeLinePaint.setStyle(Paint.Style.STROKE);

        shapeLinePaint.setColor(0x99ffffff);
        shapeLinePaint.setStrokeWidth(ViewUtil.dpToPx(2));

        selectedShapeLinePaint = new Paint();
        selectedShapeLinePaint.setStyle(Paint.Style.STROKE);
        selectedShapeLinePaint.setColor(0xffffffff);
        selectedShapeLinePaint.setStrokeWidth(ViewUtil.dpToPx(3));

        shapeVectorPaint = new Paint();
        shapeVectorPaint.setColor(0x99ffffff);

        selectedShapeVectorPaint = new Paint();
        selectedShapeVectorPaint.setColor(0xffffffff);

        textPaint = new Paint();
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // The custom typeface is skipped in the layout editor's preview.
        if (!isInEditMode()) {
            textPaint.setTypeface(getTypeface());
        }

        selectedTextPaint = new Paint();
        selectedTextPaint.setColor(0xffffffff);
        selectedTextPaint.setTextAlign(Paint.Align.LEFT);
        if (!isInEditMode()) {
            selectedTextPaint.setTypeface(getTypeface());
        }

        addNewScreenPaint = new Paint();
        addNewScreenPaint.setColor(getResources().getColor(R.color.primary));
        addNewScreenPaint.setStyle(Paint.Style.FILL);
        addNewScreenPaint.setAntiAlias(true);

        addNewScreenBoxPaint = new Paint();
        addNewScreenBoxPaint.setColor(getResources().getColor(R.color.accent));
        addNewScreenBoxPaint.setAlpha(32);
        addNewScreenBoxPaint.setStyle(Paint.Style.FILL);

        addNewScreenLinePaint = new Paint();
        addNewScreenLinePaint.setColor(getResources().getColor(R.color.accent));
        addNewScreenLinePaint.setStyle(Paint.Style.STROKE);
        addNewScreenLinePaint.setStrokeWidth(ViewUtil.dpToPx(3));

        // onDraw sets this on the shared paints while a linked element draws in presentation mode;
        // it multiplies each drawn colour by the filter colour.
        linkedElementColorFilter = new PorterDuffColorFilter(0xff00ffff, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Warms elements on the current screen and the screens directly beside it, so with curGrid 2
     * it covers screens 1, 2 and 3.
     */
    private void warmupElementsOnNearbyScreens() {

        for (BlueprintElement element : elements) {
            if (Math.abs(curGrid - element.getGrid()) > 1) {
                continue;
            }
            element.warmup();
        }
    }

    /**
     * Throws until the view has a size, so early callers go through runWhenSized. Adds two locked
     * rectangles without history, a 24 by 40 frame centred in the last screen and a two-row bar
     * directly above it, then frames curGrid.
     */
    public void createDefaultArtboard(final boolean animate) {

        if (viewWidth == 0 || viewHeight == 0 || halfViewWidth == 0 || halfViewHeight == 0) {
            throw new IllegalStateException("View must be sized first.");
        }

        final int gridW = GRID_COUNT_X_DEFAULT;
        final int gridH = GRID_COUNT_Y_DEFAULT;

        // Left cell of the last screen: with two 24-cell screens that is 24 + 48 = 72, so the
        // frame spans 72..96 by 0..40 and the bar 72..96 by -2..0.
        final int gridOffX = gridCountX * (numGrids - 1) + ((numGrids - 1) * GRID_PADDING_CELLS);

        final int innerGridX = gridOffX + (gridCountX / 2) - (gridW / 2);
        final int innerGridY = (gridCountY / 2) - (gridH / 2);

        BlueprintRect boardInner = new BlueprintRect(this, curGrid, new Rect(innerGridX, innerGridY, innerGridX + gridW, innerGridY + gridH));
        boardInner.addTag(TAG_ARTBOARD_INNER);
        boardInner.setLocked(true);
        boardInner.setStrokeOffsetPercent(-0.5f, -0.5f);

        final int artH = 2;
        final int artX = innerGridX;
        final int artY = innerGridY - artH;

        BlueprintRect status = new BlueprintRect(this, curGrid, new Rect(artX, artY, artX + gridW, artY + artH));
        status.addTag(TAG_ARTBOARD_STATUS);
        status.setLocked(true);
        status.setStrokeOffsetPercent(-0.5f, 0.5f);

        addElement(boardInner, false, false, false, true);
        addElement(status, false, false, false, true);

        zoomToFitGrid(animate, curGrid);
    }

    /**
     * True only when both histories are empty and every remaining element is locked, as for a
     * project holding nothing but artboard frames.
     */
    public boolean isEmptyWithNoHistory() {
        if (!undoHistory.isEmpty()) {
            return false;
        }
        if (!redoHistory.isEmpty()) {
            return false;
        }

        int nonLockedCount = 0;
        for (BlueprintElement element : elements) {
            if (element.isLocked()) {
                continue;
            }
            ++nonLockedCount;
        }

        return nonLockedCount == 0;
    }

    public void zoomToFitCurrentGrid() {
        zoomToFitGrid(false, curGrid);
    }

    public int getScreenCount() {
        return numGrids;
    }

    public Class<? extends BlueprintElement> getShapeType() {
        return shapeType;
    }

    // -------------- Cull --------------
    private RectF _cullRect;

    /**
     * Reuses one RectF for the element's visible bounds in cells and reports true when they miss
     * the view's bounds in cells.
     */
    @SuppressWarnings("RedundantIfStatement")
    private boolean shouldCullElement(BlueprintElement e, RectF viewBoundsInGridSpace) {

        if (_cullRect == null) {
            _cullRect = new RectF();
        }


        e.visibleBounds(_cullRect);
        if (!RectF.intersects(_cullRect, viewBoundsInGridSpace)) {
            return true;
        }

        return false;
    }

    public boolean isPresentationMode() {
        return presentationMode;
    }

    // -------------- GRID HELPERS --------------
    float gridRound(float f) {

        // Above double zoom, or while _forceSubgridRound is set, values round to the nearest half
        // cell to match the sub-grid drawGrid shows; otherwise to whole cells, so 3.3 becomes 3.5
        // or 3.
        if (_forceSubgridRound || scaleFactor > SUBGRID_THRESHOLD) {

            return Math.round(f * 2f) / 2f;

        } else {

            return Math.round(f);
        }
    }

    /**
     * Pixels at the current zoom to cells: with 32 px cells at scale 2, 128 px is 2 cells;
     * gridToPx is the inverse.
     */
    float pxToGrid(float px) {
        return px / (gridSquareSizePx * scaleFactor);
    }

    float gridToPx(float grid) {
        return (gridSquareSizePx * scaleFactor) * grid;
    }

    /**
     * Cell coordinates are measured from screen 0's left edge, so a touch on screen 1 starts at x
     * = 72 with default sizes.
     */
    float gridXForMotionEvent(@NonNull MotionEvent e) {
        return pxToGrid(e.getX() - minX);
    }

    float gridYForMotionEvent(@NonNull MotionEvent e) {
        return pxToGrid(e.getY() - minY);
    }

    /**
     * Same conversion for every pointer, in pointer index order.
     */
    float[] gridXForMotionEventAllPointers(@NonNull MotionEvent e) {
        final float[] xs = new float[e.getPointerCount()];

        for (int i = 0; i < xs.length; ++i) {
            xs[i] = pxToGrid(e.getX(i) - minX);
        }

        return xs;
    }

    float[] gridYForMotionEventAllPointers(@NonNull MotionEvent e) {
        final float[] ys = new float[e.getPointerCount()];

        for (int i = 0; i < ys.length; ++i) {
            ys[i] = pxToGrid(e.getY(i) - minY);
        }

        return ys;
    }

    /**
     * The cast truncates toward zero, so 0.7 and -0.7 both become 0.
     */
    int gridSnapXForMotionEvent(@NonNull MotionEvent e) {
        return (int) gridXForMotionEvent(e);
    }

    int gridSnapYForMotionEvent(@NonNull MotionEvent e) {
        return (int) gridYForMotionEvent(e);
    }

    /**
     * Bounds of a screen in cells; screen 2 with 24-cell screens spans 144..168 by 0..40. The
     * RectF is shared and overwritten by the next call, and gridBoundsToScreenBounds converts it
     * in place, so callers that keep it copy it first.
     */
    RectF boundsForGrid(int grid) {

        if (_boundsForGridRect == null) {
            _boundsForGridRect = new RectF();
        }

        final float startX = gridCountX * grid
                + (grid * GRID_PADDING_CELLS);
        final float startY = 0;

        _boundsForGridRect.set(startX, startY, startX + gridCountX, startY
                + gridCountY);

        return _boundsForGridRect;
    }

    private RectF _boundsForGridRect;

    // -------------- SCREEN RECYCLING --------------
    private void interpolateFromOtherScreen(final int otherGrid) {

        // Morphs the current screen from another one when a link is followed in place. Unlocked
        // elements of both screens are gathered, the other screen's ones duplicated onto this
        // screen, and current elements paired with duplicates in three passes: identical, same
        // content, then nearest of the same class.
        if (otherGrid == curGrid) {
            return;
        }

        final ArrayList<BlueprintElement> curEls = new ArrayList<>();
        final ArrayList<BlueprintElement> otherEls = new ArrayList<>();

        for (BlueprintElement element : elements) {
            if (element.isLocked()) {
                continue;
            }
            if (element.getGrid() != curGrid) {
                continue;
            }
            curEls.add(element);
        }

        for (BlueprintElement element : elements) {
            if (element.isLocked()) {
                continue;
            }
            if (element.getGrid() != otherGrid) {
                continue;
            }
            // Duplicates are shifted by the difference of the screens' left edges so both sets
            // share one coordinate space; they are never added to elements.
            BlueprintElement dup = element.duplicate();
            if (dup != null) {
                final float gridX0 = boundsForGrid(dup.getGrid()).left;
                final float gridX1 = boundsForGrid(curGrid).left;

                final float offsetX = gridX1 - gridX0;

                dup.setGrid(curGrid);
                dup.offsetDragOffset(offsetX, 0);
                _forceSubgridRound = true;
                dup.commitDragOffset(false);
                _forceSubgridRound = false;

                otherEls.add(dup);
            }
        }

        // maps each current element's uuid to its equivalent element from the other screen
        final HashMap<String, BlueprintElement> equivs = new HashMap<>();

        // Pass 1 pairs on isIdenticalTo; a paired duplicate leaves the candidate list, so each is
        // used once.
        for (BlueprintElement element : curEls) {

            final String elUuid = element.getUUID();

            if (equivs.get(elUuid) != null) {
                continue; // already equivalent
            }

            for (final Iterator<BlueprintElement> i = otherEls.iterator(); i.hasNext(); ) {

                final BlueprintElement old = i.next();

                // test real id for direct mapping
                if (old.isIdenticalTo(element)) {
                    equivs.put(elUuid, old);
                    i.remove();
                    break;
                }
            }
        }

        // Pass 2 pairs the remaining elements on hasSameContent.
        for (BlueprintElement element : curEls) {

            final String elUuid = element.getUUID();

            if (equivs.get(elUuid) != null) {
                continue; // already equivalent
            }

            for (final Iterator<BlueprintElement> i = otherEls.iterator(); i.hasNext(); ) {
                final BlueprintElement old = i.next();
                // old's content matches
                if (old.hasSameContent(element)) {
                    equivs.put(elUuid, old);
                    i.remove();
                    break;
                }
            }
        }

        final ArrayList<BlueprintElement> tmps = new ArrayList<>();

        // Pass 3 repeats sweeps, up to once per current element, because a pairing refused in one
        // sweep may pass once closer elements have partners; it stops when no duplicates remain or
        // every current element has one.
        outer:
        for (int i = 0; i < curEls.size(); ++i) {

            for (BlueprintElement element : curEls) {

                final String elUuid = element.getUUID();

                if (equivs.get(elUuid) != null) {
                    continue; // already equivalent
                }

                // For each unmatched element only the nearest duplicate of the same class is
                // tried.
                Collections.sort(otherEls, new BlueprintElement.DistanceComparator(element));

                for (Iterator<BlueprintElement> iterator = otherEls.iterator(); iterator.hasNext(); ) {
                    final BlueprintElement old = iterator.next();

                    if (old.getClass() != element.getClass()) {
                        continue;
                    }

                    tmps.clear();
                    tmps.addAll(curEls);

                    // The duplicate is accepted when no unmatched current element of its class is
                    // closer to it than this one; if rectangles A and B both face duplicate X and
                    // B is nearer, A's attempt fails until B is paired.
                    Collections.sort(tmps, new BlueprintElement.DistanceComparator(old));

                    boolean found = true;
                    for (BlueprintElement tmp : tmps) {

                        if (tmp.getClass() != old.getClass()) {
                            continue;
                        }

                        if (tmp == element) {
                            // got 'this' first, it's a match then
                            break;
                        }

                        // another unmatched element is closer to old
                        if (equivs.get(tmp.getUUID()) == null) {
                            found = false;
                            break;
                        }
                    }

                    if (found) {
                        equivs.put(elUuid, old);
                        iterator.remove();
                    }
                    // only the closest candidate of the same class is considered
                    break;
                }

                if (otherEls.isEmpty() || equivs.size() >= curEls.size()) {
                    break outer;
                }
            }
        }

        // Unmatched duplicates play their delete animation as draw-only elements, and
        // removeDrawOnly sends their removal notice at the end because they are not in elements.
        for (Iterator<BlueprintElement> i = otherEls.iterator(); i.hasNext(); ) {
            final BlueprintElement old = i.next();

            final Animator animator = old.newOnDeleteAnimator();
            if (animator == null) {
                continue;
            }

            addDrawOnly(old);

            animator.setDuration(200);
            animator.setInterpolator(new AccelerateInterpolator(2));
            startAnimationForElement(old, animator);
        }

        // animate current elements from their matching old elements
        for (BlueprintElement element : curEls) {
            // Elements without a partner pass a null equivalent to newCreateFromAnimator.
            final BlueprintElement equiv = equivs.get(element.getUUID());

            final Animator animator = element.newCreateFromAnimator(equiv);
            if (animator == null) {
                continue;
            }

            animator.setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator(2));
            startAnimationForElement(element, animator);
        }
    }

    // zoomToFit support
    private RectF _zoomToFitRect;
    /**
     * Set only around the zoomToFitGrid call that follows a link, making an animated zoom jump at
     * once and morph the screen contents instead.
     */
    private boolean _nextZoomToFitInPlace = false;
    /**
     * While true, enforceMinsAndMaxes lets scroll range over every screen plus the add slot.
     */
    private boolean _performingZoomToFitGrid = false;

    /**
     * Frames a screen: the target is its bounds in cells plus two rows for the status bar and dp
     * padding above and below. It then jumps and morphs, animates the view rectangle from the
     * current bounds, or jumps, and curGrid becomes grid when done; a pending undo or redo runs
     * after the framing settles.
     */
    private void zoomToFitGrid(final boolean animate, final int grid) {

        _performingZoomToFitGrid = true;

        // Read now because undo and redo clear these flags as soon as this call returns, before an
        // animated zoom ends.
        final boolean undoAfterZoom = _undoAfterZoom;
        final boolean redoAfterZoom = _redoAfterZoom;

        // Copied because getViewBoundsInGridSpace returns a shared rectangle that changes while
        // the animation runs.
        final RectF start = new RectF(getViewBoundsInGridSpace());
        RectF end = boundsForGrid(grid);

        if (end == null) {
            if (undoAfterZoom) {
                undo();
            } else if (redoAfterZoom) {
                redo();
            }
            _performingZoomToFitGrid = false;
            return;
        }

        // Copied because boundsForGrid's rectangle is shared and is edited below.
        end = new RectF(end);

        // The zoom estimated from the unpadded bounds only turns dp padding into cells: the 44 dp
        // bottom padding at 3 px per dp is 132 px, which with 48 px cells at zoom 0.8 is 3.4
        // cells.
        float targetScaleFactor = getTargetScaleFactorForZoom(end);

        float actionBarHeight = presentationMode ? PRESENTATION_MODE_PADDING_DP
                : ViewUtil.pxToDp(toolbarSize()) + ARTBOARD_CREATE_PADDING_DP;

        float padTop = presentationMode ? PRESENTATION_MODE_PADDING_DP : actionBarHeight;
        float padBottom = presentationMode ? PRESENTATION_MODE_PADDING_DP : ARTBOARD_CREATE_PADDING_DP;

        padTop = ViewUtil.dpToPx(padTop) / (gridSquareSizePx * targetScaleFactor);
        padBottom = ViewUtil.dpToPx(padBottom) / (gridSquareSizePx * targetScaleFactor);

        // The two rows above the screen hold the status bar createDefaultArtboard places there.
        end.top -= 2 + padTop;
        end.bottom += padBottom;

        // Already framed exactly: nothing animates, but a pending undo or redo still runs.
        if (start.equals(end)) {
            if (undoAfterZoom) {
                undo();
            } else if (redoAfterZoom) {
                redo();
            }
            _performingZoomToFitGrid = false;
            return;
        }

        // Running view-level animators are cancelled before a new framing starts.
        stopAllRunnablesAndAnimators();

        if (animate && _nextZoomToFitInPlace) {

            final int oldGrid = curGrid;
            curGrid = grid;

            applyZoomToFit(end);

            if (undoAfterZoom) {
                undo();
            } else if (redoAfterZoom) {
                redo();
            }

            _performingZoomToFitGrid = false;

            warmupElementsOnNearbyScreens();
            requestHideActionBar();

            interpolateFromOtherScreen(oldGrid);

        } else if (animate) {

            final ObjectAnimator oa;

            // When the screen changes, the target's unlocked elements are hidden until the zoom is
            // nearly over and then slide in; slideOff is positive when moving to a higher screen.
            final boolean finAnimateScreenTransition = grid != curGrid;

            final int slideOff = grid > curGrid ? 8 : -8;

            if (finAnimateScreenTransition) {
                for (BlueprintElement element : elements) {
                    if (element.getGrid() != grid) {
                        continue;
                    }
                    if (element.isLocked()) {
                        continue;
                    }

                    element.setNoDraw(true);
                }
            }

            final RectF finEnd = end;
            // finPlayed makes the slide-in run once, from the update listener past 90% or from
            // onAnimationEnd when that point was never reached, as after a cancel.
            final AtomicBoolean finPlayed = new AtomicBoolean();

            // onDraw draws nextGrid's elements beside curGrid's during the animation.
            nextGrid = grid;

            oa = ObjectAnimator.ofObject(this, new ZoomToBoundsProperty(),
                    AnimUtil.RECT_TYPE_EVALUATOR, start, end);
            oa.addListener(commonAnimatorListenerAdapter);
            oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    if (animation.getAnimatedFraction() > 0.9f && finAnimateScreenTransition
                            && !finPlayed.get()) {

                        finPlayed.set(true);

                        requestHideActionBar();

                        for (BlueprintElement element : elements) {
                            if (element.getGrid() != nextGrid) {
                                continue;
                            }
                            if (element.isLocked()) {
                                continue;
                            }

                            element.setNoDraw(false);

                            final Animator animator = element
                                    .newOnScreenTransitionAnimator(
                                            slideOff, 0, 2, 0);
                            if (animator == null) {
                                continue;
                            }

                            // Each element gets a duration of 180 to 199 ms, staggering their
                            // ends.
                            final int offs = new Random().nextInt(20);

                            animator.setDuration(180 + offs);
                            animator.setInterpolator(new OvershootInterpolator(1));

                            startAnimationForElement(element, animator);
                        }
                    }
                }
            });

            oa.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    // onAnimationEnd also runs after a cancel, so curGrid still updates and a
                    // pending undo or redo still runs when another animation stops this one.
                    curGrid = grid;
                    nextGrid = -1;

                    applyZoomToFit(finEnd);

                    // curGrid equal to numGrids means presentation mode landed on the add slot;
                    // performOnce lets the hint toast appear a single time.
                    if (curGrid == numGrids) {
                        if (gsonPrefs().performOnce("CREATE_SCREEN_TUT")) {

                            modeToast().setText("Tap + to create a new screen.");
                            modeToast().show();
                        }
                    }

                    if (undoAfterZoom) {
                        undo();
                    } else if (redoAfterZoom) {
                        redo();
                    }

                    _performingZoomToFitGrid = false;
                    warmupElementsOnNearbyScreens();

                    if (finAnimateScreenTransition && !finPlayed.get()) {
                        finPlayed.set(true);
                        requestHideActionBar();
                        for (BlueprintElement element : elements) {
                            if (element.getGrid() != curGrid) {
                                continue;
                            }
                            if (element.isLocked()) {
                                continue;
                            }

                            element.setNoDraw(false);

                            final Animator animator = element
                                    .newOnScreenTransitionAnimator(
                                            slideOff, 0, 2, 0);
                            if (animator == null) {
                                continue;
                            }

                            final int offs = new Random().nextInt(20);

                            animator.setDuration(180 + offs);
                            animator.setInterpolator(new OvershootInterpolator(1));

                            startAnimationForElement(element, animator);
                        }
                    }
                }
            });

            oa.setInterpolator(new DecelerateInterpolator(2));

            _activeAnimators.add(oa);
            oa.start();

        } else {

            // Without animation the screen switches and is framed in one step.
            curGrid = grid;

            applyZoomToFit(end);

            if (undoAfterZoom) {
                undo();
            } else if (redoAfterZoom) {
                redo();
            }

            _performingZoomToFitGrid = false;

            warmupElementsOnNearbyScreens();
        }
    }

    /**
     * Set by undo and redo around a zoomToFitGrid call so the history step runs after the target
     * screen is framed.
     */
    private boolean _undoAfterZoom = false;
    private boolean _redoAfterZoom = false;
    private boolean _forceSubgridRound = false;

    /**
     * Zoom that fits the bounds along the limiting axis; both branches compute scaleFactor * view
     * size / bounds in current pixels. For 24 by 44 cells in a 1080 by 1920 view the height limits
     * (0.545 < 0.5625), and with 48 px cells the result is 1920 / 2112 = 0.91.
     */
    private float getTargetScaleFactorForZoom(RectF zoomBounds) {

        float targetScaleFactor;

        if (zoomBounds.width() / zoomBounds.height() > (viewWidth / viewHeight)) {

            targetScaleFactor = scaleFactor
                    * (viewWidth / gridToPx(zoomBounds.width()));

        } else {

            targetScaleFactor = scaleFactor
                    * (viewHeight / ((gridSquareSizePx * scaleFactor) * zoomBounds.height()));
        }

        return targetScaleFactor;
    }

    /**
     * Widens the bounds around their centre to the view's aspect ratio, sets the zoom that fits
     * them, then scrolls their centre to the view centre; 24 by 44 cells in a 1080 by 1920 view
     * become 44 * 0.5625 = 24.75 cells wide, 0.375 more on each side.
     */
    private void applyZoomToFit(RectF zoomBounds) {

        if (_zoomToFitRect == null) {
            _zoomToFitRect = new RectF();
        }

        _zoomToFitRect.set(zoomBounds);

        float targetScaleFactor;

        if (_zoomToFitRect.width() / _zoomToFitRect.height() > (viewWidth / viewHeight)) {

            final float zoomHeight = _zoomToFitRect.width() * (viewHeight / viewWidth);

            _zoomToFitRect
                    .set(_zoomToFitRect.left, _zoomToFitRect.top
                                    + (_zoomToFitRect.height() / 2) - (zoomHeight / 2),
                            _zoomToFitRect.right, _zoomToFitRect.top
                                    + (_zoomToFitRect.height() / 2) + (zoomHeight / 2)
                    );

            targetScaleFactor = scaleFactor * (viewWidth / gridToPx(_zoomToFitRect.width()));

        } else {

            final float zoomWidth = _zoomToFitRect.height() * (viewWidth / viewHeight);

            _zoomToFitRect
                    .set(_zoomToFitRect.left
                                    + (_zoomToFitRect.width() / 2) - (zoomWidth / 2),
                            _zoomToFitRect.top, _zoomToFitRect.left
                                    + (_zoomToFitRect.width() / 2) + (zoomWidth / 2),
                            _zoomToFitRect.bottom
                    );

            targetScaleFactor = scaleFactor * (viewHeight / gridToPx(_zoomToFitRect.height()));
        }

        applyScaleFactor(targetScaleFactor);

        // The scale is applied first, so gridToPx here already uses the new zoom.
        applyHalfGridOffsetScroll(
                gridToPx(_zoomToFitRect.left + (_zoomToFitRect.width() / 2)),
                gridToPx(_zoomToFitRect.top + (_zoomToFitRect.height() / 2)));
    }

    /**
     * Clamps the new zoom, cancels any unfinished drag or resize, and rescales the scroll so the
     * same cell stays at the view centre.
     */
    private void applyScaleFactor(float newScaleFactor) {

        cancelDragAndResize();

        newScaleFactor = Math.max(Math.min(newScaleFactor, SCALE_MAX), SCALE_MIN());

        // Scroll is in pixels at the current zoom, so multiplying it by this ratio keeps the
        // centred cell fixed: scrollX 300 at scale 1 becomes 600 at scale 2.
        final float mult = (newScaleFactor / scaleFactor);

        // recalculate similar viewport; not pretty. but works ok.
        scrollX *= mult;
        scrollY *= mult;

        scaleFactor = newScaleFactor;

        enforceMinsAndMaxes();
        postInvalidate();
    }

    /**
     * Setter behind NewScreenButtonSizeProperty; the size is in dp and read by
     * addNewScreenButtonGridBounds.
     */
    private void applyNewScreenButtonSize(float newSize) {

        cancelDragAndResize();

        _addNewScreenButtonSize = newSize;

        postInvalidate();
    }

    /**
     * Scroll 0 centres screen 0, so a centre given in pixels from screen 0's top-left is shifted
     * back by half a screen.
     */
    private void applyHalfGridOffsetScroll(float scrollX, float scrollY) {

        applyScroll(scrollX - gridSizeHalfWidth * scaleFactor, scrollY - gridSizeHalfHeight
                * scaleFactor);
    }

    /**
     * Setter behind scroll flings; enforceMinsAndMaxes clamps the values.
     */
    private void applyScroll(float scrollX, float scrollY) {

        cancelDragAndResize();

        this.scrollX = scrollX;
        this.scrollY = scrollY;

        enforceMinsAndMaxes();
        postInvalidate();
    }

    /**
     * Drops uncommitted drag or resize offsets whenever zoom, scroll or another gesture takes
     * over.
     */
    private void cancelDragAndResize() {

        if (_dragElement != null) {
            _dragElement.cancelDragOffset();
            _dragElement = null;
            postInvalidate();
        }

        if (_resizeElement != null) {
            _resizeElement.cancelResizeOffset();
            _resizeElement = null;
            _resizeDir = null;
            postInvalidate();
        }
    }

    private Toast _modeToast;
    private Toast _sizeToast;

    /**
     * Created once and reused, so a new message replaces the toast text rather than stacking
     * toasts.
     */
    @SuppressLint("ShowToast")
    private Toast modeToast() {
        if (_modeToast == null) {
            _modeToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
            _modeToast.setGravity(Gravity.BOTTOM, 0, ViewUtil.dpToPx(32));
        }

        return _modeToast;
    }

    @SuppressLint("ShowToast")
    private Toast sizeToast() {
        if (_sizeToast == null) {
            _sizeToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
            // Shown 24 dp below the toolbar at half opacity.
            _sizeToast.setGravity(Gravity.TOP, 0, toolbarSize() + ViewUtil.dpToPx(24));
            _sizeToast.getView().setAlpha(0.5f);
        }

        return _sizeToast;
    }

    /**
     * Time of the last resize step and the element whose size is shown; together they throttle the
     * size toast.
     */
    private long _lastDisplaySizeToastForElementTime;
    private BlueprintElement _displaySizeToastForElementTarget;

    /**
     * Called on every resize step. It records the time and schedules the runnable only when the
     * target changes; the runnable then reposts itself every 200 ms and stops once more than 400
     * ms pass without a call.
     */
    void displaySizeToastForElement(BlueprintElement element) {
        _lastDisplaySizeToastForElementTime = System.currentTimeMillis();

        if (_displaySizeToastForElementTarget == element) {
            return;
        }

        _displaySizeToastForElementTarget = element;

        Handler h = getHandler();
        if (h == null) {
            return;
        }

        h.removeCallbacks(displaySizeToastForElementRunnable);
        h.postDelayed(displaySizeToastForElementRunnable, 200);
    }

    private final Runnable displaySizeToastForElementRunnable = new Runnable() {
        @Override
        public void run() {

            final BlueprintElement element = _displaySizeToastForElementTarget;

            final long curTime = System.currentTimeMillis();

            // A run finding more than 400 ms since the last call clears the target, so the next
            // call schedules afresh; with the last call at t, a run at t + 300 still shows the
            // size and one at t + 500 stops.
            if (element == null || curTime - _lastDisplaySizeToastForElementTime > 400) {

                _displaySizeToastForElementTarget = null;

                Handler h = getHandler();
                if (h != null) {
                    h.removeCallbacks(displaySizeToastForElementRunnable);
                }

                return;
            }

            RectF bounds = element.getBoundsWithOffset();

            float w = gridRound(bounds.width());
            float h = gridRound(bounds.height());

            // use ints for whole numbers
            if ((w - (int) w) == 0.0f && (h - (int) h) == 0.0f) {
                sizeToast().setText(((int) w + " x " + (int) h));
            } else {
                sizeToast().setText((w + " x " + h));
            }

            sizeToast().show();

            Handler handler = getHandler();
            if (handler != null) {
                handler.removeCallbacks(displaySizeToastForElementRunnable);

                // re-post to keep the size toast updated while resizing continues
                handler.postDelayed(displaySizeToastForElementRunnable, 200);
            }
        }
    };

    /**
     * Runs on finger up or cancel. A text or icon just created by long press opens its editor
     * first, with history ignored for that edit; then offsets are committed and the drag and
     * resize state cleared.
     */
    private void commitDragAndResize() {
        if (_dragElement != null) {
            if (_callOnScrollManually && (_dragElement instanceof BlueprintText
                    || _dragElement instanceof BlueprintIcon)) {
                edit(true);
            }

            _dragElement.commitDragOffset(true);
            _dragElement = null;
            _callOnScrollManually = false;
            postInvalidate();
        }

        if (_resizeElement != null) {
            _resizeElement.commitResizeOffset();
            _resizeElement = null;
            _resizeDir = null;
            postInvalidate();
        }

    }

    /**
     * Coalesces redraws: postInvalidate invalidates only while this is true and clears it, and
     * onDraw sets it back, so many changes between frames cost one invalidate.
     */
    private boolean _needsInvalidate = true;

    @Override
    public void postInvalidate() {

        if (blockingInvalidate) {
            return;
        }

        if (_needsInvalidate) {
            _needsInvalidate = false;
            super.invalidate();
        }
    }

    /**
     * Finger positions and time when the second finger went down, the start point for
     * handleScrollScaleCommits.
     */
    private long _touchDownNano;
    private float _touchDownX1, _touchDownY1, _touchDownX2, _touchDownY2;
    private boolean _doubleTouchDown;

    /**
     * Set when a tap-up hits the add-screen button, so the confirmed tap opens the new-screen
     * dialog.
     */
    private boolean _tappingNewScreen;

    public Class<? extends BlueprintElement> getSelectedElementType() {
        for (BlueprintElement element : elements) {
            if (element.isSelected()) {
                return element.getClass();
            }
        }

        return null;
    }

    /**
     * Once one is set for a two-finger gesture the other motion is ignored: onScale returns early
     * on _commitToScroll, and two-finger panning is skipped on _commitToScale. Both reset when a
     * second finger lands.
     */
    private boolean _commitToScroll;
    private boolean _commitToScale;

    /**
     * Last accepted pinch sample for the outlier check in onScale; zero means none yet.
     */
    private double _prevScaleFactorNano;
    private float _prevScaleFactorMult;

    /**
     * Decides whether a two-finger gesture pans or pinches, using pointers 0 and 1. When the
     * second finger arrives it records positions and time; until a choice is made it measures the
     * larger finger travel and the change in spacing in dp, and once either passes 8 dp compares
     * their speeds.
     */
    private void handleScrollScaleCommits(@NonNull MotionEvent ev) {

        final boolean newTouchDown = !(ev.getAction() == MotionEvent.ACTION_CANCEL
                || ev.getAction() == MotionEvent.ACTION_UP);

        if (ev.getPointerCount() <= 1) {

            _doubleTouchDown = false;

        } else {

            if (newTouchDown != _doubleTouchDown && newTouchDown) {

                _commitToScale = false;
                _commitToScroll = false;
                _touchDownX1 = ev.getX(0);
                _touchDownY1 = ev.getY(0);
                _touchDownX2 = ev.getX(1);
                _touchDownY2 = ev.getY(1);
                _touchDownNano = System.nanoTime();

            } else if (!_commitToScale && !_commitToScroll) {

                final float x1 = ev.getX(0);
                final float y1 = ev.getY(0);
                final float x2 = ev.getX(1);
                final float y2 = ev.getY(1);

                final double tSec = (System.nanoTime() - _touchDownNano) / 1000000000.0;

                final double pxToDp = ViewUtil.pxToDpFactor();

                // scroll velocity
                final double distDp1 = pxToDp * Math.sqrt(Math.pow(x1 - _touchDownX1, 2)
                        + Math.pow(y1 - _touchDownY1, 2));

                final double distDp2 = pxToDp * Math.sqrt(Math.pow(x2 - _touchDownX2, 2)
                        + Math.pow(y2 - _touchDownY2, 2));

                final double distDp = Math.max(distDp1, distDp2);
                final double velScroll = distDp / tSec;

                // scale velocity
                final double distDpScaleI = pxToDp * Math.sqrt(Math.pow(
                        _touchDownX1 - _touchDownX2, 2)
                        + Math.pow(_touchDownY1 - _touchDownY2, 2));

                final double distDpScaleN = pxToDp * Math.sqrt(Math.pow(x1 - x2, 2)
                        + Math.pow(y1 - y2, 2));

                final double scaleAmount = Math.abs(distDpScaleN - distDpScaleI);
                final double velScale = scaleAmount / tSec;

                // Example: after 0.1 s with 20 dp of travel and 4 dp of spacing change the speeds
                // are 200 and 40 dp/s; 5 > 1.25, so the gesture becomes a pan.
                if (distDp > SCROLL_SCALE_COMMIT_THRESHOLD
                        || scaleAmount > SCROLL_SCALE_COMMIT_THRESHOLD) {

                    if ((velScroll / velScale) > SCROLL_TO_SCALE_COMMIT_RATIO) {

                        _commitToScroll = true;

                    } else {

                        _commitToScale = true;
                    }
                }
            }

            _doubleTouchDown = newTouchDown;
        }
    }

    /**
     * Order matters: commit detection runs first, touch down resets state and stops drifts, up or
     * cancel commits drags and decides flings, a long-press drag is fed by hand, the detectors
     * then see the event, and only then do flings start. Returns true so the view keeps receiving
     * the gesture.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {

        boolean postScaleToStop = false;
        boolean postScrollToStop = false;

        handleScrollScaleCommits(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            _linkTappingGrid = -1;
            _tappingNewScreen = false;
            _totalScrollX = 0;
            _blockScrollInPresMode = false;

            // Only scale and scroll drifts stop here; zoom-to-fit and element animations continue.
            stopScaleAndScrollDriftAnimators();
            resetAveragers();
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {

            _totalScrollX = 0;
            _blockScrollInPresMode = false;

            // Committed before the detectors see the up event, so a pending drag or resize is
            // final first.
            commitDragAndResize();

            // A fling needs a committed gesture and at least two averaged samples.
            if (_commitToScale && _scaleAverager.size() > 1) {
                postScaleToStop = true;
            }

            if (_commitToScroll && _scrollAveragerX.size() > 1 && _scrollAveragerY.size() > 1) {
                postScrollToStop = true;

                double vx = scrollVel(0, 250);
                double vy = scrollVel(1, 250);
            }
        }


        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (_dragElement != null && _callOnScrollManually) {

                // Float.MIN_VALUE marks the first move after the long press, which therefore moves
                // nothing.
                float distX = _callOnScrollManuallyScrollX == Float.MIN_VALUE ? 0 : (_callOnScrollManuallyScrollX - event.getX());
                float distY = _callOnScrollManuallyScrollY == Float.MIN_VALUE ? 0 : (_callOnScrollManuallyScrollY - event.getY());

                _callOnScrollManuallyScrollX = event.getX();
                _callOnScrollManuallyScrollY = event.getY();

                // The same event fills both arguments; onScroll reads only the second one's
                // pointer count.
                simpleOnGestureListener.onScroll(event, event, distX, distY);
            }
        }

        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // Scale fling: avgScaleMult pulls the averaged pinch factor toward 1 and is applied once
        // per average sample interval over 300 ms. An average of 1.05 every 16 ms gives (1 + 0.63)
        // / 1.6 = 1.01875 applied 19 times, about 1.42; unless the scale would change by more than
        // 0.05, nothing animates.
        if (postScaleToStop) {

            long dur = 300;
            float targetScaleFactor = scaleFactor;
            long avgInterval = _scaleAverager.averageIntervalMs();
            float avgScaleMult = ((1 + (_scaleAverager
                    .getAverage() * 0.6f)) / (1 + 0.6f));
            // An average interval of 0 (samples under 1 ms apart) skips the fling, like the
            // scroll fling below.
            for (long d = dur; avgInterval > 0 && d > 0; d -= avgInterval) {
                targetScaleFactor *= avgScaleMult;
            }

            if (Math.abs(targetScaleFactor - scaleFactor) > 0.05f) {
                ObjectAnimator oa = ObjectAnimator.ofFloat(BlueprintView.this,
                        new ScaleFactorProperty(), scaleFactor, targetScaleFactor);
                oa.setDuration(dur);
                oa.addListener(commonAnimatorListenerAdapter);
                oa.setInterpolator(new DecelerateInterpolator());
                _activeAnimators.add(oa);
                oa.start();
            }

        } else if (postScrollToStop) {

            // Scroll fling: the end point adds the averaged step times 0.63 times the whole
            // intervals in 450 ms, by integer division. A 20 px step every 16 ms gives 20 * 0.63 *
            // 28 = 352.8 px; flings under 36 dp are skipped.
            long dur = 450;
            long avgIntervalX = _scrollAveragerX.averageIntervalMs();
            long avgIntervalY = _scrollAveragerY.averageIntervalMs();

            if (avgIntervalX != 0 && avgIntervalY != 0) {

                PointF start = new PointF(scrollX, scrollY);
                PointF end = new PointF(scrollX + (_scrollAveragerX.getAverage() * 0.63f) * (dur / avgIntervalX),
                        scrollY + (_scrollAveragerY.getAverage() * 0.63f) * (dur / avgIntervalY));

                double pxDist = Math.sqrt(Math.pow((end.x - start.x), 2)
                        + Math.pow((end.y - start.y), 2));

                if (ViewUtil.pxToDp((float) pxDist) > 36) {
                    ObjectAnimator oa = ObjectAnimator.ofObject(BlueprintView.this,
                            new ScrollProperty(), AnimUtil.POINT_TYPE_EVALUATOR, start, end);
                    oa.setDuration(dur);
                    oa.addListener(commonAnimatorListenerAdapter);
                    oa.setInterpolator(new DecelerateInterpolator());
                    _activeAnimators.add(oa);
                    oa.start();
                }
            }
        }

        // The base class still sees the event, but its result is ignored.
        super.onTouchEvent(event);
        return true;
    }

    // -------------- SIZE --------------
    public void runWhenSized(Runnable r) {
        // Queues only while width and height are both zero; otherwise the runnable runs at once on
        // the calling thread.
        if (viewWidth == 0 && viewHeight == 0) {
            if (_runWhenSized == null) {
                _runWhenSized = new ArrayList<>();
            }
            _runWhenSized.add(r);
        } else {
            r.run();
        }
    }

    /**
     * The half sizes are set before enforceMinsAndMaxes because the screen edges are measured from
     * the view centre, and SCALE_MIN() now uses the real height; queued runnables run once and the
     * queue is dropped.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw,
                                 final int oldh) {

        viewWidth = w;
        viewHeight = h;

        halfViewWidth = w / 2f;
        halfViewHeight = h / 2f;

        super.onSizeChanged(w, h, oldw, oldh);

        enforceMinsAndMaxes();
        postInvalidate();

        if (_runWhenSized != null) {
            for (Runnable r : _runWhenSized) {
                r.run();
            }
            _runWhenSized = null;
        }
    }

    private float viewWidth;
    private float viewHeight;
    private float halfViewWidth;
    private float halfViewHeight;

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public float getHalfViewWidth() {
        return halfViewWidth;
    }

    public float getHalfViewHeight() {
        return halfViewHeight;
    }

    /**
     * Outside the layout editor, joins the resource registrar and the event bus; the flag lets
     * free leave the bus once.
     */
    @Override
    protected void onAttachedToWindow() {
        if (!isInEditMode()) {
            super.onAttachedToWindow();
            registrar().registerResourceOwner(this);
            bus().register(this);
            _needsBusUnregister = true;
        }
    }

    /**
     * free() leaves the bus and registrar and cancels view-level animators; queued size work is
     * discarded.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {

            free();
            super.onDetachedFromWindow();
            _runWhenSized = null;
        }
    }

    public void free() {
        registrar().unregisterResourceOwner(this);
        stopAllRunnablesAndAnimators();
        if (_needsBusUnregister) {
            _needsBusUnregister = false;
            bus().unregister(this);
        }
    }

    private void stopAllRunnablesAndAnimators() {

        // This iterates over a copy because cancel() fires commonAnimatorListenerAdapter, which
        // removes the animator from _activeAnimators while the loop would still be walking it.
        for (final Animator animator : new HashSet<>(_activeAnimators)) {
            animator.cancel();
        }

        _activeAnimators.clear();
    }

    /**
     * Cancels only pinch and scroll drifts, recognised by the property names their Property
     * classes register, the simple class names; double-tap zoom also uses ScaleFactorProperty and
     * stops here as well.
     */
    private void stopScaleAndScrollDriftAnimators() {
        for (final Animator animator : new HashSet<>(_activeAnimators)) {
            if (!(animator instanceof ObjectAnimator)) {
                continue;
            }

            final String propName = ((ObjectAnimator) animator).getPropertyName();
            if (!ScaleFactorProperty.class.getSimpleName().equals(propName)
                    && !ScrollProperty.class.getSimpleName().equals(propName)) {
                continue;
            }

            animator.cancel();
            _activeAnimators.remove(animator);
        }
    }

    // -------------- EVENTS -- Otto --------------

    @Subscribe
    public void onActionBarEvent(ActionBarEvent event) {

        // Handles the action bar buttons and marks each handled. Delete removes the whole current
        // screen after a prompt in presentation mode, and otherwise the selected element.
        switch (event.id) {

            case R.id.action_edit:
                edit(false);
                event.eventHandled = true;
                break;

            case R.id.action_delete:
                if (presentationMode) {
                    deleteCurrentGrid(true);
                    analytics().trackButtonClick("deleteCurrentScreen");
                } else if (deleteSelectedElement()) {
                    requestActionBarStateNormal();
                }
                event.eventHandled = true;
                break;

            case R.id.action_undo:
                undo();
                event.eventHandled = true;
                break;

            case R.id.action_redo:
                redo();
                event.eventHandled = true;
                break;

            case R.id.action_link:
                link();
                event.eventHandled = true;
                break;

            case R.id.action_copy:
                duplicateCurrentlySelectedElement();
                event.eventHandled = true;
                break;

            case R.id.action_deselect:
                deselectAllElements();
                event.eventHandled = true;
                break;

            case R.id.action_presentation:
                togglePresentationMode();
                event.eventHandled = true;
                break;
        }
    }

    /**
     * Sets the shape the next long press creates.
     */
    @Subscribe
    public void onShapeSelected(final ShapeSelectedEvent event) {
        this.shapeType = event.shapeType;
    }

    /**
     * Otto calls this producer when a subscriber registers, so it gets the current history sizes
     * at once.
     */
    @Produce
    public UndoRedoHistoryModifiedEvent produceHistory() {
        return new UndoRedoHistoryModifiedEvent(this, undoHistory.size(),
                redoHistory.size());
    }

    // -------------- GESTURES --------------
    private final GestureDetector.OnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Time the last link was followed; for 1.5 s afterwards a tap does not restore the action
        // bar.
        private long lastLinkFollowTimeNano;

        // Runs on finger up before the tap is confirmed. In presentation mode it plays press
        // feedback on the add button or on a linked element and the elements sharing its link, and
        // records what was hit; onSingleTapConfirmed acts on it.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (motionEventIntersectsAddNewScreenButton(e)) {

                // The button shrinks to 63% of its size and back through one reverse repeat; the
                // end listener restores the exact size.
                ObjectAnimator oa = ObjectAnimator.ofFloat(BlueprintView.this,
                        new NewScreenButtonSizeProperty(),
                        NEW_SCREEN_BUTTON_SIZE_CELLS,
                        NEW_SCREEN_BUTTON_SIZE_CELLS * 0.63f);
                oa.setRepeatCount(1);
                oa.setRepeatMode(ObjectAnimator.REVERSE);
                oa.addListener(commonAnimatorListenerAdapter);
                oa.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        applyNewScreenButtonSize(NEW_SCREEN_BUTTON_SIZE_CELLS);
                    }
                });
                oa.setInterpolator(new AccelerateDecelerateInterpolator());
                oa.setDuration(150);
                _activeAnimators.add(oa);

                oa.start();

                _tappingNewScreen = true;
            }


            if (presentationMode) {

                final float gridX = gridXForMotionEvent(e);
                final float gridY = gridYForMotionEvent(e);

                final ArrayList<BlueprintElement> potentialSelections = new ArrayList<>();

                for (BlueprintElement element : elements) {
                    // Presentation mode hit tests with 2, 2 where editing uses 0, 0.
                    if (element.shouldBeSelectableByTouch(gridX, gridY, 2, 2)) {
                        potentialSelections.add(element);
                    }
                }

                // selected first, then smallest area first
                Collections.sort(potentialSelections, new BlueprintElementAreaComparator());

                if (potentialSelections.isEmpty()) {
                    return false;
                }

                final int linkIndex = findFirstValidLinkIndex(potentialSelections);
                if (linkIndex == -1) {
                    return false;
                }

                final BlueprintElement element = potentialSelections.get(linkIndex);
                final Animator animator = element.newOnLinkClickedAnimator();

                if (animator != null) {
                    animator.setDuration(100);
                    animator.setInterpolator(new DecelerateInterpolator());
                    startAnimationForElement(element, animator);

                    // Recorded only when the element has a click animation; onSingleTapConfirmed
                    // follows the link from this value.
                    _linkTappingGrid = element.getLinkGrid();

                    // animate SHARED link elements too.
                    final HashSet<BlueprintElement> sharedLinks = sharedLinkElements(element, null);
                    for (BlueprintElement shared : sharedLinks) {

                        final Animator sharedAnimator = shared.newOnLinkClickedAnimator();

                        if (sharedAnimator != null) {
                            sharedAnimator.setDuration(100);
                            sharedAnimator.setInterpolator(new DecelerateInterpolator());
                            startAnimationForElement(shared, sharedAnimator);
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {

            cancelDragAndResize();

            if (_tappingNewScreen) {

                createNewScreenDialog();

            } else if (presentationMode) {

                // A link to the current screen does not zoom; like a tap on nothing, it restores
                // the action bar unless a link was followed within 1.5 s.
                if (_linkTappingGrid >= 0 && _linkTappingGrid < numGrids) {

                    if (_linkTappingGrid == curGrid) {
                        if ((System.nanoTime() - lastLinkFollowTimeNano) > 1500000000) {
                            requestActionBarStateNormal();
                        }
                    } else {
                        // The in-place flag makes this zoom jump at once and morph the screen
                        // through interpolateFromOtherScreen.
                        _nextZoomToFitInPlace = true;
                        zoomToFitGrid(true, _linkTappingGrid);
                        _nextZoomToFitInPlace = false;
                        lastLinkFollowTimeNano = System.nanoTime();
                    }
                } else {
                    // a tap that doesn't follow a link restores the action bar
                    if ((System.nanoTime() - lastLinkFollowTimeNano) > 1500000000) {
                        requestActionBarStateNormal();
                    }
                }

            } else {

                // Editing mode: every element is deselected while candidates under the tap are
                // gathered, so the sort that follows orders by area alone.
                final float gridX = gridXForMotionEvent(e);
                final float gridY = gridYForMotionEvent(e);

                final BlueprintElement oldSelection = getSelectedElement();
                final boolean somethingSelected = oldSelection != null;

                final ArrayList<BlueprintElement> potentialSelections = new ArrayList<>();

                for (BlueprintElement element : elements) {
                    if (element.shouldBeSelectableByTouch(gridX, gridY, 0, 0)) {
                        potentialSelections.add(element);
                    }

                    element.setSelected(false);
                }

                // selected first, then smallest area first
                Collections.sort(potentialSelections, new BlueprintElementAreaComparator());

                // With a small shape inside a larger one, the first tap selects the small one, the
                // second the large one and the third the small one again, since only the first two
                // candidates take part.
                if (!potentialSelections.isEmpty()) {
                    BlueprintElement newSelectedElement;

                    // tapping the current selection again cycles to the next candidate
                    if (potentialSelections.size() > 1 && potentialSelections.get(0) == oldSelection) {
                        newSelectedElement = potentialSelections.get(1);
                    } else {
                        newSelectedElement = potentialSelections.get(0);

                    }

                    newSelectedElement.setSelected(true);
                    requestActionBarStateElementSelected();

                    {
                        // Shows the element's name and its size in cells, whole numbers without
                        // decimals.
                        RectF bounds = newSelectedElement.getBoundsWithOffset();

                        float w = gridRound(bounds.width());
                        float h = gridRound(bounds.height());

                        // use ints for whole numbers
                        if ((w - (int) w) == 0.0f && (h - (int) h) == 0.0f) {
                            sizeToast()
                                    .setText(
                                            newSelectedElement.userVisibleName() + " " + ((int) w + " x "
                                                    + (int) h));
                        } else {
                            sizeToast()
                                    .setText(
                                            newSelectedElement.userVisibleName() + " " + (w + " x " + h));
                        }

                        sizeToast().show();
                    }

                } else if (somethingSelected) {
                    // A tap on empty space after a selection resets the action bar and hides the
                    // size toast.
                    requestActionBarStateNormal();
                    sizeToast().cancel();
                }
                postInvalidate();
            }

            return false;
        }

        // Doubles the zoom with an animation, which applyScaleFactor clamps to SCALE_MAX; ignored
        // in presentation mode.
        @Override
        public boolean onDoubleTap(final MotionEvent e) {

            if (presentationMode) {
                return false;
            }

            stopAllRunnablesAndAnimators();
            cancelDragAndResize();

            if (scaleFactor < SCALE_MAX) {
                ObjectAnimator oa = ObjectAnimator.ofFloat(BlueprintView.this,
                        new ScaleFactorProperty(), scaleFactor, scaleFactor * 2);
                oa.addListener(commonAnimatorListenerAdapter);
                oa.setInterpolator(new DecelerateInterpolator());
                _activeAnimators.add(oa);
                oa.start();
            }

            return false;
        }

        // Picks the element one finger will manipulate. A resize handle wins, the first element in
        // list order with one under the finger; otherwise the selected draggable element, or
        // failing that the smallest, is dragged.
        @Override
        public boolean onDown(final MotionEvent e) {

            if (presentationMode) {
                return false;
            }

            if (e.getPointerCount() != 1) {
                return false;
            }

            final float gridX = gridXForMotionEvent(e);
            final float gridY = gridYForMotionEvent(e);

            for (BlueprintElement element : elements) {
                BlueprintElement.ResizeDirection dir = element
                        .shouldBeResizableByTouch(gridX, gridY);
                if (dir != null) {
                    _resizeElement = element;
                    _resizeDir = dir;
                    break;
                }
            }

            if (_resizeElement == null) {
                // element drag
                final ArrayList<BlueprintElement> potentialDrags = new ArrayList<>();

                for (BlueprintElement element : elements) {
                    if (element.shouldBeDraggableByTouch(gridX, gridY)) {
                        potentialDrags.add(element);
                    }
                }

                Collections.sort(potentialDrags, new BlueprintElementAreaComparator());

                if (!potentialDrags.isEmpty()) {
                    _dragElement = potentialDrags.get(0);
                }
            }

            postInvalidate();

            return false;
        }

        // Presentation mode turns horizontal scroll into screen changes; editing mode drags or
        // resizes with one finger and pans with two.
        @Override
        public boolean onScroll(MotionEvent e1, final MotionEvent e2, float distanceX,
                                float distanceY) {

            _totalScrollX += distanceX;

            if (presentationMode) {

                // Ignored while a view-level animation runs or once this gesture has changed
                // screen.
                if (!_blockScrollInPresMode && _activeAnimators.isEmpty()) {

                    final int swipeNudgePx = ViewUtil
                            .dpToPx(NEW_SCREEN_BUTTON_SIZE_CELLS);

                    // distanceX is the previous position minus the current one, so a positive
                    // total means the finger moved left and the next screen is shown.
                    if (_totalScrollX > swipeNudgePx) {

                        _blockScrollInPresMode = true;

                        // Moving right may reach the add slot at curGrid == numGrids, except from
                        // index NUM_GRIDS_MAX - 1. With 3 screens, screen 2 moves to the slot at
                        // 3; with 6 screens, screen 5 stays.
                        final boolean finalGrid = curGrid == (NUM_GRIDS_MAX - 1);

                        if ((!finalGrid && curGrid < numGrids)
                                || (finalGrid && curGrid < (numGrids - 1))) {
                            zoomToFitGrid(true, curGrid + 1);
                        }

                    } else if (_totalScrollX < -swipeNudgePx) {

                        _blockScrollInPresMode = true;

                        if (curGrid > 0) {
                            zoomToFitGrid(true, curGrid - 1);
                        }
                    }
                }

                return false;
            }

            if (_dragElement != null && e2.getPointerCount() == 1) {

                // Pixel distances become cells and are negated because distanceX and distanceY are
                // previous minus current.
                _dragElement.offsetDragOffset(-distanceX
                                / (gridSquareSizePx * scaleFactor),
                        -distanceY / (gridSquareSizePx * scaleFactor));

            } else if (_resizeElement != null && e2.getPointerCount() == 1) {

                _resizeElement.offsetResizeOffset(_resizeDir, -distanceX
                                / (gridSquareSizePx * scaleFactor),
                        -distanceY / (gridSquareSizePx * scaleFactor));

                displaySizeToastForElement(_resizeElement);

            } else if (e2.getPointerCount() > 1
                    && !_commitToScale) {

                // record scroll samples for velocity tracking
                trackScroll(distanceX, distanceY, System.nanoTime());

                // Two-finger panning cancels running animations and any drag, then adds the
                // averaged distance to the scroll; the raw sample was recorded just above for
                // scrollVel.
                stopAllRunnablesAndAnimators();
                cancelDragAndResize();

                scrollX += _scrollAveragerX.addValue(distanceX);
                scrollY += _scrollAveragerY.addValue(distanceY);

                enforceMinsAndMaxes();
            }

            postInvalidate();

            return false;
        }

        // Creates a shape of the chosen type above the finger, adds it with haptic feedback,
        // selection, animation and history, and makes it the drag element that onTouchEvent feeds.
        @Override
        public void onLongPress(MotionEvent e) {
            cancelDragAndResize();

            if (presentationMode) {
                return;
            }

            // add (and drag) new element...

            int gridX = gridSnapXForMotionEvent(e);
            int gridY = gridSnapYForMotionEvent(e);

            // Size shrinks as zoom grows: round((2.75 - scale) * 2.5) cells, at least 1. At scale
            // 1 that is round(4.375) = 4, so the shape is 4 by 4, centred on the finger's column
            // and spanning rows 6 to 2 cells above the finger's row.
            int maxW = Math.round((1 - (scaleFactor / SCALE_MAX)) * SCALE_MAX * 2.5f);

            int elementW = Math.max(maxW, 1);
            int elementH = elementW;

            gridX -= elementW / 2;

            int yOff = Math.round((1 - (scaleFactor / SCALE_MAX)) * SCALE_MAX * 2.5f);
            if (yOff < 1) {
                yOff = 1;
            }

            gridY -= (elementH / 2) + yOff;

            BlueprintElement newElement;
            // Any other class falls through to a rectangle.
            if (shapeType == BlueprintOval.class) {
                newElement = new BlueprintOval(BlueprintView.this, curGrid,
                        new Rect(gridX, gridY, gridX + elementW, gridY + elementH));
            } else if (shapeType == BlueprintLine.class) {
                newElement = new BlueprintLine(BlueprintView.this, curGrid, gridX, gridY,
                        gridX + elementW, gridY + elementH);
            } else if (shapeType == BlueprintText.class) {
                newElement = new BlueprintText(BlueprintView.this, curGrid,
                        new Rect(gridX, gridY, gridX + elementW, gridY + elementH), null);
            } else if (shapeType == BlueprintIcon.class) {
                newElement = new BlueprintIcon(BlueprintView.this, curGrid,
                        new Rect(gridX, gridY, gridX + elementW, gridY + elementH), null);
            } else {
                newElement = new BlueprintRect(BlueprintView.this, curGrid,
                        new Rect(gridX, gridY, gridX + elementW, gridY + elementH));
            }

            // Drag state is set only if the element was actually added.
            if (addElement(newElement, true, true, true, false)) {

                _dragElement = newElement;
                _callOnScrollManually = true;
                _callOnScrollManuallyScrollX = Float.MIN_VALUE;
                _callOnScrollManuallyScrollY = Float.MIN_VALUE;
            }
        }
    };

    // active "last link grid"
    private int _linkTappingGrid = -1;

    /**
     * Orders candidates with selected elements first, then by ascending area; Collections.sort is
     * stable, so equal areas keep list order.
     */
    private static class BlueprintElementAreaComparator implements Comparator<BlueprintElement> {
        @Override
        public int compare(BlueprintElement lhs, BlueprintElement rhs) {

            if (lhs.isSelected() && !rhs.isSelected()) {
                return -1;
            } else if (!lhs.isSelected() && rhs.isSelected()) {
                return 1;
            } else {

                final float lhsArea = lhs.area();

                final float rhsArea = rhs.area();

                if (lhsArea < rhsArea) {
                    return -1;
                }
                return (lhsArea > rhsArea ? 1 : 0);
            }
        }
    }

    private final ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Ignored in presentation mode and once the gesture is a pan.
            if (presentationMode || _commitToScroll) {
                return false;
            }

            float cur = detector.getScaleFactor();
            double curNano = System.nanoTime();

            // Outlier filter: a factor that changed faster than SCALE_OUTLIER_CUTOFF per
            // nanosecond since the last sample is replaced by that sample.
            if (_prevScaleFactorMult != 0 && _prevScaleFactorNano != 0) {

                double diff = Math.abs(cur - _prevScaleFactorMult) / (curNano - _prevScaleFactorNano);
                if (diff > SCALE_OUTLIER_CUTOFF) {
                    cur = _prevScaleFactorMult;
                    curNano = _prevScaleFactorNano;
                }
            }

            _prevScaleFactorMult = cur;
            _prevScaleFactorNano = curNano;

            stopAllRunnablesAndAnimators();

            final float mult = _scaleAverager.addValue(cur);

            applyScaleFactor(scaleFactor * mult);

            // Returning true tells the detector the event was used, so the next getScaleFactor is
            // relative to this event and each call applies only the step since the last one.
            return true;
        }
    };

    /**
     * onAnimationEnd also follows a cancel, so cancelled animators leave the set too.
     */
    private final AnimatorListenerAdapter commonAnimatorListenerAdapter = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            _activeAnimators.remove(animation);
        }
    };

    /**
     * Runs on touch down: clears the averagers, the last pinch sample and the scroll sample count,
     * keeping the arrays.
     */
    private void resetAveragers() {
        _scaleAverager.reset();
        _scrollAveragerX.reset();
        _scrollAveragerY.reset();

        _prevScaleFactorNano = 0;
        _prevScaleFactorMult = 0;

        scrollsCount = 0;
    }

    /**
     * Write-only animation targets: get returns null, so animators using them need explicit start
     * and end values, which every caller here gives. The property name is the simple class name,
     * which stopScaleAndScrollDriftAnimators matches.
     */
    private static class ScaleFactorProperty extends Property<BlueprintView, Float> {

        public ScaleFactorProperty() {
            super(Float.class, ScaleFactorProperty.class.getSimpleName());
        }

        @Override
        public Float get(BlueprintView object) {
            return null;
        }

        @Override
        public void set(BlueprintView object, Float value) {
            object.applyScaleFactor(value);
        }
    }

    /**
     * Animates the add-screen button's diameter in dp.
     */
    private static class NewScreenButtonSizeProperty extends Property<BlueprintView, Float> {

        public NewScreenButtonSizeProperty() {
            super(Float.class, NewScreenButtonSizeProperty.class.getSimpleName());
        }

        @Override
        public Float get(BlueprintView object) {
            return null;
        }

        @Override
        public void set(BlueprintView object, Float value) {
            object.applyNewScreenButtonSize(value);
        }
    }

    /**
     * Animates scrollX and scrollY together as one point.
     */
    private static class ScrollProperty extends Property<BlueprintView, PointF> {

        public ScrollProperty() {
            super(PointF.class, ScrollProperty.class.getSimpleName());
        }

        @Override
        public PointF get(BlueprintView object) {
            return null;
        }

        @Override
        public void set(BlueprintView object, PointF value) {
            object.applyScroll(value.x, value.y);
        }
    }

    /**
     * Animates the framed rectangle in cells; each step reframes through applyZoomToFit.
     */
    private static class ZoomToBoundsProperty extends Property<BlueprintView, RectF> {

        public ZoomToBoundsProperty() {
            super(RectF.class, ZoomToBoundsProperty.class.getSimpleName());
        }

        @Override
        public RectF get(BlueprintView object) {
            return null;
        }

        @Override
        public void set(BlueprintView object, RectF value) {
            object.applyZoomToFit(value);
        }
    }

    // -------------- DRAWING [update] --------------

    private boolean _firstDraw = true;

    /**
     * Start time for the timing helpers; being static, overlapping measurements share it.
     */
    private static long profileNanoTime;

    private static void startProfiling() {
        profileNanoTime = System.nanoTime();
    }

    /**
     * Logs the milliseconds since startProfiling at error level.
     */
    private static void stopProfiling(String msg) {
        Timber.e("[" + ((System.nanoTime() - profileNanoTime) / IntervalAverager.MS_TO_NANOS) + " ms] " + msg);
    }

    // -------------- DRAWING --------------


    private boolean _screenshotMode = false;

    /**
     * With a cached image only the bitmap is drawn. Otherwise the order is background, the current
     * screen's grid, unlocked elements of curGrid and nextGrid, locked ones, draw-only ones and
     * the add-screen button, so locked frames draw over contents.
     */
    @Override
    protected void onDraw(final Canvas canvas) {

        if (cachedImage != null && cachingImage) {
            _needsInvalidate = true;
            canvas.drawBitmap(cachedImage, 0, 0, null);
            return;
        }

        // Reset before drawing, so changes made during drawing can request the next frame.
        _needsInvalidate = true;

        canvas.drawPaint(bgPaint);


        // collect resize line coords
        float resizeX = Float.MAX_VALUE;
        // Float.MAX_VALUE means no resize, so no grid line comes close enough to be highlighted.
        float resizeY = Float.MAX_VALUE;


        if (_resizeElement != null) {

            float resizeW = _resizeElement.resizeX();
            float resizeH = _resizeElement.resizeY();

            // The resize point is rounded with gridRound and turned into view pixels from screen
            // 0's origin, so drawGrid can brighten the lines it matches.
            resizeW = gridRound(resizeW);
            resizeH = gridRound(resizeH);

            resizeX = minX + gridToPx(resizeW);
            resizeY = minY + gridToPx(resizeH);
        }


        // drawGrid returns early for every screen except curGrid, and in presentation mode.
        for (int i = 0; i < numGrids; ++i) {
            drawGrid(i, canvas, resizeX, resizeY);
        }

        final RectF viewBoundsInGridSpace = getViewBoundsInGridSpace();

        _lockedElementDrawHelper.clear();

        // Only curGrid and, during an animated zoom, nextGrid are drawn; elements out of view are
        // skipped.
        for (BlueprintElement element : elements) {
            if (element.getGrid() != curGrid && element.getGrid() != nextGrid) {
                continue;
            }

            // skip -- but tag for later -- locked elements
            if (element.isLocked() || shouldCullElement(element, viewBoundsInGridSpace)) {

                if (element.isLocked()) {
                    _lockedElementDrawHelper.add(element);
                }

                continue;
            }

            // A link is shown only in presentation mode, outside screenshots, and when it names
            // another existing screen.
            final int linkGrid = element.getLinkGrid();
            final boolean linkedElement = !_screenshotMode
                    && presentationMode
                    && linkGrid >= 0
                    && linkGrid < numGrids
                    && linkGrid != curGrid;

            // The filter goes on the shared paints just for this element and comes off right
            // after, so only linked elements are tinted.
            if (linkedElement) {
                shapeLinePaint.setColorFilter(linkedElementColorFilter);
                textPaint.setColorFilter(linkedElementColorFilter);
                shapeVectorPaint.setColorFilter(linkedElementColorFilter);
            }

            element.draw(canvas);

            if (linkedElement) {
                shapeLinePaint.setColorFilter(null);
                textPaint.setColorFilter(null);
                shapeVectorPaint.setColorFilter(null);
            }
        }

        for (BlueprintElement element : _lockedElementDrawHelper) {
            if (shouldCullElement(element, viewBoundsInGridSpace)) {
                continue;
            }

            element.draw(canvas);
        }

        // Draw-only elements are not in elements, so they are drawn from their own list with the
        // same screen and view checks.
        for (BlueprintElement element : drawOnlyElements) {
            if (element.getGrid() == curGrid || element.getGrid() == nextGrid) {

                if (shouldCullElement(element, viewBoundsInGridSpace)) {
                    continue;
                }

                element.draw(canvas);
            }
        }

        drawAddNewScreenButton(canvas);

        // The first frame after creation or restore warms elements near the current screen.
        if (_firstDraw) {
            _firstDraw = false;
            warmupElementsOnNearbyScreens();
        }
    }

    private float _setGridPaintsToSnapStrokeW;
    private int _setGridPaintsToSnapClr;

    /**
     * Makes a grid line stand out where a resize meets it: alpha doubles up to 255, red drops to
     * zero, and width grows by round(clamp(alpha / 255 * 20, 1, 3)). Alpha 51 gives 102 and triple
     * width; alpha 12 keeps its width. The originals sit in two fields, so one paint at a time can
     * be altered.
     */
    private void setGridPaintToSnap(Paint p) {
        _setGridPaintsToSnapStrokeW = p.getStrokeWidth();
        _setGridPaintsToSnapClr = p.getColor();
        final int origA = Color.alpha(_setGridPaintsToSnapClr);
        final int newA = Math.min(origA * 2, 255);
        final float strokeMult = Math.round(Math.min(Math.max(origA / 255f * 20f, 1f), 3f));
        p.setStrokeWidth(_setGridPaintsToSnapStrokeW * strokeMult);
        p.setColor(Color.argb(newA,
                0,
                Color.green(_setGridPaintsToSnapClr),
                Color.blue(_setGridPaintsToSnapClr)
        ));
    }

    /**
     * Restores the saved width and colour; must follow setGridPaintToSnap on the same paint before
     * that is called again.
     */
    private void unsetGridPaintToSnap(Paint p) {
        p.setStrokeWidth(_setGridPaintsToSnapStrokeW);
        p.setColor(_setGridPaintsToSnapClr);
    }

    /**
     * A line within one pixel of the resize point counts as matched.
     */
    private boolean gridSnapAlmostEq(float linePt, float resizePt) {
        return Math.abs(linePt - resizePt) < 1;
    }

    /**
     * Draws grid lines for the current screen only, and not in presentation mode. Every eighth
     * line uses the thicker paint, lines at or beyond the view edges are skipped, and above double
     * zoom half-cell lines are added to match gridRound.
     */
    private void drawGrid(final int gridNum, final Canvas canvas, float resizeX, float resizeY) {

        if (presentationMode) {
            return;
        }

        if (gridNum != curGrid) {
            return;
        }

        // Start in cells, the same stride as boundsForGrid; it is tested against the view bounds
        // and then scaled into a pixel offset from screen 0.
        float startX = (gridCountX + GRID_PADDING_CELLS) * gridNum;
        final float startY = 0;

        if (!getViewBoundsInGridSpace().intersects(startX, startY, startX + gridCountX,
                startY + gridCountY)) {
            return;
        }

        startX *= scaledGridSquareSizePx;

        final float minX = this.minX + startX;
        final float minY = this.minY;

        final float maxX = this.maxX + startX;
        final float maxY = this.maxY;

        float linePt;

        for (int i = 0; i < gridCountX + 1; ++i) {

            linePt = minX + (i * scaledGridSquareSizePx);

            Paint p;

            if (linePt <= 0 || linePt >= viewWidth) {
                continue;
            }

            if (i % 8 == 0) {
                p = gridLineThickPaint;
            } else {
                p = gridLinePaint;
            }

            final boolean almostEq = gridSnapAlmostEq(linePt, resizeX);

            if (almostEq) setGridPaintToSnap(p);
            canvas.drawLine(linePt, minY, linePt, maxY, p);
            if (almostEq) unsetGridPaintToSnap(p);
        }

        for (int i = 0; i < gridCountY + 1; ++i) {

            linePt = minY + (i * scaledGridSquareSizePx);

            if (linePt <= 0 || linePt >= viewHeight) {
                continue;
            }

            Paint p;

            if (i % 8 == 0) {
                p = gridLineThickPaint;
            } else {
                p = gridLinePaint;
            }

            final boolean almostEq = gridSnapAlmostEq(linePt, resizeY);

            if (almostEq) setGridPaintToSnap(p);

            canvas.drawLine(minX, linePt, maxX, linePt, p);

            if (almostEq) unsetGridPaintToSnap(p);
        }

        if (scaleFactor > SUBGRID_THRESHOLD) {

            // also draw a forced sub-grid
            for (int i = 0; i < gridCountX; ++i) {

                linePt = minX + (i * scaledGridSquareSizePx)
                        + (halfScaledGridSquareSizePx);

                if (linePt <= 0 || linePt >= viewWidth) {
                    continue;
                }

                Paint p = subGridLinePaint;

                final boolean almostEq = gridSnapAlmostEq(linePt, resizeX);

                if (almostEq) setGridPaintToSnap(p);

                canvas.drawLine(linePt, minY, linePt, maxY, p);

                if (almostEq) unsetGridPaintToSnap(p);
            }

            for (int i = 0; i < gridCountY; ++i) {

                linePt = minY + (i * scaledGridSquareSizePx)
                        + (halfScaledGridSquareSizePx);

                if (linePt <= 0 || linePt >= viewHeight) {
                    continue;
                }

                Paint p = subGridLinePaint;

                final boolean almostEq = gridSnapAlmostEq(linePt, resizeY);

                if (almostEq) setGridPaintToSnap(p);

                canvas.drawLine(minX, linePt, maxX, linePt, p);

                if (almostEq) unsetGridPaintToSnap(p);
            }
        }
    }

    private RectF _newScreenBtnRect;
    /**
     * Current button diameter in dp, changed by the tap bounce.
     */
    private float _addNewScreenButtonSize = NEW_SCREEN_BUTTON_SIZE_CELLS;

    /**
     * Drawn only in presentation mode below the screen cap: a filled box over the add slot at
     * index numGrids and a round button with a plus whose arms span a third of its diameter.
     */
    private void drawAddNewScreenButton(final Canvas canvas) {

        if (!presentationMode || numGrids >= NUM_GRIDS_MAX) {
            return;
        }

        final RectF addGridBounds = boundsForGrid(numGrids);

        if (!RectF.intersects(addGridBounds, getViewBoundsInGridSpace())) {
            return;
        }

        // gridBoundsToScreenBounds converts boundsForGrid's shared rectangle in place; it is
        // recomputed on every call.
        canvas.drawRect(gridBoundsToScreenBounds(addGridBounds), addNewScreenBoxPaint);

        final RectF screenBounds = gridBoundsToScreenBounds(addNewScreenButtonGridBounds());

        canvas.drawOval(screenBounds, addNewScreenPaint);
        canvas.drawLine(screenBounds.left + screenBounds.width() / 2 - (screenBounds.width() / 6),
                screenBounds.top + screenBounds.height() / 2,
                screenBounds.left + screenBounds.width() / 2 + (screenBounds.width() / 6),
                screenBounds.top + screenBounds.height() / 2,
                addNewScreenLinePaint);
        canvas.drawLine(screenBounds.left + screenBounds.width() / 2,
                screenBounds.top + screenBounds.height() / 2 - (screenBounds.height() / 6),
                screenBounds.left + screenBounds.width() / 2,
                screenBounds.top + screenBounds.height() / 2 + (screenBounds.height() / 6),
                addNewScreenLinePaint
        );
    }

    /**
     * Button bounds in cells, centred on the add slot, with a radius converted from dp at the
     * current zoom so its on-screen size stays put. In presentation mode with default widths the
     * start is the slot's left edge: for 2 screens 24 * 3 + 2 * 48 - 24 = 144 = 2 * 72.
     */
    private RectF addNewScreenButtonGridBounds() {

        if (_newScreenBtnRect == null) {
            _newScreenBtnRect = new RectF();
        }

        final int i = presentationMode ? (numGrids + 1) : numGrids;

        // Example: 56 dp at 3 px per dp is 168 px; with 43.2 px cells that is 3.9 cells, radius
        // 1.94.
        float size = pxToGrid(ViewUtil.dpToPx(_addNewScreenButtonSize)) / 2;

        final float startX = gridCountX * i + ((i - 1) * GRID_PADDING_CELLS)
                - GRID_COUNT_X_DEFAULT;

        _newScreenBtnRect.set(startX + (gridCountX / 2) - size,
                (gridCountY / 2) - size, startX + (gridCountX / 2) + size,
                (gridCountY / 2) + size);

        return _newScreenBtnRect;
    }

    /**
     * The hit area is a circle: the touch must be closer to the button centre than its radius, in
     * cells.
     */
    private boolean motionEventIntersectsAddNewScreenButton(final MotionEvent event) {

        if (!presentationMode) {
            return false;
        }
        if (numGrids >= NUM_GRIDS_MAX) {
            return false;
        }

        final float gridX = gridXForMotionEvent(event);
        final float gridY = gridYForMotionEvent(event);

        final RectF gridBounds = addNewScreenButtonGridBounds();

        final float distFromCenter = (float) Math.sqrt(Math.pow(gridX - gridBounds.centerX(), 2)
                + Math.pow(gridY - gridBounds.centerY(), 2));

        return distFromCenter < gridBounds.width() / 2f;
    }

    /**
     * Converts cells to view pixels in place, measured from screen 0's origin, and returns the
     * same object.
     */
    RectF gridBoundsToScreenBounds(final @NonNull RectF gridBounds) {

        gridBounds.set(
                (minX + (gridBounds.left * (gridSquareSizePx * scaleFactor))),
                (minY + (gridBounds.top * (gridSquareSizePx * scaleFactor))),
                (minX + (gridBounds.right * (gridSquareSizePx * scaleFactor))),
                (minY + (gridBounds.bottom * (gridSquareSizePx * scaleFactor)))
        );

        return gridBounds;
    }

    /**
     * The visible area in cells from screen 0's origin, written into one shared RectF; with minX =
     * -100 and 32 px cells at scale 1 the left edge is 100 / 32 = 3.125 cells.
     */
    public RectF getViewBoundsInGridSpace() {

        if (_viewBoundsInGridSpace == null) {
            _viewBoundsInGridSpace = new RectF();
        }

        _viewBoundsInGridSpace.set(
                pxToGrid(0 - minX),
                pxToGrid(0 - minY),
                pxToGrid(viewWidth - minX),
                pxToGrid(viewHeight - minY));

        return _viewBoundsInGridSpace;
    }

    private RectF _viewBoundsInGridSpace;

    // -------------- RESOURCES --------------

    private FreeableResources.ResourceRegistrar registrar() {
        return Locator.instance().locate(FreeableResources.ResourceRegistrar.class);
    }

    /**
     * Each helper looks its service up through the locator on every call.
     */
    private Bus bus() {
        return Locator.instance().locate(Bus.class);
    }

    private GsonPrefs gsonPrefs() {
        return Locator.instance().locate(GsonPrefs.class);
    }

    private ParseAnalyticsDispatcher analytics() {
        return Locator.instance().locate(ParseAnalyticsDispatcher.class);
    }


    // -------------- UNDO / REDO / HISTORY [util] --------------

    void addHistoryUndo(final @NonNull BlueprintHistorySnapshot snapshot) {

        // The oldest snapshots are dropped until the list is below 32, then the new one goes in;
        // listeners get the new counts after the redo list is emptied.
        while (undoHistory.size() >= MAX_HISTORY_SIZE) {
            undoHistory.remove(0);
        }

        undoHistory.add(snapshot);

        // a new action invalidates the redo history
        redoHistory.clear();

        dispatchUndoRedoHistoryEvent();
    }

    private void dispatchUndoRedoHistoryEvent() {
        bus().post(new UndoRedoHistoryModifiedEvent(this, undoHistory.size(),
                redoHistory.size()));
    }

    // -------------- ELEMENTS [util] --------------

    private void requestActionBarStateNormal() {
        // Action bar states are requests posted on the bus; whoever shows the action bar acts on
        // them.
        bus().post(new RequestActionBarStateEvent(this,
                RequestActionBarStateEvent.ActionBarStateRequest.NORMAL));
    }

    private void requestActionBarStateElementSelected() {
        bus().post(new RequestActionBarStateEvent(this,
                RequestActionBarStateEvent.ActionBarStateRequest.ELEMENT_SELECTED));
    }

    private void requestHideActionBar() {
        bus().post(new HideActionBarEvent(this));
    }

    /**
     * First selected element in list order, or null.
     */
    private BlueprintElement getSelectedElement() {

        for (BlueprintElement element : elements) {
            if (element.isSelected()) {
                return element;
            }
        }

        return null;
    }

    /**
     * The action bar and size toast are reset only when something was selected; the view redraws
     * either way.
     */
    private void deselectAllElements() {
        boolean somethingDeselected = false;
        for (BlueprintElement e : elements) {

            if (e.isSelected()) {
                e.setSelected(false);
                somethingDeselected = true;
            }
        }

        if (somethingDeselected) {
            requestActionBarStateNormal();
            sizeToast().cancel();
        }
        postInvalidate();
    }

    /**
     * Opens a spinner dialog that sets or clears the selected element's link. Options are "No
     * Link", the next and previous screens when they exist, then every other screen by 1-based
     * number; on OK the element is looked up again by uuid, so nothing happens if it is gone.
     */
    void link() {
        final BlueprintElement selectedElement = getSelectedElement();

        if (selectedElement != null) {

            final String uuid = selectedElement.getUUID();
            final int curLink = selectedElement.getLinkGrid();

            Context ctx = new ContextThemeWrapper(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);

            LinearLayout ll = new LinearLayout(ctx);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            final WeakReference<LinearLayout> llRef = new WeakReference<>(ll);

            final Spinner spinner = new Spinner(ctx);

            final ArrayList<String> screenNames = new ArrayList<>();
            final HashMap<String, Integer> scrNameMap = new HashMap<>();

            screenNames.add("No Link");

            // Next Screen, if possible
            if (curGrid + 1 < numGrids) {
                final String name = "Link to Next Screen";
                scrNameMap.put(name, curGrid + 1);
                screenNames.add(name);
            }

            // Previous Screen, if possible
            if (curGrid - 1 >= 0) {
                final String name = "Link to Previous Screen";
                scrNameMap.put(name, curGrid - 1);
                screenNames.add(name);
            }

            // Example: with 5 screens on screen 2 the list reads No Link, next (3), previous (1),
            // Screen 1 (index 0), Screen 5 (index 4).
            for (int j = 1; j <= numGrids; ++j) {

                int scr = j - 1;

                // exclude self and the already listed neighbours
                if (scr == curGrid + 1 || scr == curGrid - 1 || scr == curGrid) {
                    continue;
                }

                final String name = "Link to Screen " + j;

                scrNameMap.put(name, scr);
                screenNames.add(name);
            }

            // The spinner starts on the label whose screen equals the current link, or on "No
            // Link".
            int sel = 0;
            String[] namesArr = screenNames.toArray(new String[screenNames.size()]);

            for (int i = 0; i < namesArr.length; ++i) {
                Integer scr = scrNameMap.get(namesArr[i]);
                if (scr != null && scr == curLink) {
                    sel = i;
                }
            }

            final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(ctx,
                    R.layout.view_dupscreen_spinneritem, namesArr);
            spinnerAdapter.setDropDownViewResource(R.layout.view_dupscreen_spinneritem);
            spinner.setAdapter(spinnerAdapter);

            spinner.setSelection(sel);

            ll.addView(spinner);
            final WeakReference<Spinner> spinRef = new WeakReference<>(spinner);

            final AlertDialog dg = new AlertDialog.Builder(ctx)
                    .setTitle("Create Link")
                    .setView(ll)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    final Spinner spinner = spinRef.get();
                                    final BlueprintElement element = findElement(uuid);

                                    if (spinner != null && element != null) {
                                        final Integer linkGrid = scrNameMap.get(spinner.getSelectedItem());

                                        // "No Link" has no map entry, so choosing it clears the
                                        // link.
                                        if (linkGrid != null) {
                                            element.setLinkGrid(linkGrid);
                                        } else {
                                            element.clearLinkGrid();
                                        }
                                    }
                                    LinearLayout ll = llRef.get();
                                    if (ll != null) {
                                        ViewParent vp = ll.getParent();
                                        if (vp instanceof ViewGroup) {
                                            ((ViewGroup) vp).removeView(ll);
                                        }
                                    }
                                }
                            }
                    ).setNegativeButton(android.R.string.cancel, null)
                    .create();

            dg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LinearLayout ll = llRef.get();
                    if (ll != null) {
                        ViewParent vp = ll.getParent();
                        if (vp instanceof ViewGroup) {
                            ((ViewGroup) vp).removeView(ll);
                        }
                    }
                }
            });

            dg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LinearLayout ll = llRef.get();
                    if (ll != null) {
                        ViewParent vp = ll.getParent();
                        if (vp instanceof ViewGroup) {
                            ((ViewGroup) vp).removeView(ll);
                        }
                    }
                }
            });

            dg.show();

            dg.getWindow().getDecorView().setAlpha(0);
            dg.getWindow().getDecorView().setScaleX(0);
            dg.getWindow().getDecorView().setScaleY(0);
            dg.getWindow().getDecorView().animate().alpha(1).scaleX(1).scaleY(1).withLayer();

            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ll.getLayoutParams();
            lp.rightMargin = lp.leftMargin = lp.bottomMargin = lp.topMargin = ViewUtil.dpToPx(16);
        }
    }

    /**
     * Edits the selected element: text opens a dialog with one single-line field per line, icons
     * open the icon chooser, other types do nothing. ignoreHistory is handed on to the setter.
     */
    void edit(final boolean ignoreHistory) {

        final BlueprintElement selectedElement = getSelectedElement();

        if (selectedElement instanceof BlueprintText) {

            final BlueprintText bpt = (BlueprintText) selectedElement;
            final String bptUuid = bpt.getUUID();
            // One field per line of the trimmed text; an empty text splits into a single empty
            // line.
            final String txt = bpt.getText().trim();

            final List<String> txtLines = new ArrayList<>(Arrays.asList(txt.split("\n")));

            if (txtLines.isEmpty()) {
                txtLines.add("");
            }

            Context ctx = new ContextThemeWrapper(getContext(), R.style.MySelectTheme);

            final ScrollView sv = new ScrollView(ctx);
            final WeakReference<ScrollView> svRef = new WeakReference<>(sv);

            final LinearLayout ll = new LinearLayout(ctx);
            ll.setOrientation(LinearLayout.VERTICAL);

            sv.addView(ll);

            final EditText input = new EditText(ctx);
            // Each field is capped at 48 characters.
            input.addTextChangedListener(new TextWatcherCapChars(input, 48));
            input.setSingleLine();
            input.setMaxLines(1);

            input.setText(txtLines.get(0));
            input.selectAll();

            ll.addView(input);
            final WeakReference<EditText> inputRef = new WeakReference<>(input);

            for (int i = 1; i < txtLines.size(); ++i) {

                final EditText edit = new EditText(ctx);

                edit.addTextChangedListener(new TextWatcherCapChars(edit, 48));
                edit.setSingleLine();
                edit.setMaxLines(1);

                edit.setText(txtLines.get(i));
                edit.selectAll();

                ll.addView(edit);

                final ViewGroup.MarginLayoutParams elp = (ViewGroup.MarginLayoutParams) edit.getLayoutParams();
                elp.rightMargin = elp.leftMargin = elp.bottomMargin = ViewUtil.dpToPx(16);
            }

            // The add-line row appears when there are fewer than 4 lines; each click adds a field
            // while fields plus the row number under 5 and hides the row when they reach 5, so the
            // row can take the text to 4 lines.
            if (ll.getChildCount() < 4) {
                final TextView addNewLineTv = new TextView(ctx);
                addNewLineTv.setText("Add New Line");
                addNewLineTv.setPadding(
                        ViewUtil.dpToPx(24),
                        ViewUtil.dpToPx(16),
                        ViewUtil.dpToPx(16),
                        ViewUtil.dpToPx(16)
                );

                addNewLineTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_green_plus_small, 0, 0, 0);
                addNewLineTv.setCompoundDrawablePadding(ViewUtil.dpToPx(8));
                addNewLineTv.setBackgroundResource(R.drawable.bg_saved_project);
                addNewLineTv.setTextColor(getResources().getColor(R.color.project_title));

                addNewLineTv.setClickable(true);

                ll.addView(addNewLineTv);

                addNewLineTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ViewParent vp = v.getParent();

                        if (!(vp instanceof LinearLayout)) {
                            return;
                        }

                        LinearLayout ll = (LinearLayout) vp;

                        if (ll.getChildCount() >= 5) {
                            return;
                        }

                        final EditText input = new EditText(v.getContext());
                        input.addTextChangedListener(new TextWatcherCapChars(input, 48));
                        input.setSingleLine();
                        input.setMaxLines(1);

                        input.requestFocus();

                        ll.addView(input);

                        if (ll.getChildCount() >= 5) {
                            v.setVisibility(GONE);
                        }

                        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) input.getLayoutParams();
                        lp.rightMargin = lp.leftMargin = lp.bottomMargin = ViewUtil.dpToPx(16);

                        // keep the add-line button below the new field
                        v.bringToFront();

                        final ScrollView sv = svRef.get();

                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    ScrollView sv = svRef.get();
                                    if (sv != null) {
                                        sv.smoothScrollBy(0, ViewUtil.dpToPx(96));
                                    }
                                }
                            });
                        }
                    }
                });
            }

            // On OK the text is rebuilt from every EditText in child order, joined by newlines and
            // trimmed; the add-line row is a plain TextView, so it is skipped, and the element is
            // found again by uuid.
            final AlertDialog dg = new AlertDialog.Builder(ctx)
                    .setView(sv)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    final BlueprintText bpt = (BlueprintText) findElement(bptUuid);

                                    final EditText input = inputRef.get();

                                    if (input != null) {

                                        final ViewParent vp = input.getParent();

                                        if (vp instanceof LinearLayout) {

                                            final LinearLayout ll = (LinearLayout) vp;

                                            String txt = "";
                                            for (int i = 0; i < ll.getChildCount(); ++i) {
                                                final View child = ll.getChildAt(i);
                                                if (child instanceof EditText) {
                                                    txt += (((EditText) child).getText().toString() + "\n");
                                                }
                                            }

                                            if (bpt != null && bpt.setText(txt.trim(), ignoreHistory)) {
                                                postInvalidate();
                                            }
                                        }
                                    }
                                }
                            }
                    ).setNegativeButton(android.R.string.cancel, null)
                    .create();

            dg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ScrollView sv = svRef.get();
                    if (sv != null) {
                        ViewParent vp = sv.getParent();
                        if (vp instanceof ViewGroup) {
                            ((ViewGroup) vp).removeView(sv);
                        }
                    }
                }
            });

            dg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ScrollView sv = svRef.get();
                    if (sv != null) {
                        ViewParent vp = sv.getParent();
                        if (vp instanceof ViewGroup) {
                            ((ViewGroup) vp).removeView(sv);
                        }
                    }
                }
            });

            dg.getDelegate().setHandleNativeActionModesEnabled(false);
            dg.show();

            // The window resizes for the soft keyboard instead of being covered.
            dg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) input.getLayoutParams();
            lp.rightMargin = lp.leftMargin = lp.bottomMargin = lp.topMargin = ViewUtil.dpToPx(16);

            // Posted so the keyboard is requested after the field is laid out in the shown dialog.
            input.post(new Runnable() {
                @Override
                public void run() {
                    final EditText input = inputRef.get();
                    if (input != null) {
                        final InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }

        if (selectedElement instanceof BlueprintIcon) {

            final String bpiUuid = selectedElement.getUUID();

            Context ctx = new ContextThemeWrapper(getContext(), R.style.Theme_AppCompat_Dialog);

            final BlueprintIconChooser chooser = new BlueprintIconChooser(ctx);
            final WeakReference<BlueprintIconChooser> chooserRef
                    = new WeakReference<>(chooser);

            final AlertDialog dg = new AlertDialog.Builder(ctx)
                    .setView(chooser)
                    .create();

            dg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    BlueprintIconChooser chooser = chooserRef.get();
                    if (chooser != null) {
                        ViewParent vp = chooser.getParent();
                        if (vp instanceof ViewGroup) {
                            ((ViewGroup) vp).removeView(chooser);
                        }
                    }
                }
            });

            dg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BlueprintIconChooser chooser = chooserRef.get();
                    if (chooser != null) {
                        ViewParent vp = chooser.getParent();
                        if (vp instanceof ViewGroup) {
                            ((ViewGroup) vp).removeView(chooser);
                        }
                    }
                }
            });

            dg.show();

            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) chooser.getLayoutParams();

            // Height is the icon rows, iconCount / numCols by integer division, times ICON_DP plus
            // 32 dp, capped at 90% of this view's height.
            final int iconCount = BlueprintIcon.allIcons(getContext()).size();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            final int desiredHeight = ((iconCount / chooser.numCols())
                    * BlueprintIconChooser.ICON_DP) + ViewUtil.dpToPx(32);

            final int availHeight = (int) (viewHeight * 0.9f);
            lp.height = Math.min(desiredHeight, availHeight);

            chooser.setClipToPadding(false);
            chooser.setPadding(0, ViewUtil.dpToPx(16), 0, ViewUtil.dpToPx(16));

            final WeakReference<AlertDialog> dgRef = new WeakReference<>(dg);

            // Picking an icon sets it on the element found by uuid and cancels the dialog, which
            // detaches the chooser.
            chooser.setOnIconSelectedListener(new BlueprintIconChooser.OnIconSelectedListener() {
                @Override
                public void onIconSelected(String path) {

                    final BlueprintIcon bpi = (BlueprintIcon) findElement(bpiUuid);

                    if (bpi != null && bpi.setIconPath(path, ignoreHistory)) {
                        postInvalidate();
                    }

                    final AlertDialog dg = dgRef.get();
                    if (dg != null) {
                        dg.cancel();
                    }
                }
            });
        }
    }

    /**
     * The copy moves 2 cells right and down, is committed, then added selected, with animation and
     * a history snapshot.
     */
    public void duplicateCurrentlySelectedElement() {
        BlueprintElement element = getSelectedElement();

        if (element != null) {

            BlueprintElement dup = element.duplicate();

            if (dup != null) {
                dup.offsetDragOffset(2, 2);
                dup.commitDragOffset(false);

                addElement(dup, false, true, true, false);
            }
        }
    }

    /**
     * Only sets the flag, with no toast, deselection or zoom; the exports use it and put the old
     * value back themselves.
     */
    public void forceSetPresentationMode() {
        this.presentationMode = true;
    }

    public void togglePresentationMode() {
        togglePresentationMode(true, true);
    }

    /**
     * Entering shows the mode toast, the swipe hint on the first three entries, deselects all and
     * reframes the current screen with presentation padding; leaving from the add slot moves back
     * to the last real screen.
     */
    public void togglePresentationMode(final boolean showToast, final boolean animate) {

        presentationMode = !presentationMode;

        Timber.i("togglePresentationMode " + presentationMode);

        if (presentationMode) {
            if (showToast) {
                if (gsonPrefs().performNTimes(PRESENTATION_MODE_TUT_TAG, 3)) {

                    modeToast().setText("Overview Mode: Swipe to Navigate");
                } else {
                    modeToast().setText("Overview Mode");
                }

                modeToast().show();
            }

            deselectAllElements();
            zoomToFitGrid(animate, curGrid);

        } else {

            if (curGrid >= numGrids) {
                curGrid = numGrids - 1;
            }

            zoomToFitGrid(animate, curGrid);
        }

        postInvalidate();
    }

    /**
     * A snapshot recorded on another screen is not applied yet: the view zooms there with
     * _undoAfterZoom set, and zoomToFitGrid calls undo again on arrival, when the screens match.
     * apply returns the inverse snapshot, which goes on the redo list; a null result leaves both
     * lists unchanged.
     */
    void undo() {

        if (undoHistory.isEmpty()) {
            return;
        }

        final BlueprintHistorySnapshot snapshot = undoHistory.get(undoHistory
                .size() - 1);
        final int targetGrid = snapshot.getGrid();

        if (targetGrid != curGrid && targetGrid >= 0 && targetGrid < numGrids) {
            deselectAllElements();

            _undoAfterZoom = true;
            zoomToFitGrid(true, targetGrid);
            _undoAfterZoom = false;

            return;
        }

        BlueprintHistorySnapshot nextSnap = snapshot.apply(this);
        if (nextSnap == null) {
            return;
        }

        undoHistory.remove(undoHistory.size() - 1);

        // The redo list is trimmed below 32 before the inverse goes in.
        while (redoHistory.size() >= MAX_HISTORY_SIZE) {
            redoHistory.remove(0);
        }

        cancelDragAndResize();
        redoHistory.add(nextSnap);

        dispatchUndoRedoHistoryEvent();

        postInvalidate();
    }

    /**
     * Mirror of undo: a snapshot from another screen waits for the zoom, and the applied one's
     * inverse moves to the undo list, trimmed without clearing redo.
     */
    void redo() {

        if (redoHistory.isEmpty()) {
            return;
        }

        BlueprintHistorySnapshot snapshot = redoHistory.get(redoHistory
                .size() - 1);
        final int targetGrid = snapshot.getGrid();

        if (targetGrid != curGrid && targetGrid >= 0 && targetGrid < numGrids) {
            deselectAllElements();

            _redoAfterZoom = true;
            zoomToFitGrid(true, targetGrid);
            _redoAfterZoom = false;

            return;
        }

        final BlueprintHistorySnapshot nextSnap = snapshot.apply(this);
        if (nextSnap == null) {
            return;
        }

        redoHistory.remove(redoHistory.size() - 1);

        while (undoHistory.size() >= MAX_HISTORY_SIZE) {
            undoHistory.remove(0);
        }

        cancelDragAndResize();
        undoHistory.add(nextSnap);

        dispatchUndoRedoHistoryEvent();

        postInvalidate();
    }

    /**
     * Drops snapshots for this screen and every later one from both lists; deleting screen 1 of 4
     * removes those for screens 1, 2 and 3. Listeners hear only when something was removed.
     */
    private void removeHistorySnapshotsForGrid(int grid) {

        boolean somethingRemoved = false;

        for (final Iterator<BlueprintHistorySnapshot> i = undoHistory
                .iterator(); i.hasNext(); ) {
            final BlueprintHistorySnapshot snapshot = i.next();
            if (snapshot.getGrid() >= grid) {
                somethingRemoved = true;
                i.remove();
            }
        }

        for (final Iterator<BlueprintHistorySnapshot> i = redoHistory
                .iterator(); i.hasNext(); ) {
            final BlueprintHistorySnapshot snapshot = i.next();
            if (snapshot.getGrid() >= grid) {
                somethingRemoved = true;
                i.remove();
            }
        }

        if (somethingRemoved) {
            dispatchUndoRedoHistoryEvent();
        }
    }

    /**
     * At least one screen always remains. The checks are repeated inside the runnable because with
     * a prompt it runs later, after the answer. History entries for the deleted screen and the
     * later ones are dropped, since the later screens' elements moved one screen left.
     */
    private void deleteCurrentGrid(final boolean prompt) {

        if (numGrids <= 1 || curGrid >= numGrids) {
            return;
        }

        final Runnable r = new Runnable() {
            @Override
            public void run() {

                if (numGrids <= 1 || curGrid >= numGrids) {
                    return;
                }

                // One screen stride in cells, 24 + 48 = 72 by default, the shift applied to later
                // screens' elements.
                final float gridX0 = boundsForGrid(0).left;
                final float gridX1 = boundsForGrid(1).left;

                final float offsetX = gridX1 - gridX0;

                --numGrids;

                // Iterates over a copy because deleteElement removes from elements. With 3 screens
                // and screen 1 deleted, an element on screen 2 moves to screen 1 and 72 cells
                // left, a link to 2 becomes 1, and a link to 1 is cleared.
                for (BlueprintElement e : new ArrayList<>(elements)) {
                    if (e.getLinkGrid() == curGrid) {

                        e.clearLinkGrid();

                    } else if (e.getLinkGrid() > curGrid) {

                        e.decrementLinkGrid();
                    }

                    if (e.getGrid() == curGrid) {
                        // Removed without animation or history.
                        deleteElement(e, false, true);
                    } else if (e.getGrid() > curGrid) {
                        e.setGrid(e.getGrid() - 1);
                        e.offsetDragOffset(-offsetX, 0);
                        _forceSubgridRound = true;
                        e.commitDragOffset(false);
                        _forceSubgridRound = false;
                    }
                }

                removeHistorySnapshotsForGrid(curGrid);

                // Reframes the same index, which now holds the following screen, or the new last
                // screen.
                zoomToFitGrid(true,
                        Math.min(Math.max(curGrid, 0), numGrids - 1)
                );
            }
        };

        if (prompt) {
            ViewUtil.yesNoAlert(getContext(), R.style.Theme_AppCompat_Light_Dialog,
                    "Delete Screen",
                    "Delete the current screen? This action cannot be undone.",
                    getResources().getString(android.R.string.yes),
                    getResources().getString(android.R.string.no),
                    new ViewUtil.AlertCallback() {
                        @Override
                        public void onAlertComplete(boolean yes) {
                            if (yes) {
                                r.run();
                            }
                        }
                    });
        } else {
            r.run();
        }
    }

    /**
     * Deletes the first selected element with its delete animation and a history snapshot.
     */
    private boolean deleteSelectedElement() {

        BlueprintElement elementToDelete = null;
        for (BlueprintElement element : elements) {
            if (element.isSelected()) {
                elementToDelete = element;
                break;
            }
        }

        return elementToDelete != null && deleteElement(elementToDelete, true, false);
    }

    /**
     * Reused each frame to draw locked elements after the others.
     */
    private ArrayList<BlueprintElement> _lockedElementDrawHelper = new ArrayList<>();

    /**
     * Linear search by uuid; a null uuid or no match gives null.
     */
    BlueprintElement findElement(final String uuid) {
        if (uuid == null) {
            return null;
        }
        for (BlueprintElement e : elements) {
            if (e.getUUID().equals(uuid)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Matches by identity or by uuid.
     */
    boolean containsElement(BlueprintElement element) {
        if (element == null) {
            return false;
        }
        for (BlueprintElement e : elements) {
            if (e == element || e.getUUID().equals(element.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the element with this uuid, if any, through the element overload.
     */
    boolean deleteElement(final @NonNull String uuid, final boolean playAnimation, final boolean ignoreHistory) {

        BlueprintElement elementToDelete = null;
        for (BlueprintElement element : elements) {
            if (element.getUUID().equals(uuid)) {
                elementToDelete = element;
                break;
            }
        }

        return elementToDelete != null && deleteElement(elementToDelete, playAnimation, ignoreHistory);
    }

    /**
     * Removes the first element matching by identity or uuid and stops there, notifying it only
     * when asked.
     */
    private boolean removeElementIfExisting(BlueprintElement element, final boolean notify) {
        for (Iterator<BlueprintElement> i = elements.iterator(); i.hasNext(); ) {

            BlueprintElement e = i.next();

            if (e != element && !e.UUIDEquals(element)) {
                continue;
            }

            i.remove();

            if (notify) {
                e.notifyElementRemoved();
            }

            return true;
        }

        return false;
    }

    private void clearElements() {
        for (BlueprintElement element : elements) {
            element.notifyElementRemoved();
        }
        elements.clear();
    }

    private void clearDrawOnlyElements() {
        for (BlueprintElement element : drawOnlyElements) {
            element.notifyElementRemoved();
        }
        drawOnlyElements.clear();
    }

    /**
     * Removes the element without notifying it first, records a snapshot unless ignoreHistory,
     * drops any drag or resize, and resets the action bar if it was selected. With a delete
     * animation the element moves to the draw-only list until the animation ends. Returns false
     * when it was not in elements.
     */
    boolean deleteElement(final @NonNull BlueprintElement element,
                          final boolean playAnimation, final boolean ignoreHistory) {

        if (removeElementIfExisting(element, false)) {

            if (!ignoreHistory) {
                element.addCurrentSnapshotToHistory();
            }

            cancelDragAndResize();

            if (element.isSelected()) {
                requestActionBarStateNormal();
            }

            if (playAnimation) {

                final Animator animator = element.newOnDeleteAnimator();

                if (animator != null) {
                    addDrawOnly(element);

                    animator.setDuration(200);
                    animator.setInterpolator(new AccelerateInterpolator(2));

                    startAnimationForElement(element, animator);
                }
            }

            if (!element.isAdded()) {
                element.notifyElementRemoved();
            }

            postInvalidate();

            return true;
        }

        return false;
    }

    /**
     * Rejects an element already present by identity or uuid; otherwise appends it and sends the
     * added notice.
     */
    private boolean addElementIfNotExisting(BlueprintElement element) {

        for (BlueprintElement e : elements) {
            if (e == element || e.UUIDEquals(element)) {
                return false;
            }
        }

        elements.add(element);
        element.notifyElementAdded();
        return true;
    }

    /**
     * Returns false with no side effects when the element or its uuid is already present.
     * Otherwise a snapshot is recorded unless ignoreHistory, autoSelect leaves it as the only
     * selected element, and haptic feedback and the create animation follow their flags.
     */
    boolean addElement(final @NonNull BlueprintElement element,
                       final boolean performHapticFeedback, final boolean autoSelect,
                       final boolean playAnimation, final boolean ignoreHistory) {

        if (addElementIfNotExisting(element)) {

            if (!ignoreHistory) {
                element.addCurrentSnapshotToHistory();
            }

            boolean elementSelected = false;

            if (autoSelect) {

                for (BlueprintElement e : elements) {
                    if (e == element) {
                        elementSelected = true;
                        e.setSelected(true);
                    } else {
                        e.setSelected(false);
                    }
                }
            }

            if (performHapticFeedback) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }

            if (elementSelected) {
                requestActionBarStateElementSelected();
            }

            if (playAnimation) {

                final Animator animator = element.newOnCreateAnimator();

                if (animator != null) {

                    animator.setDuration(200);
                    animator.setInterpolator(new OvershootInterpolator(2));

                    startAnimationForElement(element, animator);
                }
            }

            postInvalidate();

            return true;
        }

        return false;
    }

    /**
     * Marks the element animating and, on end or cancel, clears the mark, drops it from the
     * draw-only list and redraws. These animators are not kept in _activeAnimators, so
     * stopAllRunnablesAndAnimators leaves them running.
     */
    void startAnimationForElement(final BlueprintElement element, final Animator anim) {

        if (element == null || anim == null) {
            return;
        }

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                element.setAnimating(false);
                removeDrawOnly(element);
                postInvalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                element.setAnimating(false);
                removeDrawOnly(element);
                postInvalidate();
            }
        });

        element.setAnimating(true);
        anim.start();
    }

    /**
     * Removes matches by identity or uuid; the removal notice goes only to elements not also in
     * elements, so a live element is not told it was removed.
     */
    private void removeDrawOnly(final BlueprintElement element) {

        if (element == null) {
            return;
        }

        for (final Iterator<BlueprintElement> i = drawOnlyElements.iterator(); i.hasNext(); ) {
            final BlueprintElement e = i.next();
            if (e == element || e.UUIDEquals(element)) {
                i.remove();
                if (!containsElement(e)) {
                    e.notifyElementRemoved();
                }
            }
        }
    }

    /**
     * Ignores duplicates by identity or uuid; a new draw-only element gets the added notice.
     */
    private void addDrawOnly(final BlueprintElement element) {

        if (element == null) {
            return;
        }

        for (BlueprintElement e : drawOnlyElements) {
            if (e == element || e.UUIDEquals(element)) {
                return;
            }
        }

        drawOnlyElements.add(element);
        element.notifyElementAdded();
    }

    /**
     * Target of a label in the new-screen dialog: a project and a 0-based screen index.
     */
    private final static class StateAndScreen {
        final BlueprintProject project;
        final int screen;

        StateAndScreen(BlueprintProject project, int screen) {
            this.project = project;
            this.screen = screen;
        }
    }

    /**
     * Loaded from assets on first use and shared by both text paints.
     */
    public Typeface getTypeface() {
        if (customTypeface == null) {
            customTypeface = Typeface.createFromAsset(getContext().getAssets(),
                    CUSTOM_TYPEFACE_FONT_PATH);
        }

        return customTypeface;
    }

    /**
     * Caps an EditText at maxLength characters: longer text is cut and the cursor placed at the
     * end. The setText call fires onTextChanged again, which then finds the length at the cap and
     * stops; pasting 60 characters keeps the first 48.
     */
    private final static class TextWatcherCapChars implements TextWatcher {

        /**
         * Held weakly, so the watcher does not keep its field alive.
         */
        private final WeakReference<EditText> editTextRef;
        private final int maxLength;

        TextWatcherCapChars(EditText editText, int maxLength) {
            this.editTextRef = new WeakReference<>(editText);
            this.maxLength = maxLength;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            EditText editText = editTextRef.get();

            if (editText != null && (editText.length() > maxLength)) {
                editText.setText(editText.getText().subSequence(0, maxLength));
                editText.setSelection(maxLength);
            }
        }

        public void afterTextChanged(Editable s) {
        }
    }
}
