package com.nortatro.blueprint.viewcore;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortatro.blueprint.MainActivity;
import com.nortatro.blueprint.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Drives MainActivity the way a user does: touches in grid cells on the canvas and action bar
 * items; reads the canvas back through its State JSON.
 */
public final class Ui {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BlueprintView view;

    private Ui(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.view = activity.findViewById(R.id.main_blueprint);
    }

    public static Ui start() {
        return start(null);
    }

    public static Ui start(android.content.Intent intent) {
        Ui ui = new Ui(Robolectric.buildActivity(MainActivity.class, intent).setup());
        idle(1000);
        return ui;
    }

    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    public float x(float gridX) {
        return view.minX + view.gridToPx(gridX);
    }

    public float y(float gridY) {
        return view.minY + view.gridToPx(gridY);
    }

    private void touchPx(long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private void touch(long downTime, int action, float gridX, float gridY) {
        touchPx(downTime, action, x(gridX), y(gridY));
    }

    /**
     * A one-finger swipe across the view's middle, dxPx to the right (negative: to the left).
     */
    public void swipe(float dxPx) {
        long down = SystemClock.uptimeMillis();
        float x0 = view.getWidth() / 2f - dxPx / 2, y0 = view.getHeight() / 2f;
        touchPx(down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            idle(10);
            touchPx(down, MotionEvent.ACTION_MOVE, x0 + dxPx * i / 10, y0);
        }
        touchPx(down, MotionEvent.ACTION_UP, x0 + dxPx, y0);
        idle(1500);
    }

    /**
     * Two fingers about the view's centre: their spacing goes from -> to px and the pair moves by
     * (panX, panY) px, in the given number of moves, stepMs apart (0: all at once).
     */
    public void twoFingers(float from, float to, float panX, float panY, int moves, long stepMs) {
        long down = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        touch2(down, MotionEvent.ACTION_DOWN, 1, cx, cy, from);
        touch2(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from);
        for (int i = 1; i <= moves; i++) {
            if (stepMs > 0) {
                sleep(stepMs);
            }
            touch2(down, MotionEvent.ACTION_MOVE, 2, cx + panX * i / moves, cy + panY * i / moves,
                    from + (to - from) * i / moves);
        }
        touch2(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx + panX, cy + panY, to);
        touch2(down, MotionEvent.ACTION_UP, 1, cx + panX, cy + panY, to);
        idle(1500);
    }

    private void touch2(long down, int action, int count, float cx, float cy, float spacing) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -spacing / 2 : spacing / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Taps the + slot after the last screen (presentation mode, on that slot).
     */
    public void tapNewScreenButton() {
        RectF b = new RectF(view.boundsForGrid(view.getScreenCount()));
        tap(b.centerX(), b.centerY());
    }

    /**
     * Adds an empty screen after the last one, the way a user does (presentation mode, + slot,
     * OK), and leaves presentation mode on it.
     */
    public void addScreen() {
        action(R.id.action_presentation);
        while (curGrid() < view.getScreenCount()) {
            swipe(-200);
        }
        tapNewScreenButton();
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        action(R.id.action_presentation);
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void answer(int button) {
        dialog().getButton(button).performClick();
        idle(1000);
    }

    /**
     * The first view of that type in the tree, depth first.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks item i of the popup menu shown last (the drawer rows' overflow menu).
     */
    public static void popupItem(int i) {
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        idle(1000);
    }

    public static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private void press(float gridX, float gridY) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, gridX, gridY);
        idle(30);
        touch(down, MotionEvent.ACTION_UP, gridX, gridY);
    }

    public void tap(float gridX, float gridY) {
        press(gridX, gridY);
        idle(1000);
    }

    public void doubleTap(float gridX, float gridY) {
        press(gridX, gridY);
        idle(60);
        press(gridX, gridY);
        idle(1000);
    }

    public void longPress(float gridX, float gridY) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, gridX, gridY);
        idle(1000);
        touch(down, MotionEvent.ACTION_UP, gridX, gridY);
        idle(1000);
    }

    /**
     * Goes out past the touch slop first, then to the end point, so small moves count too.
     */
    public void drag(float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 5; i++) {
            idle(10);
            touch(down, MotionEvent.ACTION_MOVE, fromX + i, fromY + i);
        }
        idle(10);
        touch(down, MotionEvent.ACTION_MOVE, toX, toY);
        idle(10);
        touch(down, MotionEvent.ACTION_UP, toX, toY);
        idle(1000);
    }

    public void action(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(1000);
    }

    public Menu menu() {
        idle(100);
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * The screen shown; in presentation mode the + slot after the last screen counts too.
     */
    public int curGrid() {
        return (Integer) field(view, "curGrid");
    }

    /**
     * Draws the window once, as a frame does, then lets fetches started by the draw finish.
     */
    public void render() {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(),
                decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < 50; i++) {
            sleep(20);
        }
    }

    /**
     * Waits, in real time, up to 15 s for an answer from a server.
     */
    public static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            sleep(20);
        }
    }

    /**
     * Lets real time pass too (the canvas times gestures with System.nanoTime).
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(ms);
    }

    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public JsonObject state() {
        return JsonParser.parseString(new BlueprintView.State(view).toJson()).getAsJsonObject();
    }

    /**
     * The elements that are not locked (the artboard is).
     */
    public JsonArray elements() {
        JsonArray result = new JsonArray();
        for (com.google.gson.JsonElement e : state().getAsJsonArray("elements")) {
            if (!e.getAsJsonObject().get("locked").getAsBoolean()) {
                result.add(e);
            }
        }
        return result;
    }
}
