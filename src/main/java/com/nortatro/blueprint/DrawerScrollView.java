/*
 * A ScrollView that works as a slide-out side drawer, holding a column of saved project rows and a
 * feedback entry inside a panel that slides left by translationX. One drag distance, dragAmount,
 * drives both the panel offset and the alpha of a darkening view beside it; openDrawer and
 * closeDrawer either animate it through an ObjectAnimator with DragProp or jump straight to the
 * end state. Touches are handled only while the drawer is open or animating: processTouch decides
 * between a horizontal drawer drag and a vertical content scroll, the gesture detector accumulates
 * drag distance and speed, and on release dragAnimate settles the drawer open or closed. Project
 * rows are reconciled against a BlueprintProjectGroup, tagged with ProjectViewTag and kept sorted
 * by creation date, and their overflow menus and the feedback row post events on the Bus found
 * through Locator. Runnables that need the drawer content before attach are queued, run on attach,
 * and dropped by free.
 */
package com.nortatro.blueprint;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Property;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.nortatro.blueprint.events.FeedbackRequestedEvent;
import com.nortatro.blueprint.events.ProjectDeletedEvent;
import com.nortatro.blueprint.events.ProjectRenamedEvent;
import com.nortatro.blueprint.events.ProjectSharedEvent;
import com.nortatro.blueprint.util.ViewUtil;
import com.nortatro.blueprint.viewcore.BlueprintView;
import com.squareup.otto.Bus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class DrawerScrollView extends ScrollView
{
    /**
     * Panel width in pixels, set by onSizeChanged; zero means not measured yet or cleared by free,
     * and mainContentReady then reports not ready so no code divides by it.
     */
    private int drawerMainContentWidth;
    /**
     * Looked up on attach and nulled by free; every project row is a direct child of this layout.
     */
    private LinearLayout drawerMainContent;
    private Space drawerMainSpace;
    /**
     * The parent's first child; its alpha runs from 0 when closed to DIMMED_MAX_ALPHA when open.
     */
    private View drawerDarken;
    private View feedbackView;
    /**
     * True from the start of an open or close until its end listener runs; openDrawer and
     * closeDrawer refuse to start while it is set.
     */
    private boolean animating;
    private boolean open;
    private BlueprintView blueprintView;
    /**
     * How far the panel is pushed left, in pixels, never below 0: 0 is fully open and
     * drawerMainContentWidth is fully closed.
     */
    private float dragAmount;
    /**
     * Time from the gesture's down event to the latest scroll callback; with dragSpeed it decides
     * on release whether a short fast flick closes the drawer.
     */
    private long dragElapsed;
    private float dragSpeed;
    /**
     * Time of the previous scroll callback; 0 marks that no scroll has happened yet in the current
     * gesture.
     */
    private long lastDragTime;
    /**
     * Reused buffer for getLocationOnScreen so taps allocate nothing.
     */
    private int loc[] = new int[2];
    private boolean touchDown;
    /**
     * Where and when the current touch went down, the origin for the drag-or-scroll decision in
     * processTouch.
     */
    private float _touchDownX, _touchDownY;
    private long _touchDownNano;
    /**
     * At most one of these is set per gesture, and both are cleared on release.
     */
    private boolean commitToDrag, commitToScroll;

    //region Init
    public DrawerScrollView(Context context)
    {
        super(context);
        init();
    }

    public DrawerScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public DrawerScrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DrawerScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Field initializers run before any constructor body, so simpleOnGestureListener already
     * exists when the detector is built here.
     */
    private void init()
    {
        // Forcing the flag true first makes internalHideScrollBars really disable the bars instead
        // of skipping the call.
        scrollBarsEnabled = true;
        internalHideScrollBars();

        // In the layout editor the drawer is shown open so its content is visible.
        if (isInEditMode())
        {
            open = true;
        }

        gestureDetector = new GestureDetectorCompat(getContext(), simpleOnGestureListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The panel is as wide as the view minus the right margin, but at most six margins.
        // Example with a 56px margin: w 1080 gives min(1024, 336) = 336 and right padding 744; w
        // 300 gives min(244, 336) = 244 and right padding 56.
        int drawerMargin = getResources().getDimensionPixelSize(R.dimen.drawer_margin_right);
        drawerMainContentWidth = Math.min(w - drawerMargin, 6 * drawerMargin);

        // The right padding keeps the scrolled content inside the panel's width; it is set before
        // super so layout uses the new padding.
        setPadding(getPaddingLeft(), getPaddingTop(), w - drawerMainContentWidth, getPaddingBottom());

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        drawerMainContent = (LinearLayout) findViewById(R.id.main_drawer_content);
        drawerMainSpace = (Space) findViewById(R.id.main_drawer_space);

        // Relies on the parent being a ViewGroup whose first child is the darkening view; a
        // hardware layer keeps its alpha changes cheap.
        drawerDarken = ((ViewGroup) getParent()).getChildAt(0);
        drawerDarken.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        feedbackView = findViewById(R.id.main_drawer_feedback);
        feedbackView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The view only announces the request; subscribers on the bus do the work.
                bus().post(new FeedbackRequestedEvent(DrawerScrollView.this));
            }
        });

        // A reattach at an unchanged size gets no onSizeChanged, so the width that free cleared
        // is worked out again here.
        if (getWidth() != 0)
        {
            // Passing the current size as both new and old only recomputes the width and padding.
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }

        // Cleared so the open or close below is not refused by a state left from before the
        // detach.
        animating = false;

        // Flipping open first makes the guard in openDrawer or closeDrawer pass, and the
        // non-animated call applies the visibility, offset and darkening for the stored state at
        // once.
        if (open)
        {
            // Force a re-open status.
            open = false;
            openDrawer(false, null);
        }
        else
        {
            open = true;
            closeDrawer(false, null);
        }

        // Runs only after drawerMainContent is set, so queued work finds the content in place.
        runMainContentAvailableRunnables();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Releases references and listeners before the detach completes. The zero width makes
        // mainContentReady false until the next attach or size change.
        free();
        super.onDetachedFromWindow();
    }

    public void setBlueprintView(BlueprintView blueprintView)
    {
        this.blueprintView = blueprintView;
    }

    /**
     * Also called from onDetachedFromWindow. It drops view references and listeners, and clears
     * queued runnables so they never run after a later attach.
     */
    public void free()
    {
        updateAnimEfficiencies(true);
        drawerMainContent = null;
        drawerMainSpace = null;

        if (drawerDarken != null)
        {
            drawerDarken.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        drawerDarken = null;

        if (feedbackView != null)
        {
            feedbackView.setOnClickListener(null);
        }

        feedbackView = null;

        blueprintView = null;
        drawerMainContentWidth = 0;

        clearMainContentAvailableRunnables();
    }

    //endregion

    //region Touch Events
    private static final double DRAG_SCROLL_COMMIT_THRESHOLD = 8.0;
    private static final double DRAG_TO_SCROLL_COMMIT_RATIO = 0.75;

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev)
    {
        // Closed and idle, the event is neither intercepted nor consumed and processTouch never
        // sees it. processTouch runs first, and when it returns true the ScrollView's own handling
        // is skipped.
        return (open || animating) && (processTouch(ev) || super.onInterceptTouchEvent(ev));
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev)
    {
        return (open || animating) && (processTouch(ev) || super.onTouchEvent(ev));
    }

    private boolean processTouch(@NonNull MotionEvent ev)
    {
        // Any action other than UP or CANCEL counts as the finger still being down.
        boolean newTouchDown = (ev.getAction() != MotionEvent.ACTION_CANCEL && ev.getAction() != MotionEvent.ACTION_UP);

        // Only the change from up to down starts a new gesture, recording its origin and clearing
        // any earlier commitment.
        if (newTouchDown != touchDown && newTouchDown)
        {
            commitToDrag = false;
            commitToScroll = false;

            _touchDownX = ev.getX();
            _touchDownY = ev.getY();
            _touchDownNano = System.nanoTime();
        }
        else if (!commitToDrag && !commitToScroll)
        {
            float x = ev.getX();
            float y = ev.getY();

            // Both velocities share the same elapsed time, so their ratio equals the ratio of the
            // distances along each axis.
            double tSec = (System.nanoTime() - _touchDownNano) / 1000000000.0;
            double pxToDp = ViewUtil.pxToDpFactor();
            double distDpX = Math.abs((x - _touchDownX) * pxToDp);
            double distDpY = Math.abs((y - _touchDownY) * pxToDp);
            double velX = distDpX / tSec;
            double velY = distDpY / tSec;
            double distTotalDp = pxToDp * Math.sqrt(Math.pow(x - _touchDownX, 2) + Math.pow(y - _touchDownY, 2));

            // Once moved far enough, decide between dragging the drawer and scrolling its content.
            if (distTotalDp > DRAG_SCROLL_COMMIT_THRESHOLD)
            {
                // Example: 9dp across and 6dp down gives about 10.8dp in total, past 8, and a
                // ratio of 1.5, so it drags. 3dp across and 9dp down gives a ratio of 0.33, so it
                // scrolls. Pure horizontal motion divides by zero in double arithmetic, giving
                // Infinity, which drags.
                if (velX / velY > DRAG_TO_SCROLL_COMMIT_RATIO)
                {
                    commitToDrag = true;
                }
                else
                {
                    commitToScroll = true;
                }
            }
        }

        touchDown = newTouchDown;

        // On release, dragAnimate runs before commitToScroll is cleared because it reads that flag
        // to skip settling after a scroll; the drag statistics are then reset for the next
        // gesture.
        if (!touchDown)
        {
            dragAnimate();
            lastDragTime = 0;
            dragElapsed = 0;
            dragSpeed = 0;

            commitToDrag = false;
            commitToScroll = false;
        }

        // Fed after the commit decision, so onScroll already sees whether this gesture is a
        // scroll.
        gestureDetector.onTouchEvent(ev);

        updateAnimEfficiencies(false);

        // Scroll bars stay hidden while the gesture is undecided and come back once it commits or
        // ends, unless an animation is running.
        if (!commitToScroll && !commitToDrag && touchDown)
        {
            internalHideScrollBars();
        }
        else if (!animating)
        {
            internalShowScrollBars();
        }

        // True claims the event for the drawer; a committed scroll returns false and falls through
        // to ScrollView's handling.
        return animating || commitToDrag;
    }
    //endregion

    //region MainContentAvailable Runnables
    public void runWhenMainContentAvailable(@NonNull Runnable runnable)
    {
        // Runs at once when attached; otherwise it waits for the next onAttachedToWindow. The set
        // runs a given instance once however often it is added, and gives no ordering.
        if (drawerMainContent != null)
        {
            runnable.run();
        }
        else
        {
            _runWhenMainContentAvailableSet.add(runnable);
        }
    }

    private void runMainContentAvailableRunnables()
    {
        // A runnable that calls runWhenMainContentAvailable here runs immediately, because
        // drawerMainContent is set, so the set is not modified during this loop.
        for (Runnable runnable : _runWhenMainContentAvailableSet)
        {
            runnable.run();
        }

        _runWhenMainContentAvailableSet.clear();
    }

    private void clearMainContentAvailableRunnables()
    {
        _runWhenMainContentAvailableSet.clear();
    }
    //endregion

    //region Projects
    public void updateProjects(@NonNull BlueprintProjectGroup projs, OnClickListener clickListener)
    {
        // Only valid while attached; before onAttachedToWindow or after free this throws.
        if (drawerMainContent == null)
        {
            throw new IllegalStateException();
        }

        HashSet<BlueprintProject> viewFoundProjects = new HashSet<>();

        // Walks backwards so removing a row does not shift the indexes still to be visited.
        for (int i = drawerMainContent.getChildCount() - 1; i >= 0; i--)
        {
            View v = drawerMainContent.getChildAt(i);

            if (v != null && v.getTag() instanceof ProjectViewTag)
            {
                ProjectViewTag pvt = (ProjectViewTag) v.getTag();
                String uuid = pvt.uuid;
                BlueprintProject proj = projs.find(uuid);

                if (proj != null)
                {
                    // A fresh tag picks up the project's current name and creation date; the
                    // overflow listener set at inflation is kept.
                    v.setTag(new ProjectViewTag(proj));
                    v.setOnClickListener(clickListener);
                    TextView projectTitle = (TextView) v.findViewById(R.id.saved_project_title);
                    projectTitle.setText(proj.name);

                    // Found this view.
                    viewFoundProjects.add(proj);
                }
                else
                {
                    // Remove the view. It can be readded.
                    removeProjectView(v, false);
                }
            }
        }

        // Projects whose objects were collected in the first pass are skipped; each remaining
        // project gets a newly inflated row appended, placed later by the sort.
        for (BlueprintProject proj : projs.snapshot())
        {
            if (!viewFoundProjects.contains(proj))
            {
                // Inflated with this view as parent but not attached, then added to
                // drawerMainContent below.
                View pv = LayoutInflater.from(getContext()).inflate(R.layout.view_saved_project, this, false);
                pv.setTag(new ProjectViewTag(proj));
                pv.setOnClickListener(clickListener);
                pv.findViewById(R.id.saved_project_overflow).setOnClickListener(projOverflowOnClick);
                TextView projectTitle = (TextView) pv.findViewById(R.id.saved_project_title);
                projectTitle.setText(proj.name);

                drawerMainContent.addView(pv);
            }
        }

        sortProjectsByCreationDate();
    }

    public String getUuidFromProjectView(View pv)
    {
        // Null for a null view or any child that is not a project row, such as the feedback entry.
        return (pv != null && pv.getTag() instanceof ProjectViewTag) ? ((ProjectViewTag) pv.getTag()).uuid : null;
    }

    /**
     * Linear scan returning the first row whose tag uuid matches, or null when none matches or the
     * content is detached.
     */
    public View getProjectView(@NonNull String uuid)
    {
        if (drawerMainContent != null)
        {
            for (int i = 0; i < drawerMainContent.getChildCount(); i++)
            {
                View childAt = drawerMainContent.getChildAt(i);

                if (childAt != null && childAt.getTag() instanceof ProjectViewTag && ((ProjectViewTag) childAt.getTag()).uuid.equals(uuid))
                {
                    return childAt;
                }
            }
        }

        return null;
    }

    /**
     * Only children tagged as project rows, in current child order; empty when detached.
     */
    public List<View> getProjectViews()
    {
        List<View> views = new ArrayList<>();

        if (drawerMainContent != null)
        {
            for (int i = 0; i < drawerMainContent.getChildCount(); i++)
            {
                View v = drawerMainContent.getChildAt(i);

                if (v != null && v.getTag() instanceof ProjectViewTag)
                {
                    views.add(v);
                }
            }
        }

        return views;
    }

    /**
     * Returns the first project row whose uuid differs from the given one; since equals(null) is
     * false, passing null returns the first project row.
     */
    public View firstProjectViewNotEqual(String projectUuid)
    {
        if (drawerMainContent != null)
        {
            for (int i = 0; i < drawerMainContent.getChildCount(); i++)
            {
                View childAt = drawerMainContent.getChildAt(i);

                if (childAt != null && childAt.getTag() instanceof ProjectViewTag && !((ProjectViewTag) childAt.getTag()).uuid.equals(projectUuid))
                {
                    return childAt;
                }
            }
        }

        return null;
    }

    /**
     * The tag and listeners are cleared before the row leaves its parent, so the tag-based lookups
     * no longer treat it as a project row.
     */
    private void removeProjectView(View pv, boolean autoSort)
    {
        if (pv != null)
        {
            pv.setOnClickListener(null);
            pv.findViewById(R.id.saved_project_overflow).setOnClickListener(null);
            pv.setTag(null);
            ViewParent parent = pv.getParent();

            if (parent instanceof ViewGroup)
            {
                ((ViewGroup) parent).removeView(pv);
            }

            if (autoSort)
            {
                sortProjectsByCreationDate();
            }
        }
    }

    /**
     * bringToFront moves a child to the end of the child order, so bringing rows forward in
     * ascending date leaves them oldest first after any other children, with the space last.
     * Example: rows dated 30, 10, 20 end as 10, 20, 30 and then the space.
     */
    private void sortProjectsByCreationDate()
    {
        if (drawerMainContent != null)
        {
            List<View> allProjects = getProjectViews();

            Collections.sort(allProjects, PROJECT_VIEW_TAG_COMPARATOR);

            for (View v : allProjects)
            {
                v.bringToFront();
            }

            // drawerMainSpace is set and cleared together with drawerMainContent, so it is
            // non-null whenever this branch runs.
            drawerMainSpace.bringToFront();
        }
    }

    /**
     * Casts each tag without checking, so it may only sort views that getProjectViews returned;
     * Collections.sort is stable, so equal dates keep their current order.
     */
    private static Comparator<View> PROJECT_VIEW_TAG_COMPARATOR = new Comparator<View>()
    {
        @Override
        public int compare(View lhs, View rhs)
        {
            return Long.valueOf(((ProjectViewTag) lhs.getTag()).creationDate).compareTo(((ProjectViewTag) rhs.getTag()).creationDate);
        }
    };

    /**
     * Copies the project's fields at the time it is set, so a rename shows only after
     * updateProjects assigns a new tag.
     */
    private static class ProjectViewTag
    {
        final String name;
        final String uuid;
        final long creationDate;

        private ProjectViewTag(BlueprintProject project)
        {
            this.name = project.name;
            this.uuid = project.uuid;
            this.creationDate = project.creationDate;
        }
    }

    private final View.OnClickListener projOverflowOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v != null && drawerMainContent != null)
            {
                // The overflow button's direct parent must be the tagged row; otherwise the click
                // does nothing.
                ViewParent viewParent = v.getParent();

                if (viewParent instanceof View)
                {
                    View tagView = (View) viewParent;
                    Object tag = tagView.getTag();

                    if (tag instanceof ProjectViewTag)
                    {
                        final ProjectViewTag pvt = (ProjectViewTag) tag;
                        Context ctx = new ContextThemeWrapper(getContext(), R.style.Theme_AppCompat_Light);
                        PopupMenu pop = new PopupMenu(ctx, v);

                        // Item ids 1, 2 and 3 are the keys the switch below maps to share, rename
                        // and delete.
                        pop.getMenu().add(Menu.NONE, 1, Menu.NONE, "Share");
                        pop.getMenu().add(Menu.NONE, 2, Menu.NONE, "Rename");
                        pop.getMenu().add(Menu.NONE, 3, Menu.NONE, "Delete");

                        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                switch (item.getItemId())
                                {
                                    case 1:
                                        bus().post(new ProjectSharedEvent(DrawerScrollView.this, pvt.uuid));
                                        return true;
                                    case 2:
                                        editProjectName(pvt);
                                        return true;
                                    case 3:
                                        // Delete asks first; only OK posts the event, and the row
                                        // itself is removed only when a later updateProjects no
                                        // longer finds the project.
                                        new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.Theme_AppCompat_Light_Dialog))
                                                .setTitle("Delete Project").setMessage("Are you sure you want to delete " + pvt.name + "?")
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        bus().post(new ProjectDeletedEvent(DrawerScrollView.this, pvt.uuid));
                                                    }
                                                })
                                                // Cancel.
                                                .setNegativeButton(android.R.string.cancel, null).show();
                                        return true;
                                }

                                return false;
                            }
                        });

                        pop.setOnDismissListener(new PopupMenu.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(PopupMenu menu)
                            {
                                // On dismiss the popup drops both listeners, which capture this
                                // view, and, when ViewUtil.getPopupMenuRoot finds its root view,
                                // empties it and detaches it from its parent.
                                menu.setOnMenuItemClickListener(null);
                                menu.setOnDismissListener(null);

                                View popRoot = ViewUtil.getPopupMenuRoot(menu);

                                if (popRoot != null)
                                {
                                    if (popRoot instanceof ViewGroup)
                                    {
                                        ((ViewGroup) popRoot).removeAllViews();
                                    }

                                    ViewParent rootParent = popRoot.getParent();

                                    if (rootParent instanceof ViewGroup)
                                    {
                                        ((ViewGroup) rootParent).removeView(popRoot);
                                    }
                                }
                            }
                        });

                        pop.show();

                        // We want to trick out the panel for this popup a bit.
                        View popRoot = ViewUtil.getPopupMenuRoot(pop);
                        if (popRoot != null)
                        {
                            popRoot.setAlpha(0);
                            popRoot.setScaleX(0.5f);
                            popRoot.setScaleY(0.0f);
                            popRoot.animate().alpha(1).scaleX(1).scaleY(1).setDuration(250).setInterpolator(new OvershootInterpolator()).withLayer();
                        }
                    }
                }
            }
        }
    };
    //endregion

    //region Drawer
    private void editProjectName(ProjectViewTag pvt)
    {
        Context ctx = new ContextThemeWrapper(getContext(), R.style.MySelectTheme);
        ScrollView sv = new ScrollView(ctx);
        // The dialog callbacks hold the views only through weak references, so they keep none of
        // them alive.
        final WeakReference<ScrollView> svRef = new WeakReference<>(sv);
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        sv.addView(ll);

        EditText input = new EditText(ctx);
        input.addTextChangedListener(new TextWatcherCapChars(input, 12));
        input.setSingleLine();
        input.setMaxLines(1);
        input.setText(pvt.name);
        input.selectAll();
        ll.addView(input);

        final WeakReference<EditText> inputRef = new WeakReference<>(input);

        AlertDialog dg = new AlertDialog.Builder(ctx).setTitle("Rename Project").setView(sv)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        EditText input = inputRef.get();

                        if (input != null)
                        {
                            String txt = input.getText().toString().trim();

                            // A name that is empty after trimming posts nothing; otherwise the
                            // event carries the row's uuid and the trimmed text.
                            if (!txt.isEmpty())
                            {
                                bus().post(new ProjectRenamedEvent(DrawerScrollView.this, pvt.uuid, txt));
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();

        // Dismiss and cancel both detach the ScrollView from whatever parent the dialog gave it.
        dg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                ScrollView sv = svRef.get();

                if (sv != null)
                {
                    ViewParent vp = sv.getParent();

                    if (vp instanceof ViewGroup)
                    {
                        ((ViewGroup) vp).removeView(sv);
                    }
                }
            }
        });

        dg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                ScrollView sv = svRef.get();

                if (sv != null)
                {
                    ViewParent vp = sv.getParent();

                    if (vp instanceof ViewGroup)
                    {
                        ((ViewGroup) vp).removeView(sv);
                    }
                }
            }
        });

        dg.getDelegate().setHandleNativeActionModesEnabled(false);
        dg.show();

        // The window exists only after show, so the soft input mode is set afterwards.
        dg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Margins of 16dp all over.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) input.getLayoutParams();
        lp.rightMargin = lp.leftMargin = lp.bottomMargin = lp.topMargin = ViewUtil.dpToPx(16f);

        // The keyboard request is posted so it runs after the current message, once the dialog's
        // show has been handled.
        input.post(new Runnable()
        {
            @Override
            public void run()
            {
                EditText input = inputRef.get();

                if (input != null)
                {
                    InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Truncates the field whenever it grows past maxLength. Example with a cap of 12: pasting 15
     * characters keeps the first 12 and puts the cursor at the end. The setText call fires this
     * watcher again, but the length then equals the cap, so it stops there.
     */
    private static final class TextWatcherCapChars implements TextWatcher
    {
        private final WeakReference<EditText> editTextRef;
        private final int maxLength;

        TextWatcherCapChars(EditText editText, int maxLength)
        {
            this.editTextRef = new WeakReference<>(editText);
            this.maxLength = maxLength;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            EditText editText = editTextRef.get();

            if (editText != null)
            {
                if (editText.length() > maxLength)
                {
                    editText.setText(editText.getText().subSequence(0, maxLength));
                    editText.setSelection(maxLength);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    }

    private final HashSet<Runnable> _runWhenMainContentAvailableSet = new HashSet<>();

    /**
     * Returns false when an animation is running, since both branches refuse to start then.
     */
    public boolean toggleDrawer(boolean animate, Runnable runWhenComplete)
    {
        return open ? closeDrawer(animate, runWhenComplete) : openDrawer(animate, runWhenComplete);
    }

    /**
     * Returns false when already closed or animating. State changes before any animation starts,
     * so a second call during the animation is refused.
     */
    public boolean closeDrawer(boolean animate, Runnable runWhenComplete)
    {
        if (!animating && open)
        {
            animating = true;
            open = false;

            AnimatorListenerAdapter animEnd = new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // The closed panel is hidden with GONE and its offset reset to 0; drawerDarken
                    // is always set together with drawerMainContent, so it is non-null here.
                    if (drawerMainContent != null)
                    {
                        drawerMainContent.setVisibility(View.GONE);
                        drawerMainContent.setTranslationX(0);
                        drawerDarken.setAlpha(0);
                    }

                    animating = false;

                    if (runWhenComplete != null)
                    {
                        runWhenComplete.run();
                    }

                    updateAnimEfficiencies(false);
                }
            };

            internalHideScrollBars();
            updateAnimEfficiencies(false);

            if (animate && mainContentReady())
            {
                // pct is the share of the panel still to slide shut, raised to at least 0.75.
                // Example with width 336: offset -84 gives 0.75 and 244ms; offset 0 gives 1 and
                // 325ms.
                float pct = (1.f - (-drawerMainContent.getTranslationX() / drawerMainContentWidth));
                pct = Math.max(Math.min(pct, 1), 0);

                if (pct < 0.75f)
                {
                    pct = 0.75f;
                }

                // Animates from the current drag distance to the full width through DragProp,
                // which calls setDragAmount on each frame.
                ObjectAnimator oa = ObjectAnimator.ofFloat(this, new DragProp(), dragAmount, drawerMainContentWidth);
                oa.setDuration(Math.round(325 * pct));
                oa.setInterpolator(new DecelerateInterpolator(1.5f));
                oa.addListener(animEnd);
                oa.start();
            }
            else
            {
                // Without animation, or before the content is ready, the end state is applied at
                // once and the listener gets a null animator.
                animEnd.onAnimationEnd(null);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns false when already open or animating; open is set before any animation so repeat
     * calls are refused.
     */
    public boolean openDrawer(boolean animate, Runnable runWhenComplete)
    {
        if (!animating && !open)
        {
            animating = true;
            open = true;

            AnimatorListenerAdapter animEnd = new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    if (drawerMainContent != null)
                    {
                        drawerMainContent.setVisibility(View.VISIBLE);
                        drawerMainContent.setTranslationX(0);
                        drawerDarken.setAlpha(DIMMED_MAX_ALPHA);
                    }

                    animating = false;

                    if (runWhenComplete != null)
                    {
                        runWhenComplete.run();
                    }

                    internalShowScrollBars();
                    updateAnimEfficiencies(false);
                }
            };

            updateAnimEfficiencies(false);

            if (animate && mainContentReady())
            {
                // A hidden panel is first placed fully off to the left and made visible, so the
                // slide starts from the closed position.
                if (!drawerMainContent.isShown())
                {
                    setDragAmount(drawerMainContentWidth);
                    drawerMainContent.setVisibility(View.VISIBLE);
                }

                // pct is the share of the panel still hidden, raised to at least 0.75. Example
                // with width 336: fully closed gives 325ms; offset -168 gives 0.5, raised to 0.75,
                // so 244ms.
                float pct = Math.max(Math.min(-drawerMainContent.getTranslationX() / drawerMainContentWidth, 1.f), 0.f);

                if (pct < 0.75f)
                {
                    pct = 0.75f;
                }

                ObjectAnimator oa = ObjectAnimator.ofFloat(this, new DragProp(), dragAmount, 0);
                oa.setDuration(Math.round(325 * pct));
                oa.setInterpolator(new DecelerateInterpolator(1.5f));
                oa.addListener(animEnd);
                oa.start();
            }
            else
            {
                animEnd.onAnimationEnd(null);
            }

            return true;
        }

        return false;
    }

    public boolean isAnimating()
    {
        return animating;
    }

    public boolean isOpen()
    {
        return open;
    }

    private static final float DIMMED_MAX_ALPHA = 0.3f;
    /**
     * Converted to pixels once, when the class loads.
     */
    private static final float DRAG_THRESHOLD = ViewUtil.dpToPx(8f);

    /**
     * The stored amount keeps drags below 8dp so they can add up, but the panel is drawn as if the
     * amount were 0, so small jitter never moves it.
     */
    private void setDragAmount(float amount)
    {
        if (amount < 0)
        {
            amount = 0;
        }

        dragAmount = amount;

        if (amount < DRAG_THRESHOLD)
        {
            amount = 0;
        }

        if (mainContentReady())
        {
            // Darkening falls linearly with the offset: half the width gives pct 0.5 and alpha
            // 0.15. Past the full width the alpha stays at 0 while the translation keeps following
            // the amount.
            float pct = Math.max(Math.min(1, amount / drawerMainContentWidth), 0);
            drawerDarken.setAlpha((DIMMED_MAX_ALPHA - (pct * DIMMED_MAX_ALPHA)));
            drawerMainContent.setTranslationX(-amount);
        }
    }

    /**
     * Called on release. Returns true only when it starts an animated settle; a drag too short, a
     * scroll, or content not ready snaps straight back open.
     */
    private boolean dragAnimate()
    {
        if (!animating)
        {
            if (!mainContentReady() || dragAmount < DRAG_THRESHOLD || commitToScroll)
            {
                setDragAmount(0);
                return false;
            }
            else
            {
                // Close when dragged more than half-way, or released fast enough for the drag duration;
                // otherwise snap back open.
                boolean withinThresSpeedAndDistance = (dragElapsed < 200) && (dragSpeed > 0.4f);
                // dragSpeed is pixels per unit of dragElapsed. Example with width 336: 100px in
                // 150 units at 0.6 closes the drawer; 100px over 500 units at 0.2 meets no rule
                // and reopens it.
                boolean withinThresSpeedAndTime = (dragElapsed >= 200) && (dragSpeed > 1.f);
                // Integer division: width 336 needs more than 168px.
                boolean draggedAtLeastHalfWay = (dragAmount > drawerMainContentWidth / 2);
                boolean draggedToClose = draggedAtLeastHalfWay || withinThresSpeedAndDistance || withinThresSpeedAndTime;

                if (draggedToClose)
                {
                    // open is set to the opposite of the target so the guard in closeDrawer or
                    // openDrawer lets the settle animation start from the current offset.
                    open = true;
                    closeDrawer(true, null);
                }
                else
                {
                    open = false;
                    openDrawer(true, null);
                }

                return true;
            }
        }

        return false;
    }
    //endregion

    //region Boilerplate and Convenience
    private boolean scrollBarsEnabled = true;

    /**
     * The flag avoids repeated setVerticalScrollBarEnabled calls on every touch event.
     */
    private void internalHideScrollBars()
    {
        if (scrollBarsEnabled)
        {
            scrollBarsEnabled = false;
            setVerticalScrollBarEnabled(false);
        }
    }

    private void internalShowScrollBars()
    {
        if (!scrollBarsEnabled)
        {
            scrollBarsEnabled = true;
            setVerticalScrollBarEnabled(true);
        }
    }

    private boolean mainContentReady()
    {
        // Both checks are needed: each division by drawerMainContentWidth would fail or give
        // Infinity at zero.
        return drawerMainContent != null && drawerMainContentWidth != 0;
    }

    /**
     * Lets ObjectAnimator drive the drawer; both uses pass explicit start and end values, and each
     * frame goes through setDragAmount.
     */
    private static final class DragProp extends Property<DrawerScrollView, Float>
    {
        public DragProp()
        {
            super(Float.class, "DragProp");
        }

        @Override
        public Float get(DrawerScrollView object)
        {
            return null;
        }

        @Override
        public void set(DrawerScrollView object, Float value)
        {
            object.setDragAmount(value);
        }
    }

    private GestureDetectorCompat gestureDetector;

    private final GestureDetector.OnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // A gesture committed to scrolling no longer moves the drawer.
            if (!commitToScroll)
            {
                // GestureDetector reports distanceX as previous x minus current x, so moving the
                // finger left adds to dragAmount and pushes the panel shut.
                setDragAmount(dragAmount + distanceX);

                if (dragAmount >= DRAG_THRESHOLD)
                {
                    internalHideScrollBars();
                }

                long curTime = System.nanoTime() / IntervalAverager.MS_TO_NANOS;

                // Calculate drag duration and speed.
                dragElapsed = (curTime - e1.getDownTime()); // Time since down.
                boolean firstScroll = lastDragTime == 0;

                if (firstScroll)
                {
                    // The first callback uses plain distance over elapsed time.
                    dragSpeed = distanceX / dragElapsed;
                }
                else
                {
                    // Moving average of speed.
                    long totalElapsed = lastDragTime - e1.getDownTime();

                    if (totalElapsed < 0)
                    {
                        totalElapsed = 0;
                    }

                    long curElapsed = curTime - lastDragTime;

                    if (curElapsed <= 0)
                    {
                        // A step of zero or negative time counts as 1 so the division above never
                        // divides by zero.
                        curElapsed = 1;
                    }

                    // The old speed is weighted by the time it covered, and this step's distance
                    // is added before dividing by the whole time. Example: 0.5 over 100, then 20px
                    // in 20 more, gives (50 + 20) / 120 = 0.583.
                    dragSpeed = (dragSpeed * totalElapsed + distanceX) / (curElapsed + totalElapsed);
                }

                lastDragTime = curTime;
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            if (mainContentReady())
            {
                drawerMainContent.getLocationOnScreen(loc);

                // Tapping outside the drawer closes it.
                if (e.getRawX() > loc[0] + drawerMainContentWidth)
                {
                    closeDrawer(true, null);
                }
            }

            return false;
        }
    };

    private void updateAnimEfficiencies(boolean forceClear)
    {
        if (!forceClear && (animating || touchDown))
        {
        }
    }

    private Bus bus()
    {
        // The bus is looked up from Locator on each call rather than kept in a field.
        return Locator.instance().locate(Bus.class);
    }
    //endregion
}
