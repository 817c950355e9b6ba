/*
 * Checks three undo and gesture cases by driving MainActivity through Ui and reading the canvas
 * back as State JSON. Each test starts a fresh activity and adds elements with a long press.
 */
package com.nortatro.blueprint.viewcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.RectF;

import com.google.gson.JsonObject;
import com.nortatro.blueprint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistorySlipsTest {

    /**
     * Asserts that exactly one unlocked element exists, so index 0 is the one under test. Each
     * call rereads the state, so it reflects the latest gesture.
     */
    private static JsonObject rect(Ui ui) {
        assertEquals(1, ui.elements().size());
        return ui.elements().get(0).getAsJsonObject().getAsJsonObject("rectF");
    }

    @Test
    public void dragThatRoundsBackRecordsNoHistory() {
        Ui ui = Ui.start();
        ui.longPress(12, 20);
        JsonObject added = rect(ui);
        // The centre is in grid units, the units Ui.drag takes.
        float cx = (added.get("left").getAsFloat() + added.get("right").getAsFloat()) / 2;
        float cy = (added.get("top").getAsFloat() + added.get("bottom").getAsFloat()) / 2;
        ui.drag(cx, cy, cx + 2, cy);
        // This moves only 0.3 grid units more. Ui.drag first steps out 1 to 5 units, so this small
        // move still counts as a drag.
        ui.drag(cx + 2, cy, cx + 2.3f, cy);
        // The finger ended at +2.3, yet left stays at +2 within 0.01.
        assertEquals(added.get("left").getAsFloat() + 2, rect(ui).get("left").getAsFloat(), 0.01);
        // The two entries are the add and the first drag; the second drag added none.
        assertEquals(2, ui.state().getAsJsonArray("undoHistory").size());

        ui.action(R.id.action_undo);
        // JsonObject equality compares members, so the rect must match the one saved right after
        // the add.
        assertEquals(added, rect(ui));
    }

    @Test
    public void deletingAScreenDropsTheLaterScreensHistory() {
        Ui ui = Ui.start();
        ui.addScreen();
        ui.addScreen();
        // addScreen leaves presentation mode on the new screen, so index 2 is the third screen.
        assertEquals(2, ui.curGrid());
        RectF third = new RectF(ui.view.boundsForGrid(2));
        ui.longPress(third.centerX(), third.centerY());

        ui.action(R.id.action_presentation);
        // A 200 px swipe to the right moves back one screen, from index 2 to 1.
        ui.swipe(200);
        assertEquals(1, ui.curGrid());
        ui.action(R.id.action_delete);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        ui.action(R.id.action_undo);

        // Undo did not bring the deleted screen back.
        assertEquals(2, ui.view.getScreenCount());
        RectF second = new RectF(ui.view.boundsForGrid(1));
        JsonObject moved = rect(ui);
        // The element added on the third screen is now on index 1, inside that screen's bounds.
        assertEquals(1, ui.elements().get(0).getAsJsonObject().get("grid").getAsInt());
        assertTrue(moved.get("left").getAsFloat() >= second.left && moved.get("right").getAsFloat() <= second.right);
    }

    /**
     * Samples under 1 ms apart average an interval of 0: the fling is skipped instead of looping
     * for ever on the UI thread.
     */
    @Test(timeout = 60000)
    public void pinchWithSamplesUnderAMillisecondApartEnds() {
        Ui ui = Ui.start();
        float before = ui.view.scaleFactor;
        // With stepMs 0, all eight moves are sent with no sleep between them. The timeout turns a
        // hang into a failure.
        ui.twoFingers(200, 400, 0, 0, 8, 0);
        assertEquals(before, ui.view.scaleFactor, 0);
    }
}
