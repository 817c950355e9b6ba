/*
 * Starts MainActivity fresh and checks the first screen: the action bar is showing, the artboard
 * has no elements and no undo history, and the drawer content exists. The active project's stored
 * state, read back through GsonPrefs as JSON, must hold exactly two elements, and both must be
 * locked.
 */
package com.nortatro.blueprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortatro.blueprint.viewcore.BlueprintView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startShowsActionBarArtboardAndDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main looper, so views set up after setup() are in place before
        // the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSupportActionBar().isShowing());
        BlueprintView view = activity.findViewById(R.id.main_blueprint);
        assertTrue(view.isEmptyWithNoHistory());
        JsonObject state = JsonParser.parseString(activity.getActiveProject()
                .getState(Locator.instance().locate(GsonPrefs.class)).toJson()).getAsJsonObject();
        // Counts elements whose locked flag is true. Each element must carry that field, or the
        // call to get it fails.
        int locked = 0;
        for (JsonElement element : state.getAsJsonArray("elements")) {
            locked += element.getAsJsonObject().get("locked").getAsBoolean() ? 1 : 0;
        }
        // These two locked elements exist even though isEmptyWithNoHistory held above.
        assertEquals(2, state.getAsJsonArray("elements").size());
        assertEquals(2, locked);
        assertNotNull(activity.findViewById(R.id.main_drawer_content));
    }
}
