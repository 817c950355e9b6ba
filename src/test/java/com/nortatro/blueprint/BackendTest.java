/*
 * Drives sharing, opening shared links and analytics through MainActivity, against a Parse
 * endpoint and a short-link server on the local host. Helpers build a Retrofit ParseService that
 * carries the Parse headers, swap services into the Locator, and read the analytics buffer
 * straight from the "blueprint" SharedPreferences after committing GsonPrefs. Tests that expect
 * failures first register a dispatcher bound to DEAD_ENDPOINT, so their events stay buffered where
 * they can be inspected. Each test waits with Ui.await or Ui.idle for the asynchronous calls to
 * finish.
 */
package com.nortatro.blueprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nortatro.blueprint.util.ClipboardUtil;
import com.nortatro.blueprint.viewcore.Ui;
import com.nortatro.blueprint.web.ParseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RequestInterceptor;

/**
 * Share, shared links and analytics against the Parse server and the TinyURL stand-in that
 * servers.sh starts on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /**
     * The endpoint used where a request must fail to connect; the share test expects a reason
     * starting with "0" for it.
     */
    private static final String DEAD_ENDPOINT = "http://127.0.0.1:9/parse";

    /**
     * Every request gets the application id header and the given REST key. Passing "wrong-key"
     * lets a test make the server refuse the request.
     */
    private static ParseService parseService(String endpoint, final String restApiKey) {
        return new RestAdapter.Builder().setEndpoint(endpoint)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("X-Parse-Application-Id", "blueprint-app");
                        request.addHeader("X-Parse-REST-API-Key", restApiKey);
                    }
                }).build().create(ParseService.class);
    }

    /**
     * Makes the Locator hand out this one instance for type, so later lookups inside the app use
     * it.
     */
    private static <T> void register(Class<T> type, T instance) {
        Locator.instance().register(type, BlueprintApplication.instanceProvider(instance));
    }

    /**
     * Analytics that cannot reach a server, so what is tracked stays in the buffer.
     */
    private static void keepAnalyticsBuffered() {
        // Uses the app's own GsonPrefs, so buffered events land in the same stored list that
        // buffered() reads.
        register(ParseAnalyticsDispatcher.class, new ParseAnalyticsDispatcher(gsonPrefs(),
                parseService(DEAD_ENDPOINT, "blueprint-rest-key")));
    }

    private static GsonPrefs gsonPrefs() {
        return Locator.instance().locate(GsonPrefs.class);
    }

    /**
     * Commits first so pending GsonPrefs writes reach SharedPreferences; a missing key reads as an
     * empty array. For "eventType" it takes each entry's top-level eventType; for any other field
     * it takes event.dimensions.<field>.
     */
    private static List<String> buffered(String field) {
        gsonPrefs().commit();
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("blueprint", Context.MODE_PRIVATE)
                .getString("GsonPrefs_PARSE_ANALYTICS_EVENT_BUFFER", "[]");
        List<String> values = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(stored).getAsJsonArray()) {
            values.add(field.equals("eventType") ? e.getAsJsonObject().get("eventType").getAsString()
                    : e.getAsJsonObject().getAsJsonObject("event").getAsJsonObject("dimensions").get(field).getAsString());
        }
        return values;
    }

    private static String clip(Ui ui) {
        return ClipboardUtil.getPrimaryClip(ui.activity);
    }

    /**
     * Opens the drawer, taps the first saved project's overflow button, waits for the popup and
     * picks item 0, which these tests use as share.
     */
    private static void share(Ui ui) {
        ui.action(android.R.id.home);
        ((DrawerScrollView) ui.activity.findViewById(R.id.main_drawer)).getProjectViews().get(0)
                .findViewById(R.id.saved_project_overflow).performClick();
        Ui.idle(500);
        Ui.popupItem(0);
    }

    @Test
    public void shareCopiesAShortLinkThatOpensAnEqualProject() throws Exception {
        Ui ui = Ui.start();
        ui.longPress(12, 20);
        ui.addScreen();
        ui.action(R.id.shape_oval);
        // Screen 2 starts after 24 cells of screen 1 and 48 of padding.
        ui.longPress(24 + 48 + 12, 20);
        // Snapshot of the elements before sharing, compared at the end with the project opened
        // from the link.
        JsonArray elements = ui.elements();

        share(ui);
        // Sharing runs asynchronously, and the short link appears on the clipboard once it is
        // done.
        Ui.await(() -> clip(ui) != null);
        String shortLink = clip(ui);
        assertTrue(shortLink, shortLink.startsWith("http://127.0.0.1:8099/"));
        Intent chooser = shadowOf(ui.activity).getNextStartedActivity();
        // The chooser wraps the send intent, whose text must be the same short link.
        assertEquals(shortLink, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Redirects are not followed, so the Location header of the short link's reply can be
        // read; it must start with share_link_base.
        HttpURLConnection follow = (HttpURLConnection) new URL(shortLink).openConnection();
        follow.setInstanceFollowRedirects(false);
        String longLink = follow.getHeaderField("Location");
        assertTrue(longLink, longLink.startsWith(ui.activity.getString(R.string.share_link_base)));

        // Tears down the first activity so the long link is opened by a fresh start.
        ui.controller.pause().stop().destroy();
        Ui opened = Ui.start(new Intent(Intent.ACTION_VIEW, Uri.parse(longLink)));
        // The shared project must appear next to the existing one and become active, with both of
        // its screens and equal elements.
        Ui.await(() -> opened.activity.getProjectsSnapshot().size() == 2);
        assertEquals(2, opened.activity.getProjectsSnapshot().size());
        assertEquals("Project 2", opened.activity.getActiveProject().name);
        assertEquals(2, opened.view.getScreenCount());
        assertEquals(elements, opened.elements());
    }

    @Test
    public void shareThatTheServerRefusesOrCannotReachCopiesNothing() {
        Ui ui = Ui.start();
        keepAnalyticsBuffered();
        // The first endpoint answers but refuses the wrong key, and the second cannot be reached.
        // Each share must buffer an HTTP error event and show the share_failed toast.
        for (String endpoint : new String[] { "http://127.0.0.1:1337/parse", DEAD_ENDPOINT }) {
            register(ParseService.class, parseService(endpoint, "wrong-key"));
            // Count taken before the share, so the wait ends as soon as a new event is buffered.
            int before = buffered("eventType").size();
            share(ui);
            Ui.await(() -> buffered("eventType").size() > before);
            List<String> types = buffered("eventType");
            assertEquals(ParseAnalyticsDispatcher.HTTP_ERROR_EVENT, types.get(types.size() - 1));
            assertEquals(ui.activity.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
        }
        // The last two reasons follow the loop order: 403 from the refusing server, then a code
        // starting with 0 for the unreachable one.
        List<String> reasons = buffered("codeAndReason");
        assertTrue(reasons.get(reasons.size() - 2), reasons.get(reasons.size() - 2).startsWith("403"));
        assertTrue(reasons.get(reasons.size() - 1), reasons.get(reasons.size() - 1).startsWith("0"));
        assertNull(clip(ui));
    }

    @Test
    public void unknownSharedIdAddsNoProject() {
        Ui opened = Ui.start();
        keepAnalyticsBuffered();
        // newIntent hands the link to the running activity. The server is expected to answer 404
        // for an id it does not hold.
        opened.controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse(opened.activity.getString(R.string.share_link_base) + "noSuchId01")));
        Ui.await(() -> buffered("eventType").contains(ParseAnalyticsDispatcher.HTTP_ERROR_EVENT));
        assertTrue(buffered("codeAndReason").get(0).startsWith("404"));
        assertEquals(opened.activity.getString(R.string.open_shared_failed), ShadowToast.getTextOfLatestToast());
        // Only the project present at start remains.
        assertEquals(1, opened.activity.getProjectsSnapshot().size());
    }

    @Test
    public void appOpenedReachesTheServerAndLeavesTheBuffer() {
        // create() alone queues MyAppOpened. start and resume let it reach the working server,
        // after which the whole buffer must be empty.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(buffered("eventType").contains("MyAppOpened"));
        controller.start().resume();
        Ui.await(() -> !buffered("eventType").contains("MyAppOpened"));
        assertEquals(List.of(), buffered("eventType"));
    }

    @Test
    public void failedSendKeepsTheEventWithItsDimensions() {
        // A full first start and teardown happen before the unreachable dispatcher is registered,
        // so the MyAppOpened event of the second start fails and stays buffered.
        Ui.start().controller.pause().stop().destroy();
        keepAnalyticsBuffered();
        Ui.start();
        Ui.sleep(500);
        List<String> types = buffered("eventType");
        assertTrue(types.toString(), types.contains("MyAppOpened"));
        // rooted is read from the entry at the same index as MyAppOpened, since both lists walk
        // the stored array in order; device must hold more than one character.
        assertEquals("false", buffered("rooted").get(types.indexOf("MyAppOpened")));
        assertTrue(buffered("device").get(0).length() > 1);
    }

    @Test
    public void referrerBroadcastQueuesAnEventUnlessBlank() {
        Ui.start();
        keepAnalyticsBuffered();
        Context app = RuntimeEnvironment.getApplication();
        // A referrer made only of spaces must not queue ReferrerFound. The non-blank referrer sent
        // next must be the last buffered event.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "  "));
        Ui.idle(500);
        assertTrue(buffered("eventType").isEmpty() || !buffered("eventType").contains("ReferrerFound"));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        Ui.idle(500);
        List<String> types = buffered("eventType");
        assertEquals("ReferrerFound", types.get(types.size() - 1));
    }
}
