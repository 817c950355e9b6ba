/*
 * Drives the drawing canvas through MainActivity with simulated touches and action bar items. It
 * then checks the elements that Ui reads back as JSON, along with which menu items are visible or
 * enabled. The three arrays line up by index: each shape menu item, the element type it adds, and
 * the title the shape item then shows. Element bounds are read from either a rectF or a rect
 * object, whichever the element's JSON carries. Most tests start from one shape that
 * startWithShape adds at 12, 20.
 */
package com.nortatro.blueprint.viewcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.nortatro.blueprint.BlueprintIconChooser;
import com.nortatro.blueprint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The canvas jobs, driven through MainActivity with touches and action bar items.
 */
@RunWith(RobolectricTestRunner.class)
public class CanvasJobsTest {

    /**
     * Index i of this array matches index i of SHAPE_TYPES and SHAPE_TITLES.
     */
    private static final int[] SHAPE_ITEMS = { R.id.shape_rect, R.id.shape_oval, R.id.shape_line,
            R.id.shape_text, R.id.shape_icon };
    private static final String[] SHAPE_TYPES = { "BlueprintRect", "BlueprintOval", "BlueprintLine",
            "BlueprintText", "BlueprintIcon" };
    private static final String[] SHAPE_TITLES = { "Rect", "Oval", "Line", "Text", "Icon" };

    /**
     * The i-th element in the order Ui.elements returns them, which in these tests is the order
     * they were added.
     */
    private static JsonObject element(Ui ui, int i) {
        return ui.elements().get(i).getAsJsonObject();
    }

    /**
     * Uses the rectF bounds when present and rect otherwise, so one helper reads a side of any
     * shape.
     */
    private static float get(JsonObject element, String side) {
        return element.getAsJsonObject(element.has("rectF") ? "rectF" : "rect").get(side).getAsFloat();
    }

    /**
     * Picks the shape and long-presses at 12, 20, leaving the new shape as element 0.
     */
    private static Ui startWithShape(int shapeItem) {
        Ui ui = Ui.start();
        ui.action(shapeItem);
        ui.longPress(12, 20);
        return ui;
    }

    @Test
    public void longPressAddsTheChosenShape() {
        Ui ui = Ui.start();
        for (int i = 0; i < SHAPE_ITEMS.length; i++) {
            ui.action(SHAPE_ITEMS[i]);
            assertEquals(SHAPE_TITLES[i], ui.menu().findItem(R.id.action_shape).getTitle().toString());
            // Each press moves by 4, 6, so the shapes land apart: (4, 6), (8, 12), and so on up to
            // (20, 30).
            ui.longPress(4 + 4 * i, 6 + 6 * i);
            assertEquals(i + 1, ui.elements().size());
            assertEquals(SHAPE_TYPES[i], element(ui, i).get("type").getAsString());
        }
        // A new text element holds "abc", and a new icon holds the default icon path.
        assertEquals("abc", element(ui, 3).get("text").getAsString());
        assertEquals(BlueprintIcon.DEFAULT_ICON_PATH, element(ui, 4).get("iconPath").getAsString());
    }

    @Test
    public void tapSelectsAndDeselectsDragMovesAndCornerResizes() {
        Ui ui = startWithShape(R.id.shape_rect);
        JsonObject rect = element(ui, 0);
        float left = get(rect, "left"), top = get(rect, "top"), right = get(rect, "right");
        float cy = (top + get(rect, "bottom")) / 2;

        // The tap at 2, 36 falls outside the rect and selects nothing, so link is hidden and shape
        // shown. Tapping just inside the left edge selects the rect and swaps the two items.
        ui.tap(2, 36);
        assertFalse(ui.menu().findItem(R.id.action_link).isVisible());
        assertTrue(ui.menu().findItem(R.id.action_shape).isVisible());
        ui.tap(left + 1, cy);
        assertTrue(ui.menu().findItem(R.id.action_link).isVisible());
        assertFalse(ui.menu().findItem(R.id.action_shape).isVisible());
        assertFalse("edit is for text and icons", ui.menu().findItem(R.id.action_edit).isVisible());

        // Moves snap to whole units: a drag of 2.4 right and 1 down moves the rect exactly 2 right
        // and 1 down.
        ui.drag(left + 3, cy, left + 5.4f, cy + 1);
        assertEquals(left + 2, get(element(ui, 0), "left"), 0);
        assertEquals(top + 1, get(element(ui, 0), "top"), 0);

        float bottom = get(element(ui, 0), "bottom");
        // The drag starts 2 right of the right edge, on the bottom line, and grabs the corner; the
        // corner follows the pointer to right + 4 and bottom + 3.
        ui.drag(right + 2, bottom, right + 4, bottom + 3);
        assertEquals(right + 4, get(element(ui, 0), "right"), 0);
        assertEquals(bottom + 3, get(element(ui, 0), "bottom"), 0);
    }

    @Test
    public void editReplacesTextLinesAndIcon() {
        Ui ui = startWithShape(R.id.shape_text);
        assertTrue(ui.menu().findItem(R.id.action_edit).isVisible());
        ui.action(R.id.action_edit);
        // The edit dialog's line fields share one parent, whose last child adds another line when
        // clicked.
        ViewGroup lines = (ViewGroup) Ui.find(Ui.dialog().getWindow().getDecorView(), EditText.class).getParent();
        ((EditText) lines.getChildAt(0)).setText("Sign in");
        lines.getChildAt(lines.getChildCount() - 1).performClick();
        ((EditText) lines.getChildAt(1)).setText("0123456789012345678901234567890123456789012345678901");
        // The 52-character second line is stored as its first 48 characters, joined to the first
        // line with a newline, so each line is capped at 48.
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sign in\n012345678901234567890123456789012345678901234567",
                element(ui, 0).get("text").getAsString());

        ui.action(R.id.shape_icon);
        // Placed at 12, 32 so it does not hit the text; it becomes element 1.
        ui.longPress(12, 32);
        ui.action(R.id.action_edit);
        // Clicking the second child of the chooser's first child stores the second path from
        // allIcons on the icon.
        BlueprintIconChooser chooser = Ui.find(Ui.dialog().getWindow().getDecorView(), BlueprintIconChooser.class);
        ((ViewGroup) chooser.getChildAt(0)).getChildAt(1).performClick();
        Ui.idle(500);
        List<String> icons = BlueprintIcon.allIcons(ui.activity);
        assertEquals(icons.get(1), element(ui, 1).get("iconPath").getAsString());
    }

    @Test
    public void copyDeleteAndDeselect() {
        Ui ui = startWithShape(R.id.shape_oval);
        JsonObject oval = element(ui, 0);
        // The copy is offset 2 right and 2 down from the original.
        ui.action(R.id.action_copy);
        assertEquals(2, ui.elements().size());
        assertEquals(get(oval, "left") + 2, get(element(ui, 1), "left"), 0);
        assertEquals(get(oval, "top") + 2, get(element(ui, 1), "top"), 0);

        // Delete removes the selected element, leaving one.
        ui.action(R.id.action_delete);
        assertEquals(1, ui.elements().size());

        ui.tap(get(oval, "left") + 1, get(oval, "top") + 2);
        assertTrue(element(ui, 0).get("selected").getAsBoolean());
        ui.action(R.id.action_deselect);
        assertFalse(element(ui, 0).get("selected").getAsBoolean());
        assertFalse(ui.menu().findItem(R.id.action_link).isVisible());
    }

    @Test
    public void undoAndRedoFollowHistory() {
        Ui ui = Ui.start();
        Menu menu = ui.menu();
        // Undo starts disabled on an empty history. The long press and the drag make two steps,
        // which undo back to no elements and redo back to the moved state.
        assertFalse(menu.findItem(R.id.action_undo).isEnabled());
        ui.longPress(12, 20);
        JsonObject added = element(ui, 0);
        float cy = (get(added, "top") + get(added, "bottom")) / 2;
        ui.drag(get(added, "left") + 1, cy, get(added, "left") + 4, cy);
        JsonObject moved = element(ui, 0);
        assertTrue(ui.menu().findItem(R.id.action_undo).isEnabled());

        ui.action(R.id.action_undo);
        assertEquals(get(added, "left"), get(element(ui, 0), "left"), 0);
        ui.action(R.id.action_undo);
        assertEquals(0, ui.elements().size());
        assertFalse(ui.menu().findItem(R.id.action_undo).isEnabled());
        assertTrue(ui.menu().findItem(R.id.action_redo).isEnabled());

        ui.action(R.id.action_redo);
        ui.action(R.id.action_redo);
        assertEquals(get(moved, "left"), get(element(ui, 0), "left"), 0);
        assertFalse(ui.menu().findItem(R.id.action_redo).isEnabled());
    }

    private static void addScreen(Ui ui, int choice) {
        // Swiping left moves to the next screen, where the new-screen button is tapped. choice is
        // the spinner position, and 0 is an empty screen.
        ui.swipe(-200);
        ui.tapNewScreenButton();
        Ui.find(Ui.dialog().getWindow().getDecorView(), Spinner.class).setSelection(choice);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void linkIsFollowedInPresentationMode() {
        Ui ui = startWithShape(R.id.shape_rect);
        JsonObject rect = element(ui, 0);
        // Presentation mode is entered to add a second screen, then left again after swiping back
        // to screen 0, where the link is made.
        ui.action(R.id.action_presentation);
        addScreen(ui, 0);
        ui.swipe(200);
        ui.action(R.id.action_presentation);

        ui.tap(get(rect, "left") + 1, get(rect, "top") + 1);
        ui.action(R.id.action_link);
        assertEquals("Create Link", Ui.title(Ui.dialog()));
        Spinner spinner = Ui.find(Ui.dialog().getWindow().getDecorView(), Spinner.class);
        assertEquals("Link to Next Screen", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        // "Link to Next Screen" stores linkGrid 1, the index of the second screen.
        assertEquals(1, element(ui, 0).get("linkGrid").getAsInt());

        // In presentation mode, a tap on the linked rect moves from screen 0 to screen 1.
        ui.action(R.id.action_presentation);
        assertEquals(0, ui.curGrid());
        ui.tap(get(rect, "left") + 1, get(rect, "top") + 1);
        assertEquals(1, ui.curGrid());
    }

    @Test
    public void presentationSwipesAndCreatesAndDeletesScreens() {
        Ui ui = startWithShape(R.id.shape_rect);
        ui.action(R.id.action_deselect);
        ui.action(R.id.action_presentation);
        assertTrue(ui.view.isPresentationMode());
        // In presentation mode, delete acts on the current screen even with nothing selected.
        assertTrue("delete deletes the screen", ui.menu().findItem(R.id.action_delete).isVisible());

        ui.swipe(-200);
        assertEquals(1, ui.curGrid());
        ui.tapNewScreenButton();
        assertEquals("Create New Screen", Ui.title(Ui.dialog()));
        Spinner spinner = Ui.find(Ui.dialog().getWindow().getDecorView(), Spinner.class);
        // Three choices: an empty screen, a copy of the previous screen, or a copy named by
        // project and screen number.
        assertEquals(3, spinner.getCount());
        assertEquals("Empty Screen", spinner.getItemAtPosition(0));
        assertEquals("Copy Previous Screen", spinner.getItemAtPosition(1));
        assertEquals("Copy Project 1, Screen 1", spinner.getItemAtPosition(2));
        // Copying the previous screen puts its rect on screen index 1, giving two elements.
        spinner.setSelection(1);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, ui.view.getScreenCount());
        assertEquals(2, ui.elements().size());
        assertEquals(1, element(ui, 1).get("grid").getAsInt());

        ui.swipe(200);
        assertEquals(0, ui.curGrid());
        ui.action(R.id.action_delete);
        // A negative answer keeps both screens. The positive answer that follows deletes screen 0
        // and its element, leaving one screen and one element.
        Ui.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, ui.view.getScreenCount());
        ui.action(R.id.action_delete);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ui.view.getScreenCount());
        assertEquals(1, ui.elements().size());

        ui.action(R.id.action_presentation);
        assertFalse(ui.view.isPresentationMode());
        // Outside presentation mode, with nothing selected, delete is hidden.
        assertFalse("nothing to delete", ui.menu().findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void doubleTapPinchAndTwoFingerDragZoomAndPan() {
        Ui ui = Ui.start();
        float scale = ui.view.scaleFactor;
        // A double tap doubles scaleFactor, within 0.01.
        ui.doubleTap(2, 36);
        assertEquals(scale * 2, ui.view.scaleFactor, 0.01);

        // The pinch must raise the scale past 2.2 times the starting value, and the two-finger
        // drag that follows must raise minX.
        ui.twoFingers(200, 320, 0, 0, 8, 20);
        assertTrue(ui.view.scaleFactor > scale * 2.2);

        float minX = ui.view.minX;
        ui.twoFingers(150, 150, 80, 0, 8, 20);
        assertTrue(ui.view.minX > minX);
    }

    @Test
    public void redrawsAreAskedForAgainOnceCachingStops() {
        Ui ui = Ui.start();
        // A postInvalidate during caching is followed by a render. After caching stops, a new
        // postInvalidate must mark the view dirty again.
        ui.view.startCachingImage();
        ui.view.postInvalidate();
        ui.render();
        ui.view.stopCachingImage();
        ui.view.postInvalidate();
        assertTrue(ui.view.isDirty());
    }

    @Test
    public void trimMemoryFreesBitmapsThatTheNextDrawFetchesAgain() {
        // The first render builds the icon's and the text's bitmaps, which are read by reflection
        // through Ui.field. TRIM_MEMORY_RUNNING_LOW frees both, and the next render builds them
        // again.
        Ui ui = startWithShape(R.id.shape_icon);
        ui.action(R.id.shape_text);
        ui.longPress(12, 32);
        ui.render();
        Object icon = ui.view.findElement(element(ui, 0).get("uuid").getAsString());
        Object text = ui.view.findElement(element(ui, 1).get("uuid").getAsString());
        assertNotNull(Ui.field(icon, "bmp"));
        assertNotNull(Ui.field(text, "textBmp"));

        ui.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertNull(Ui.field(icon, "bmp"));
        assertNull(Ui.field(text, "textBmp"));

        ui.render();
        assertNotNull(Ui.field(icon, "bmp"));
        assertNotNull(Ui.field(text, "textBmp"));
    }
}
