/*
 * Exercises the projects drawer, project storage, export and the feedback dialog through a running
 * MainActivity driven by Ui. Helpers open the drawer from the home action, read project titles
 * from the drawer rows, and pick entries from a row's overflow popup by position. They idle after
 * clicks so posted work and animations can finish. Storage tests read and write the "blueprint"
 * SharedPreferences directly under GsonPrefs_ prefixed keys, to set up state before a start or
 * check it after a pause or commit.
 */
package com.nortatro.blueprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nortatro.blueprint.viewcore.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The projects drawer, storage, export and feedback, through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    private static DrawerScrollView drawer(Ui ui) {
        return ui.activity.findViewById(R.id.main_drawer);
    }

    /**
     * Titles in drawer row order, each read from the row's title view.
     */
    private static List<String> names(Ui ui) {
        List<String> names = new ArrayList<>();
        for (View row : drawer(ui).getProjectViews()) {
            names.add(((TextView) row.findViewById(R.id.saved_project_title)).getText().toString());
        }
        return names;
    }

    /**
     * The home action opens the drawer, and the new-project button creates and activates an empty
     * project. The 1000 ms idle lets the drawer finish closing.
     */
    private static void newProject(Ui ui) {
        ui.action(android.R.id.home);
        ui.activity.findViewById(R.id.main_drawer_new_project).performClick();
        Ui.idle(1000);
    }

    /**
     * Finds the row by its current title, so a name not in the drawer gives index -1 and get
     * throws. item is the popup position: these tests use 1 for rename and 2 for delete.
     */
    private static void rowMenu(Ui ui, String name, int item) {
        ui.action(android.R.id.home);
        View row = drawer(ui).getProjectViews().get(names(ui).indexOf(name));
        row.findViewById(R.id.saved_project_overflow).performClick();
        Ui.idle(500);
        Ui.popupItem(item);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("blueprint", Context.MODE_PRIVATE);
    }

    @Test
    public void newProjectThenOpenTheOtherFromTheDrawer() {
        Ui ui = Ui.start();
        // Adds one element so Project 1 can later be told apart from the empty new project.
        ui.longPress(12, 20);
        newProject(ui);
        assertEquals(List.of("Project 1", "Project 2"), names(ui));
        assertEquals("Project 2", ui.activity.getActiveProject().name);
        assertTrue(ui.view.isEmptyWithNoHistory());
        assertEquals(0, ui.elements().size());
        assertFalse(drawer(ui).isOpen());

        ui.action(android.R.id.home);
        assertTrue(drawer(ui).isOpen());
        // Back closes the open drawer and leaves the activity running.
        ui.activity.onBackPressed();
        assertFalse(drawer(ui).isOpen());
        assertFalse(ui.activity.isFinishing());
        ui.action(android.R.id.home);
        drawer(ui).getProjectViews().get(0).performClick();
        Ui.idle(1000);
        assertEquals("Project 1", ui.activity.getActiveProject().name);
        assertEquals(1, ui.elements().size());
        assertFalse(drawer(ui).isOpen());
    }

    @Test
    public void drawerShowsAndDimsWithoutAnimationAndAnimatesAfterAReattach() {
        Ui ui = Ui.start();
        DrawerScrollView drawer = drawer(ui);
        ViewGroup parent = (ViewGroup) drawer.getParent();
        View darken = parent.getChildAt(0);
        ui.action(android.R.id.home);
        // With the drawer open, the darken view behind it sits at 0.3 alpha; closing without
        // animation drops it to 0 at once.
        assertEquals(0.3f, darken.getAlpha(), 0.01f);
        drawer.closeDrawer(false, null);
        assertEquals("no longer dimmed", 0f, darken.getAlpha(), 0.01f);
        drawer.openDrawer(false, null);
        assertEquals(View.VISIBLE, ui.activity.findViewById(R.id.main_drawer_content).getVisibility());
        assertEquals(0.3f, darken.getAlpha(), 0.01f);
        drawer.closeDrawer(false, null);

        // After the drawer is detached and reattached, then idled, it must still animate:
        // openDrawer(true) returns true and isAnimating reports the run.
        parent.removeView(drawer);
        parent.addView(drawer);
        Ui.idle(100);
        assertTrue(drawer.openDrawer(true, null));
        assertTrue("animates", drawer.isAnimating());
        Ui.idle(1000);
        assertEquals(View.VISIBLE, ui.activity.findViewById(R.id.main_drawer_content).getVisibility());
    }

    @Test
    public void clearRemovesStoredValuesNotYetRead() {
        // put and clear only reach SharedPreferences on commit. After clearing, the GsonPrefs_kept
        // key written by the first commit must be gone, even though get was never called on it
        // before the clear.
        GsonPrefs gsonPrefs = Locator.instance().locate(GsonPrefs.class);
        gsonPrefs.put("kept", "value");
        gsonPrefs.commit();
        gsonPrefs.clear();
        gsonPrefs.commit();
        assertNull(gsonPrefs.get("kept", String.class));
        assertFalse(prefs().contains("GsonPrefs_kept"));
    }

    @Test
    public void renameTrimsCapsAndIgnoresBlank() {
        Ui ui = Ui.start();
        rowMenu(ui, "Project 1", 1);
        assertEquals("Rename Project", Ui.title(Ui.dialog()));
        EditText input = Ui.find(Ui.dialog().getWindow().getDecorView(), EditText.class);
        // "Login screens" has 13 characters and the stored name is "Login screen", its first 12,
        // so names are capped at 12.
        input.setText("Login screens");
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Login screen"), names(ui));

        rowMenu(ui, "Login screen", 1);
        // Spaces trim to nothing, so the rename is ignored and the name stays.
        Ui.find(Ui.dialog().getWindow().getDecorView(), EditText.class).setText("   ");
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Login screen"), names(ui));
        assertEquals("Login screen", ui.activity.getActiveProject().name);
    }

    @Test
    public void deletingTheActiveProjectOpensAnotherOrANewOne() {
        Ui ui = Ui.start();
        ui.longPress(12, 20);
        newProject(ui);
        // Deleting the active Project 2 switches back to Project 1, which still has its one
        // element.
        rowMenu(ui, "Project 2", 2);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Project 1"), names(ui));
        assertEquals("Project 1", ui.activity.getActiveProject().name);
        assertEquals(1, ui.elements().size());

        String deleted = ui.activity.getActiveProject().uuid;
        // Deleting the only project leaves one fresh, empty project with a new uuid, which becomes
        // active and is the only drawer row.
        rowMenu(ui, "Project 1", 2);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, names(ui).size());
        assertNotEquals(deleted, ui.activity.getActiveProject().uuid);
        assertEquals(ui.activity.getActiveProject().name, names(ui).get(0));
        assertEquals(0, ui.elements().size());
    }

    @Test
    public void restartKeepsProjectsScreensAndElements() {
        Ui ui = Ui.start();
        ui.longPress(12, 20);
        // uuid of Project 1's element, checked after the restart to show that the same element
        // came back.
        String element = ui.elements().get(0).getAsJsonObject().get("uuid").getAsString();
        newProject(ui);
        ui.action(R.id.shape_oval);
        ui.longPress(10, 10);
        // After the teardown, the new start must show both projects with Project 2 still active
        // and its oval in place.
        ui.controller.pause().stop().destroy();

        Ui again = Ui.start();
        assertEquals(List.of("Project 1", "Project 2"), names(again));
        assertEquals("Project 2", again.activity.getActiveProject().name);
        assertEquals("BlueprintOval", again.elements().get(0).getAsJsonObject().get("type").getAsString());
        again.action(android.R.id.home);
        drawer(again).getProjectViews().get(0).performClick();
        Ui.idle(1000);
        assertEquals(element, again.elements().get(0).getAsJsonObject().get("uuid").getAsString());
    }

    @Test
    public void corruptEntryIsDroppedWithAMessage() {
        // The stored group has a null entry before a valid one. Starting drops the null entry,
        // keeps "Kept" and shows the corrupt_project toast.
        prefs().edit().putString("GsonPrefs_PROJECT_GROUP", "{\"projects\":[null,"
                + "{\"name\":\"Kept\",\"uuid\":\"u-kept\",\"creationDate\":1,\"screenCount\":1}]}").commit();
        Ui ui = Ui.start();
        assertEquals(List.of("Kept"), names(ui));
        assertEquals(ui.activity.getString(R.string.corrupt_project), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderHashSetFormIsMigrated() {
        prefs().edit().putString("GsonPrefs_PROJECTS",
                "[{\"name\":\"Old\",\"uuid\":\"u-old\",\"creationDate\":5,\"screenCount\":1}]").commit();
        // The older form is a plain JSON array under GsonPrefs_PROJECTS. After start and pause,
        // the old key is gone and the project sits under GsonPrefs_PROJECT_GROUP.
        Ui ui = Ui.start();
        assertEquals(List.of("Old"), names(ui));
        ui.controller.pause();
        assertFalse(prefs().contains("GsonPrefs_PROJECTS"));
        assertTrue(prefs().getString("GsonPrefs_PROJECT_GROUP", "").contains("u-old"));
    }

    @Test
    public void exportWritesAPngAndAnSvgPerScreenAndOffersThem() throws Exception {
        Ui ui = Ui.start();
        ui.action(R.id.shape_text);
        ui.longPress(12, 20);
        ui.addScreen();
        ui.action(R.id.action_export);
        // File names replace the space in the project name, so "Project 1", screen 2, gives
        // Project_1_screen_2.png and Project_1_screen_2.svg.
        File dir = new File(ui.activity.getFilesDir(), "export");
        int[] elements = { 3, 2 };
        for (int screen = 1; screen <= 2; screen++) {
            assertTrue(new File(dir, "Project_1_screen_" + screen + ".png").length() > 0);
            String svg = new String(Files.readAllBytes(new File(dir, "Project_1_screen_" + screen + ".svg").toPath()),
                    StandardCharsets.UTF_8);
            // Splitting on the path, ellipse and text tags yields one more piece than there are
            // tags, so subtracting 1 counts the shapes: 3 on screen 1 and 2 on screen 2.
            assertEquals(elements[screen - 1], svg.split("<path|<ellipse|<text").length - 1);
        }
        Intent chooser = shadowOf(ui.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two files per screen across two screens give 4 content URIs in one ACTION_SEND_MULTIPLE
        // intent.
        assertEquals(4, uris.size());
        assertEquals("content", uris.get(0).getScheme());
    }

    @Test
    public void feedbackRefusesAnEmptyMessageAndClosesOnAFilledOne() {
        Ui ui = Ui.start();
        ui.action(android.R.id.home);
        ui.activity.findViewById(R.id.main_drawer_feedback).performClick();
        Ui.idle(500);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ui.activity.getString(R.string.doorbell_title), shadowOf(dialog).getTitle().toString());
        // The form is reached through the first EditText's parent; the email field is its first
        // child and the message field its second.
        ViewGroup form = (ViewGroup) Ui.find(dialog.getWindow().getDecorView(), EditText.class).getParent();
        EditText email = (EditText) form.getChildAt(0);
        EditText message = (EditText) form.getChildAt(1);
        assertEquals(ui.activity.getString(R.string.doorbell_message_hint), message.getHint().toString());
        // Pressing the positive button with an empty message keeps the dialog open and sets the
        // hint text as the message field's error.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(ui.activity.getString(R.string.doorbell_message_hint), message.getError().toString());

        email.setText("me@example.com");
        message.setText("Nice app");
        // With the message filled in, the same button closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
    }
}
