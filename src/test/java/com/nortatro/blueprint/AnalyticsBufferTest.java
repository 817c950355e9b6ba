/*
 * Checks that ParseAnalyticsDispatcher does not resend a tracked event while its request is still
 * open, and drops the event from the buffer once that request succeeds. HeldRequests records every
 * trackEvent call and keeps its callback unanswered, so the test decides when the request
 * completes. GsonPrefs.commit runs before each sendBuffer, so the buffer is written out between
 * the steps.
 */
package com.nortatro.blueprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.nortatro.blueprint.web.ParseService;
import com.nortatro.blueprint.web.model.ParseAnalyticsEvent;
import com.nortatro.blueprint.web.model.ParseProject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBufferTest {

    /**
     * Holds each request's callback, so the test answers when it likes.
     */
    private static class HeldRequests implements ParseService {
        /**
         * Callbacks in call order; index 0 belongs to the first trackEvent request.
         */
        final List<Callback<Response>> pending = new ArrayList<>();
        final List<ParseAnalyticsEvent> sent = new ArrayList<>();

        @Override public void getProject(String id, Callback<ParseProject> cb) {}
        @Override public void createProject(ParseProject project, Callback<ParseProject> cb) {}
        @Override public void trackEvent(String eventType, ParseAnalyticsEvent event, Callback<Response> cb) {
            pending.add(cb);
            sent.add(event);
        }
    }

    /**
     * A 200 reply, passed to the held callback as both the body and the raw response.
     */
    private static final Response OK = new Response("http://127.0.0.1/", 200, "OK",
            Collections.emptyList(), null);

    @Test
    public void sentEventLeavesTheBufferAcrossACommitAndIsSentOnce() {
        GsonPrefs gsonPrefs = Locator.instance().locate(GsonPrefs.class);
        HeldRequests server = new HeldRequests();
        ParseAnalyticsDispatcher dispatcher = new ParseAnalyticsDispatcher(gsonPrefs, server);

        dispatcher.trackAppOpened();
        gsonPrefs.commit();
        dispatcher.sendBuffer();
        assertEquals("in flight, not sent again", 1, server.pending.size());
        // The event's at.iso value must match the pattern: a four-digit year, a T between date and
        // time, a millisecond part and a trailing Z.
        String at = new Gson().toJsonTree(server.sent.get(0)).getAsJsonObject().getAsJsonObject("at").get("iso").getAsString();
        assertTrue(at, at.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));

        // Answering success lets the dispatcher drop the event. The count is still 1 after the
        // next sendBuffer, so no new request was made for it.
        server.pending.get(0).success(OK, OK);
        gsonPrefs.commit();
        dispatcher.sendBuffer();
        assertEquals("left the buffer", 1, server.pending.size());
    }
}
