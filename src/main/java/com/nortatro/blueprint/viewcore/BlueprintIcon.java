/*
 * Places a vector icon on a blueprint view and keeps its bounds in grid units together with an
 * asset or file path. On each draw it works out a power-of-two bitmap size and starts a fetch job
 * when the bitmap or its key is missing or stale. The job reads the single path in the icon's .xml
 * or .svg file, rasterizes it, and hands the bitmap back through setJobResult. That bitmap is
 * drawn fitted inside the rect. Bitmaps are shared through a static cache of weak references, and
 * free-resources registration follows the element's add and remove. Drag and resize commits snap
 * to the grid and record history snapshots, animations drive the rect, scale and alpha through
 * custom Property classes, and doToSvgPath exports the icon as an SVG path element.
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
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.nortatro.blueprint.BlueprintHistorySnapshot;
import com.nortatro.blueprint.FreeableResources;
import com.nortatro.blueprint.Locator;
import com.nortatro.blueprint.util.Assert;
import com.nortatro.blueprint.util.FileUtil;
import com.nortatro.blueprint.util.ViewUtil;
import com.nortatro.blueprint.util.XMLUtil;
import com.nortatro.blueprint.util.vector.PathParser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import timber.log.Timber;

public class BlueprintIcon extends BlueprintElement
       implements FreeableResources.ResourceOwner,
          ElementResourceFetcher.FetchHost<BlueprintIcon.FetchIconKey, Bitmap>
{

    /**
     * Path data is read from <path> elements, using android:pathData for vector drawables and d
     * for SVG files.
     */
    private static final String[] XML_SVG_TAGS = { "path" };
    private static final String[] XML_SVG_ATTRS = { "android:pathData", "d" };
    private static final String ASSET_ICON_PATH = "icons";
    public static final String ASSET_PREFIX = "file:///android_asset/";
    /**
     * The default points at a .png, but the loaders swap the extension for .xml or .svg before
     * reading.
     */
    public static final String DEFAULT_ICON_PATH = ASSET_PREFIX + ASSET_ICON_PATH + "/shape_icon_smile.png";
    /**
     * Created lazily on the UI thread by iconFetchCache(), and shared by every icon and
     * FetchHostImageView.
     */
    private static ElementResourceFetcher.FetchCache<FetchIconKey, Bitmap> iconFetchCache;



    /**
     * Lists the asset icons only once; if listing throws, the set stays empty and is not rebuilt,
     * because it is already non-null. Each call returns a new case-insensitively sorted copy, so
     * callers may change it.
     */
    public static List<String> allIcons(Context context) {
        if (allIcons == null) {
            allIcons = new HashSet<>();
            try {
                String[] icons = context.getAssets().list(ASSET_ICON_PATH);
                for (String icon : icons) {
                    if (icon.toLowerCase().endsWith(".xml")) {
                        allIcons.add(ASSET_PREFIX + ASSET_ICON_PATH + File.separator + icon);
                    }
                }
            } catch (Exception ex) {
                Timber.e(ex, "allIcons failed.");
            }
        }
        List<String> icons = new ArrayList<>(allIcons);
        Collections.sort(icons, String.CASE_INSENSITIVE_ORDER);
        return icons;
    }

    /**
     * Interpolates each edge linearly, for example left 0 to 10 at fraction 0.5 gives 5. The
     * returned RectF is reused, so it is overwritten by the next evaluate call.
     */
    private static class RectTypeEvaluator implements TypeEvaluator<RectF> {

        private final RectF rect = new RectF();

        @Override
        public RectF evaluate(float fraction, RectF v0, RectF v1) {
            rect.set(v0.left+(v1.left-v0.left)*fraction, v0.top+(v1.top-v0.top)*fraction,
                     v0.right+(v1.right-v0.right)*fraction, v0.bottom+(v1.bottom-v0.bottom)*fraction);
            return rect;
        }
    }

    /**
     * Lets ObjectAnimator move the icon's rect. get returns a shared scratch copy, and set copies
     * into the icon's own rect and redraws.
     */
    private static class RectProp extends Property<BlueprintIcon, RectF> {
        private final RectF rect = new RectF();
        RectProp() {
            super(RectF.class, "RectProp");
        }
        @Override
        public RectF get(BlueprintIcon bpi) {
            rect.set(bpi.rect);
            return rect;
        }
        @Override
        public void set(BlueprintIcon bpi, RectF r) {
            bpi.rect.set(r);
            bpi.blueprintView.postInvalidate();
        }
    }

    private static class ScaleProp extends Property<BlueprintIcon, Float> {
        ScaleProp() {
            super(Float.class, "ScaleProp");
        }
        @Override
        public Float get(BlueprintIcon bpi) {
            return bpi.scale;
        }
        @Override
        public void set(BlueprintIcon bpi, Float s) {
            // A negative scale is clamped to 0, so interpolators that overshoot cannot mirror the
            // icon.
            bpi.scale = Math.max(s, 0);
            bpi.blueprintView.postInvalidate();
        }
    }

    private static class AlphaProp extends Property<BlueprintIcon, Float> {
        AlphaProp() {
            super(Float.class, "AlphaProp");
        }
        @Override
        public Float get(BlueprintIcon bpi) {
            return bpi.alpha;
        }
        @Override
        public void set(BlueprintIcon bpi, Float a) {
            // Alpha is clamped to [0, 1] because doDraw multiplies it by 255 to get a paint alpha.
            bpi.alpha = Math.min(Math.max(a, 0), 1);
            bpi.blueprintView.postInvalidate();
        }
    }

    /**
     * Builds an SVG <path> string that places the icon's single path inside this element's rect,
     * measured from the grid's view bounds. It returns null unless the .xml file yields exactly
     * one path both as text and as a parsed Path.
     */
    protected String doToSvgPath() {

        List<String> paths = svgPaths(blueprintView.getContext(), iconPath, ".xml");
        ArrayList<Path> actualPaths = tryVectorPath(blueprintView.getContext(), iconPath, ".xml");
        String s = null;

        if (paths != null && paths.size() == 1) {
            if (actualPaths != null && actualPaths.size() == 1) {
                String path = paths.get(0);
                Path actualPath = actualPaths.get(0);
                PathParser.PathDataNode[] nodes = PathParser.createNodesFromPathData(path);
                RectF bounds = new RectF();
                actualPath.computeBounds(bounds,true);
                float lowestX = bounds.left;
                float lowestY = bounds.top;




                // The shorter axis of the path bounds is pushed back by half the difference so the
                // shape is centred in a square. For example, bounds 20 wide and 10 tall lower
                // lowestY by 5. The scale factor is the rect's smaller side divided by the bounds'
                // longer side.
                float scaleFactor = 1.0f;
                if (bounds.width() > bounds.height()) {
                    lowestY -= (bounds.width() - bounds.height()) / 2;
                    scaleFactor = (1.0f > rect.width() / rect.height()) ? rect.width() / bounds.width() : rect.height() / bounds.width();
                } else if (bounds.height() >= bounds.width()) {
                    lowestX -= (bounds.height() - bounds.width()) / 2;
                    scaleFactor = (1.0f > rect.width() / rect.height())? rect.width() / bounds.height() : rect.height() / bounds.height();
                }



                BlueprintView v = blueprintView;
                // Coordinates are taken relative to the grid's view bounds so the exported path
                // starts at that origin.
                RectF vb = new RectF(v.boundsForGrid(getGrid()));

                float ll = rect.left - vb.left;
                float tt = rect.top - vb.top;
                float rr = rect.right - vb.left;
                float bb = rect.bottom - vb.top;


                float bw,bh;

                // The target is a square of the rect's smaller side, centred on the longer axis.
                // For a 4x2 rect the side is 2, and it is centred horizontally.
                tmpRect().set(ll, tt, rr, bb);
                if (1.0f > tmpRect().width() / tmpRect().height()) {
                    bh = tmpRect().width();
                    tmpRect().set(ll, (bb - tt) / 2 + tt - bh / 2,
                            rr, (bb - tt) / 2 + tt - bh / 2 + bh);
                } else {
                    bw = tmpRect().height();
                    tmpRect().set((rr - ll) / 2 + ll - bw / 2, tt,
                            (rr - ll) / 2 + ll - bw / 2 + bw, bb);
                }

                float offX = tmpRect().left;
                float offY = tmpRect().top;

                // Relative commands are only scaled, because their parameters are deltas. Absolute
                // H is treated as x only, V as y only, and the rest as alternating x,y pairs that
                // are shifted to the origin, scaled, then offset.
                for (PathParser.PathDataNode node : nodes) {
                    boolean abs = Character.isUpperCase(node.mType);

                    if (!abs) {
                        for (int i = 0; i < node.mParams.length; i++) {
                            node.mParams[i] *= scaleFactor;
                        }
                    } else {
                        if (node.mType == 'H') {
                            for (int i = 0; i < node.mParams.length; i++) {
                                node.mParams[i] -= lowestX;
                                node.mParams[i] *= scaleFactor;
                                node.mParams[i] += offX;
                            }
                        } else if (node.mType == 'V' ) {
                            for (int i = 0; i < node.mParams.length; i++) {
                                node.mParams[i] -= lowestY;
                                node.mParams[i] *= scaleFactor;
                                node.mParams[i] += offY;
                            }
                        }
                        else {
                            for (int i = 0; i < node.mParams.length; i++) {
                                if (i % 2 == 0) {
                                    node.mParams[i] -= lowestX;
                                    node.mParams[i] *= scaleFactor;
                                    node.mParams[i] += offX;
                                } else {
                                    node.mParams[i] -= lowestY;
                                    node.mParams[i] *= scaleFactor;
                                    node.mParams[i] += offY;
                                }
                            }
                        }
                    }
                }

                StringBuilder sb = new StringBuilder();

                // Serialised as "type p p ..." with single spaces; the trailing space is removed.
                for (PathParser.PathDataNode node : nodes) {
                    sb.append(node.mType).append(' ');
                    for (int i = 0; i < node.mParams.length; i++) {
                        sb.append(node.mParams[i]).append(' ');
                    }
                }
                if (sb.length() != 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                String data = sb.toString();


                // The fill uses only the RGB of the view's vector paint, so its alpha is not
                // exported.
                paint().set(v.shapeVectorPaint);

                int col = paint().getColor();
                int rd = Color.red(col);
                int gr = Color.green(col);
                int bl = Color.blue(col);

                s = "<path d=\"" + data + "\" stroke=\"none\" fill=\"rgb(" + rd + "," + gr + "," + bl + ")\"/>";

            }
        }

        return s;
    }



    /**
     * Background job that rasterizes one icon path into a square bitmap whose side is the key's
     * power-of-two size.
     */
    private static class IconFetch extends ElementResourceFetcher.FetchJob<FetchIconKey, Bitmap> {

        private final RectF rectF = new RectF();
        private final Matrix matrix = new Matrix();
        private final Paint paint;

        IconFetch(ElementResourceFetcher<FetchIconKey, Bitmap> fetcher, FetchIconKey key) {
            super(fetcher, key);
            // Each job gets its own Paint built from the key's options.
            paint = key.paintOptions.newPaint();
        }

        @Override
        Bitmap doJob(BlueprintElement el, BlueprintView v, ImageView iv, @NonNull Context ctx) {
            Bitmap bmp = null;

            // The .xml sibling is tried first and the .svg sibling only if it does not yield
            // exactly one path.
            ArrayList<Path> paths = tryVectorPath(ctx, key().iconPath, ".xml");
            if (paths == null || paths.size() != 1)
                paths = tryVectorPath(ctx, key().iconPath, ".svg");


            if (paths != null && paths.size() == 1) {
                // Makes at most two attempts: an OutOfMemoryError halves the size and retries, and
                // any other exception stops with whatever bmp holds.
                for (int widthHeight = key().pot, i = 0; i < 2; ++i) {
                    // A cancelled or superseded job returns null before allocating.
                    if (jobInvalid())
                        return null;
                    try {
                        Path path = paths.get(0);
                        path.computeBounds(rectF, true);
                        if ((bmp = Bitmap.createBitmap(widthHeight, widthHeight, Bitmap.Config.ARGB_8888)) == null)
                            throw new NullPointerException();
                        // The path is scaled uniformly about its centre to fit the bitmap, then
                        // moved to the centre. For example, bounds 24x12 in a 64 bitmap give scale
                        // min(2.67, 5.33) = 2.67, so 64x32, offset 16 from the top.
                        float scale = Math.min(bmp.getWidth()/rectF.width(), bmp.getHeight()/rectF.height());
                        matrix.setScale(scale, scale, rectF.centerX(), rectF.centerY());
                        path.transform(matrix);
                        path.computeBounds(rectF, true);
                        path.offset((bmp.getWidth() / 2f - rectF.width() / 2f) - rectF.left,
                                    (bmp.getHeight() / 2f - rectF.height() / 2f) - rectF.top);
                        Canvas c = new Canvas(bmp);
                        paint.setAntiAlias(true);
                        c.drawPath(path, paint);
                        break;

                    } catch (OutOfMemoryError oom) {
                        Timber.e(oom, "FetchIconJob OOM for path '" + key().iconPath + "'");
                        System.gc();
                        widthHeight /= 2;
                    } catch (Exception ex) {
                        Timber.e(ex, "FetchIconJob failed.");
                        break;
                    }
                }
            }

            return bmp;
        }
    }




    /**
     * Records an icon's uuid, a copy of its rect, its path and its grid so undo or redo can
     * restore it.
     */
    public static final class IconHistorySnapshot implements BlueprintHistorySnapshot {

        private final String uuid;
        private final RectF rect;
        private final String iconPath;
        private final int grid;

        private IconHistorySnapshot(BlueprintIcon bpi) {
            uuid = bpi.getUUID();
            rect = new RectF(bpi.rect);
            iconPath = bpi.iconPath;
            grid = bpi.getGrid();
        }

        public int getGrid() {
            return grid;
        }

        /**
         * Returns the state before applying so the step can be reversed, or null if the icon is
         * animating and nothing is applied. If the live icon already matches the snapshot it is
         * deleted. Otherwise its path is restored and its rect animated back over 150 ms. If no
         * icon with the uuid exists, one is rebuilt with the saved uuid and rect and added.
         */
        public BlueprintHistorySnapshot apply(BlueprintView v) {
            IconHistorySnapshot snapshot;
            BlueprintIcon bpi = (BlueprintIcon) v.findElement(uuid);
            if (bpi != null) {
                if (bpi.isAnimating()) {
                    snapshot = null;
                } else {
                    snapshot = new IconHistorySnapshot(bpi);
                    if (bpi.rect.equals(rect) && bpi.iconPath.equals(iconPath)) {
                        v.deleteElement(uuid, true, true);
                    } else {
                        bpi.iconPath = iconPath;
                        if (bpi.rect.equals(rect)) {
                            v.postInvalidate();
                        } else {
                            ObjectAnimator oa = ObjectAnimator.ofObject(bpi, new RectProp(), new RectTypeEvaluator(), new RectF(bpi.rect), /* -> */ new RectF(rect));
                            oa.setDuration(150);
                            oa.setInterpolator(new AccelerateDecelerateInterpolator());
                            v.startAnimationForElement(bpi, oa);
                        }
                    }
                }
            } else {
                // The empty Rect is replaced by the saved RectF right after construction, before
                // the snapshot is taken and the icon added.
                bpi = new BlueprintIcon(v, grid, new Rect(), iconPath);
                bpi.setUUID(uuid);
                bpi.rect.set(rect);
                snapshot = new IconHistorySnapshot(bpi);
                v.addElement(bpi, false, false, true, true);
            }
            return snapshot;
        }
    }

    /**
     * On a free-resources request it calls put(null, null), which stores nothing and only prunes
     * entries whose bitmaps were collected.
     */
    private static final FreeableResources.ResourceOwner weakCacheOwner = new FreeableResources.ResourceOwner() {
        public void freeResources() {
            Assert.uiThread();
            if (iconFetchCache != null)
                iconFetchCache.put(null, null);
        }
    };

    private static FreeableResources.ResourceRegistrar registrar() {
        return Locator.instance().locate(FreeableResources.ResourceRegistrar.class);
    }

    /**
     * UI thread only. Values are weak references, so a bitmap stays cached only while something,
     * such as an icon's bmp field, still holds it.
     */
    private static ElementResourceFetcher.FetchCache<FetchIconKey, Bitmap> iconFetchCache() {
        Assert.uiThread();
        if (iconFetchCache == null) {
            iconFetchCache = new ElementResourceFetcher.FetchCache<FetchIconKey, Bitmap>() {
                private HashMap<FetchIconKey, WeakReference<Bitmap>> weakCache = new HashMap<>();
                @Override public Bitmap get(FetchIconKey key) {
                    Assert.uiThread();
                    WeakReference<Bitmap> bmpRef = weakCache.get(key);
                    return (bmpRef == null) ? null : bmpRef.get();
                }
                @Override public void put(FetchIconKey key, Bitmap bmp) {
                    Assert.uiThread();
                    if (bmp != null) {
                        weakCache.put(key, new WeakReference<>(bmp));
                        // Each successful put registers the cache owner so it can be pruned when
                        // resources are freed.
                        registrar().registerResourceOwner(weakCacheOwner);
                    }
                    for (Iterator<WeakReference<Bitmap>> i = weakCache.values().iterator(); i.hasNext(); ) {
                        if (i.next().get() == null)
                            i.remove();
                    }
                }
            };
        }
        return iconFetchCache;
    }

    /**
     * Cache key for a rasterized icon. equals and hashCode both use paint options, size and path,
     * so a change of colour, size or file gives a separate bitmap.
     */
    static class FetchIconKey {
        final CommonPaintOptions paintOptions;
        final int pot;
        final String iconPath;
        FetchIconKey(CommonPaintOptions paintOptions, int pot, String iconPath) {
            this.paintOptions = paintOptions;
            this.pot = pot;
            this.iconPath = iconPath;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FetchIconKey that = (FetchIconKey) o;

            return pot == that.pot && paintOptions.equals(that.paintOptions)
                                   && iconPath.equals(that.iconPath);
        }
        @Override
        public int hashCode() {
            int result = paintOptions.hashCode();
            result = 31 * result + pot;
            result = 31 * result + iconPath.hashCode();
            return result;
        }
    }

    /**
     * Image view that shows one icon fetched through the shared cache, for example in an icon
     * picker.
     */
    public static class FetchHostImageView extends ImageView
            implements ElementResourceFetcher.FetchHost<FetchIconKey, Bitmap>
    {

        private final ElementResourceFetcher<FetchIconKey, Bitmap> fetcher;
        private final Paint paint;
        private final Set<IconFetch> fetches;
        private String fetchWhenSized;
        private int width, height;

        public FetchHostImageView(Context context) {
            super(context);
            this.fetcher = ElementResourceFetcher.newFetcher(this);
            paint = new Paint();
            paint.setColor(Color.WHITE);
            // Jobs are held weakly so finished fetches can be collected while pending ones can
            // still be cancelled.
            fetches = Collections.newSetFromMap(new WeakHashMap<IconFetch, Boolean>());
        }

        @Override public ElementResourceFetcher.FetchCache<FetchIconKey, Bitmap> cache() {
            return iconFetchCache();
        }

        /**
         * Each new result fades in from transparent over 250 ms.
         */
        @Override public void setJobResult(@NonNull Bitmap result,
                                            ElementResourceFetcher.FetchJob<FetchIconKey, Bitmap> job)
        {
            setImageBitmap(result);
            setAlpha(0f);
            animate().alpha(1f).setDuration(250)
                    .setInterpolator(new LinearInterpolator()).withLayer();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            width = w;
            height = h;
            // A fetch requested before layout is replayed once the view has a real size.
            if (fetchWhenSized != null) {
                fetch(fetchWhenSized);
                fetchWhenSized = null;
            }
        }

        /**
         * With no size yet only the last requested path is kept. Otherwise earlier jobs are
         * cancelled and a white-paint fetch is started, sized to the nearest power of two of the
         * smaller side.
         */
        public void fetch(String iconPath) {
            Assert.uiThread();
            int dim = Math.min(width, height);
            if (dim <= 0)
                fetchWhenSized = iconPath;
            else {
                for (IconFetch fetch : fetches)
                    fetch.cancel();
                IconFetch fetch = new IconFetch(fetcher,
                        new FetchIconKey(new CommonPaintOptions(paint),
                                closestPowerOf2(dim), iconPath));
                fetches.add(fetch);
                fetch.start();
            }
        }
    }

    /**
     * Finds the smallest power of two not below a, then takes the next lower one only if it is
     * strictly closer. For example, 40 gives 32, 48 gives 64 because of the tie, and a value of 1
     * or less gives 1.
     */
    private static int closestPowerOf2(int a) {
        int b;
        for (b = 1; b < a; b <<= 1);
        if (b != a) {
            int lower = b / 2;
            if (Math.abs(lower - a) < Math.abs(b - a)) {
                b = lower;
            }
        }
        return b;
    }

    /**
     * Transient fields are runtime-only caches; the lazy getters below create them when null.
     */
    private transient ElementResourceFetcher<FetchIconKey, Bitmap> fetcher;
    private transient FetchIconKey lastFetchKey;
    private transient Bitmap bmp;
    private transient boolean forceSynchResourceLoad;
    private transient Paint paint;
    private transient RectF tmpRect;
    private static HashSet<String> allIcons;
    private final RectF rect;
    private String iconPath;

    /**
     * Driven by AlphaProp and ScaleProp during animations; 1 means drawn normally.
     */
    private float alpha = 1, scale = 1;

    /**
     * setIconPath uses ignoreHistory = true here, so constructing an icon never records history.
     */
    public BlueprintIcon(@NonNull BlueprintView v, int grid, @NonNull Rect rect, String iconPath) {
        super(v, grid);
        this.rect = new RectF(rect);
        setIconPath(iconPath);
    }
    private BlueprintIcon(@NonNull BlueprintView v, int grid, @NonNull RectF rect, String iconPath) {
        super(v, grid);
        this.rect = new RectF(rect);
        setIconPath(iconPath);
    }

    private static boolean charArrContains(char[] arr, char c) {
        for (char cc : arr)
            if (cc == c)
                return true;
        return false;
    }


    public boolean setIconPath(String iconPath) {
        return setIconPath(iconPath, true);
    }

    /**
     * A null or blank path becomes DEFAULT_ICON_PATH, and other paths are trimmed before
     * comparing. It returns false when the path is unchanged, and when ignoreHistory is false the
     * old state is recorded before the change.
     */
    public boolean setIconPath(String iconPath, boolean ignoreHistory) {
        if (iconPath == null || (iconPath = iconPath.trim()).isEmpty())
            iconPath = DEFAULT_ICON_PATH;
        if (iconPath.equals(this.iconPath))
            return false;
        else {
            if (!ignoreHistory)
                addCurrentSnapshotToHistory();
            this.iconPath = iconPath;
            return true;
        }
    }

    /**
     * The flag is only set during this warmup, so only the fetch started by that draw is started
     * with true.
     */
    @Override protected void forceLoadResources() {
        forceSynchResourceLoad = true;
        warmup();
        forceSynchResourceLoad = false;
    }

    /**
     * Drawing into a canvas with no bitmap runs the fetch logic in doDraw without showing
     * anything.
     */
    @Override public void warmup() {
        if (bmp == null) {
            doDraw(new Canvas());
        }
    }

    /**
     * Dropping the bitmap reference lets the weak cache lose it; the next draw sees bmp as null
     * and fetches again.
     */
    @Override public void freeResources() {
        bmp = null;
    }

    protected void onElementAdded() {
        Timber.i("onElementAdded");
        registrar().registerResourceOwner(this);
    }

    /**
     * Unregisters before freeing so the registrar no longer calls back into a removed element.
     */
    protected void onElementRemoved() {
        Timber.i("onElementRemoved");
        registrar().unregisterResourceOwner(this);
        freeResources();
    }

    private Paint paint() {
        if (paint == null)
            paint = new Paint();
        return paint;
    }

    private RectF tmpRect() {
        if (tmpRect == null)
            tmpRect = new RectF();
        return tmpRect;
    }

    private ElementResourceFetcher<FetchIconKey, Bitmap> fetcher() {
        if (fetcher == null)
            fetcher = ElementResourceFetcher.newFetcher(this);
        return fetcher;
    }

    @Override
    public ElementResourceFetcher.FetchCache<FetchIconKey, Bitmap> cache() {
        return iconFetchCache();
    }

    /**
     * Only stores the bitmap; it is shown when the view next draws.
     */
    @Override
    public void setJobResult(@NonNull Bitmap result,
                             ElementResourceFetcher.FetchJob<FetchIconKey, Bitmap> job) {
        bmp = result;
    }

    /**
     * Takes the nearest power of two of the smaller pixel side, then halves it until it fits the
     * view's smaller side. For example, 100x300 px gives 128, and a view 120 wide cuts that to 64.
     * A new job starts when there is no bitmap or the key changed, such as after a paint change
     * from selection or locking.
     */
    private void fetchIconIfNecessary(int width, int height) {
        int pot;
        // sample on the smaller dimension
        if (width < height)
            pot = closestPowerOf2(width);
        else
            pot = closestPowerOf2(height);
        while (pot > Math.min(blueprintView.getViewWidth(), blueprintView.getHeight()))
            pot /= 2;
        // paint() at this point holds the paint doDraw just set up, so the key follows its current
        // colour and alpha as far as CommonPaintOptions captures them.
        final FetchIconKey key = new FetchIconKey(new CommonPaintOptions(paint()), pot,iconPath);
        if (bmp == null || lastFetchKey == null || !lastFetchKey.equals(key)) {
            lastFetchKey = key;
            final IconFetch fetch = new IconFetch(fetcher(), key);
            fetch.start(forceSynchResourceLoad);
        }
    }

    /**
     * Swaps or appends the extension, so ".../a.png" with ".xml" reads ".../a.xml". Returns null
     * when the file text is empty or no path data parses; data that fails to parse is logged and
     * skipped.
     */
    private static ArrayList<Path> tryVectorPath(Context context, String path, String ext) {
        ArrayList<Path> actualPaths = null;
        int lastDot = path.lastIndexOf('.'); // may be -1
        String filePath = (lastDot == -1) ?
                            path + ext :
                            path.substring(0, lastDot) + ext;
        String rawXML = FileUtil.filePathToString(context, filePath);
        if (!rawXML.isEmpty()) {
            ArrayList<String> pathDatas = new ArrayList<>();
            pathDatas.addAll(XMLUtil.getMatchingValues(rawXML, XML_SVG_TAGS, XML_SVG_ATTRS));
            for (String pathData : pathDatas) {
                try {
                    Path actualPath = PathParser.createPathFromPathData(pathData);
                    if (actualPath != null) {
                        if (actualPaths == null)
                            actualPaths = new ArrayList<>();
                        actualPaths.add(actualPath);
                    } else {
                        throw new NullPointerException();
                    }
                } catch (Exception ex) {
                    Timber.e(ex, "tryVectorPath failed parse pathData '" + pathData + "'");
                }
            }
        }
        return actualPaths;
    }

    /**
     * Like tryVectorPath but returns the raw path strings, so doToSvgPath can index them in the
     * same order as the parsed paths.
     */
    private static List<String> svgPaths(Context context, String path, String ext) {
        List<String> pathDatas = null;
        int lastDot = path.lastIndexOf('.'); // may be -1
        String filePath = (lastDot == -1) ?
                            path + ext :
                            path.substring(0, lastDot) + ext;
        String rawXML = FileUtil.filePathToString(context, filePath);
        if (!rawXML.isEmpty()) {
            pathDatas = XMLUtil.getMatchingValues(rawXML, XML_SVG_TAGS, XML_SVG_ATTRS);
        }
        return pathDatas;
    }


    /**
     * Bounds are in grid units, not pixels.
     */
    @Override protected float getBoundsLeft() {
        return rect.left;
    }
    @Override protected float getBoundsTop() {
        return rect.top;
    }
    @Override protected float getBoundsRight() {
        return rect.right;
    }
    @Override protected float getBoundsBottom() {
        return rect.bottom;
    }

    @Override public void visibleBounds(@NonNull RectF outRect) {
        outRect.set(rect);
    }

    /**
     * Draws the bitmap and, when selected, corner handles, scaled about the rect's pixel centre
     * while scale is not 1.
     */
    @Override public void doDraw(@NonNull Canvas canvas) {
        BlueprintView v = blueprintView;
        if (scale != 1) {
            canvas.save();
            canvas.scale(scale, scale, v.minX + v.gridToPx(rect.centerX()),
                                       v.minY + v.gridToPx(rect.centerY()));
        }
        float l = getBoundsLeftWithOffset();
        float t = getBoundsTopWithOffset();
        float r = getBoundsRightWithOffset();
        float b = getBoundsBottomWithOffset();

        // Grid to pixels: view origin plus grid units times square size times zoom.
        l = v.minX + v.gridSquareSizePx * v.scaleFactor * l;
        t = v.minY + v.gridSquareSizePx * v.scaleFactor * t;
        r = v.minX + v.gridSquareSizePx * v.scaleFactor * r;
        b = v.minY + v.gridSquareSizePx * v.scaleFactor * b;

        paint().set(isSelected() ? v.selectedShapeVectorPaint : v.shapeVectorPaint);
        // Locked icons draw at half opacity, so full alpha becomes 255 / 2 = 127.
        paint().setAlpha(Math.round(alpha * 255) / (isLocked() ? 2 : 1));
        fetchIconIfNecessary(Math.round(r - l), Math.round(b - t));
        if (bmp != null) {
            boolean oldFilterBitmap = paint().isFilterBitmap();
            paint().setFilterBitmap(true);

            float bw,bh;
            tmpRect().set(l, t, r, b);
            bw = bmp.getWidth();
            bh = bmp.getHeight();
            // Fits the bitmap inside the rect with its aspect ratio kept and centres it. For
            // example, a square bitmap in a 200x100 rect becomes 100x100 starting 50 px in from
            // the left.
            if (bw / bh > tmpRect().width() / tmpRect().height()) {
                bh = (bh / bw) * tmpRect().width();
                tmpRect().set(l, (b - t) / 2 + t - bh / 2,
                              r, (b - t) / 2 + t - bh / 2 + bh);
            } else {
                bw = (bw / bh) * tmpRect().height();
                tmpRect().set((r - l) / 2 + l - bw / 2, t,
                              (r - l) / 2 + l - bw / 2 + bw, b);
            }

            canvas.drawBitmap(bmp, null, tmpRect(), paint());
            // The filter flag is restored because the paint is reused for the handles below.
            paint().setFilterBitmap(oldFilterBitmap);
        }

        paint().set(v.shapeLinePaint);
        paint().setAlpha(Math.round(alpha * 255));

        if (isSelected()) {
            // Each handle is an 8 dp square centred on a corner, drawn with the line paint at the
            // icon's alpha without the locked halving.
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
     * HIT_DETECTOR is a shared scratch rect; the negative inset grows the rect by the touch slop
     * on each side.
     */
    @Override protected boolean doShouldBeSelectableByTouch(float gridX, float gridY,
                                                            int xExpand, int yExpand)
    {
        HIT_DETECTOR.set(rect);
        HIT_DETECTOR.inset(-xExpand, -yExpand);
        return !isAnimating() && HIT_DETECTOR.contains(gridX, gridY);
    }

    @Override protected boolean doShouldBeDraggableByTouch(float gridX, float gridY) {
        return !isAnimating() && rect.contains(gridX, gridY);
    }

    /**
     * Only a selected, non-animating icon is resizable. Corners are checked top-left, top-right,
     * bottom-right, bottom-left, and the first within 24 dp wins, so on tiny icons the earlier
     * corner takes priority.
     */
    @Override
    protected ResizeDirection doShouldBeResizableByTouch(float gridX, float gridY) {
        ResizeDirection dir = null;
        if (!isAnimating() && isSelected()) {

            float distFromTL = (float)Math.sqrt((Math.pow(gridX-rect.left,2)) + (Math.pow(gridY-rect.top,2)));
            float distFromTR = (float)Math.sqrt((Math.pow(gridX-rect.right,2)) + (Math.pow(gridY-rect.top,2)));
            float distFromBR = (float)Math.sqrt((Math.pow(gridX-rect.right,2)) + (Math.pow(gridY-rect.bottom,2)));
            float distFromBL = (float)Math.sqrt((Math.pow(gridX-rect.left,2)) + (Math.pow(gridY-rect.bottom,2)));



            BlueprintView v = blueprintView;

            if (ViewUtil.pxToDp(v.gridToPx(distFromTL)) < 24) {
                dir = ResizeDirection.TOP_LEFT;
            }
            else if (ViewUtil.pxToDp(v.gridToPx(distFromTR)) < 24) {
                dir = ResizeDirection.TOP_RIGHT;
            }else if (ViewUtil.pxToDp(v.gridToPx(distFromBR)) < 24) {
                dir = ResizeDirection.BOTTOM_RIGHT;
            }else if (ViewUtil.pxToDp(v.gridToPx(distFromBL)) < 24) {
                dir = ResizeDirection.BOTTOM_LEFT;
            }
        }
        return dir;
    }


    /**
     * Offsets under 0.25 grid units on both axes are ignored. Otherwise the top-left is snapped
     * with gridRound and the rect moved by the difference, so its size is kept. The offsets are
     * cleared in both cases.
     */
    @Override public boolean commitDragOffset(boolean addToHistory) {
        boolean result;
        BlueprintView v = blueprintView;
        if (Math.abs(dragOffsetX) < 0.25f && Math.abs(dragOffsetY) < 0.25f)
            result = false;
        else {
            final BlueprintHistorySnapshot snapshot = snapshotBeforeCommit(addToHistory);
            rect.offset(v.gridRound(rect.left + dragOffsetX) - rect.left,
                        v.gridRound(rect.top + dragOffsetY) - rect.top);
            addToHistoryIfChanged(snapshot);
            result = true;
        }
        dragOffsetX = 0;
        dragOffsetY = 0;
        return result;
    }

    @Override
    public boolean commitResizeOffset() {
        boolean result;
        BlueprintView v = blueprintView;

        if (resizeDir == null)
            result = false;
        else if (Math.abs(resizeOffsetX) < 0.25f && Math.abs(resizeOffsetY) < 0.25f)
            result = false;
        else {
            // The snapshot is taken before any edge moves, so history holds the pre-resize rect.
            final BlueprintHistorySnapshot snapshot = snapshotBeforeCommit(true);

            switch (resizeDir) {
                case TOP_LEFT:
                    // The two edges at the dragged corner are snapped, then each is pushed back so
                    // width and height stay at least 1. For example, with right at 5, dragging
                    // left to 6 leaves left at 4.
                    rect.left = v.gridRound(rect.left + resizeOffsetX);
                    rect.top = v.gridRound(rect.top + resizeOffsetY);
                    if (rect.right < rect.left + 1) {
                        rect.left = rect.right-1;
                    }
                    if (rect.bottom < rect.top + 1) {
                        rect.top = rect.bottom-1;
                    }
                    break;
                case TOP_RIGHT:
                    rect.right = v.gridRound(rect.right + resizeOffsetX);
                    rect.top = v.gridRound(rect.top + resizeOffsetY);
                    if (rect.right < rect.left + 1) {
                        rect.right = rect.left+1;
                    }
                    if (rect.bottom < rect.top + 1) {
                        rect.top = rect.bottom-1;
                    }
                    break;
                case BOTTOM_RIGHT:
                    rect.right = v.gridRound(rect.right + resizeOffsetX);
                    rect.bottom = v.gridRound(rect.bottom + resizeOffsetY);
                    if (rect.right < rect.left + 1) {
                        rect.right = rect.left + 1;
                    }
                    if (rect.bottom < rect.top + 1) {
                        rect.bottom = rect.top + 1;
                    }

                    break;
                case BOTTOM_LEFT:
                    rect.left = v.gridRound(rect.left + resizeOffsetX);
                    rect.bottom = v.gridRound(rect.bottom + resizeOffsetY);
                    if (rect.right < rect.left + 1) {
                        rect.left = rect.right - 1;
                    }
                    if (rect.bottom < rect.top + 1) {
                        rect.bottom = rect.top + 1;
                    }
                    break;
            }
            addToHistoryIfChanged(snapshot);
            result = true;
        }

        // Resize state is cleared even when nothing was committed.
        resizeOffsetX = 0;
        resizeOffsetY = 0;
        resizeDir = null;
        return result;
    }

    @Override public void cancelDragOffset() {
        dragOffsetX = 0;
        dragOffsetY = 0;
    }

    @Override public void cancelResizeOffset() {
        resizeOffsetX = 0;
        resizeOffsetY = 0;
        resizeDir = null;
    }

    @Override public float area() {
        return rect.width() * rect.height();
    }

    /**
     * Identical means same rect and path; doHasSameContent below compares only the path.
     */
    @Override
    protected boolean doIsIdenticalTo(BlueprintElement other) {
        BlueprintIcon bpi = (BlueprintIcon) other;
        return bpi.rect.equals(rect) && bpi.iconPath.equals(iconPath);
    }

    @Override
    protected boolean doHasSameContent(BlueprintElement other) {
        BlueprintIcon bpi = (BlueprintIcon) other;
        return bpi.iconPath.equals(iconPath);
    }

    /**
     * Fades in and grows from nothing together; the start values are 0, so the first frames are
     * invisible.
     */
    @Override
    public Animator newOnCreateAnimator() {
        AnimatorSet as = new AnimatorSet();
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(this, new AlphaProp(), 0, 1);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(this, new ScaleProp(), 0, 1);
        as.playTogether(oa1, oa2);
        blueprintView.postInvalidate();
        return as;
    }

    /**
     * Shrinks and fades from the current values, so a delete that starts mid-animation does not
     * jump.
     */
    @Override
    public Animator newOnDeleteAnimator() {
        AnimatorSet as = new AnimatorSet();
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(this, new AlphaProp(), alpha, 0);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(this, new ScaleProp(), scale, 0);
        as.playTogether(oa1, oa2);
        blueprintView.postInvalidate();
        return as;
    }

    /**
     * Starts from the rect moved by (x, y) plus a random wiggle in [-wiggle, wiggle] per axis,
     * then slides into place. nextInt needs each wiggle to be 0 or more.
     */
    @Override
    public Animator newOnScreenTransitionAnimator(int x, int y, int xWiggle, int yWiggle) {
        RectF source = new RectF(rect);

        Random rnd = new Random();
        source.offset(x + rnd.nextInt(xWiggle+1) * (rnd.nextBoolean()?-1:1),
                      y + rnd.nextInt(yWiggle+1) * (rnd.nextBoolean()?-1:1));
        ObjectAnimator oa = ObjectAnimator.ofObject(this, new RectProp(),
                                                    new RectTypeEvaluator(), source, new RectF(rect));
        blueprintView.postInvalidate();
        return oa;
    }

    @Override
    public Animator newOnLinkClickedAnimator() {
        // Shrinks to 85% and, with one reversed repeat, grows back to full size.
        ObjectAnimator oa = ObjectAnimator.ofFloat(this, new ScaleProp(), 1, 0.85f);
        oa.setRepeatCount(1);
        oa.setRepeatMode(ValueAnimator.REVERSE);
        blueprintView.postInvalidate();
        return oa;
    }

    /**
     * Builds a set pairing a fade-in with a move from the other icon's rect to this one, and
     * returns the rect animator. The other element must be a BlueprintIcon.
     */
    @Override
    public Animator doNewCreateFromAnimator(BlueprintElement other) {
        AnimatorSet as = new AnimatorSet();
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(this, new AlphaProp(), 0, 1);
        ObjectAnimator oa2 = ObjectAnimator.ofObject(this, new RectProp(),
                    new RectTypeEvaluator(), new RectF(((BlueprintIcon) other).rect), new RectF(rect));
        as.playTogether(oa1, oa2);
        blueprintView.postInvalidate();
        return oa2;
    }

    @Override
    public BlueprintHistorySnapshot getHistorySnapshot() {
        return new IconHistorySnapshot(this);
    }

    /**
     * The private RectF constructor copies the rect, so the duplicate does not share it.
     */
    protected BlueprintElement doDuplicate() {
        return new BlueprintIcon(blueprintView, getGrid(), rect, iconPath);
    }
}
