/*
 * Records analytics events into a bounded buffer stored under one GsonPrefs key and sends them to
 * the Parse service through Retrofit callbacks. Each track method builds a dimension map, adds
 * device and rooted-state dimensions, and hands it to addEvent, which appends, trims, saves and
 * then tries a throttled send. An event stays in the stored buffer until its request succeeds, and
 * sendingEvents maps each in-flight callback id to its event so the same event is not sent twice
 * at once. A failed request only clears that mapping, which leaves the event for a later send or a
 * sendBuffer call.
 */
package com.nortatro.blueprint;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;
import com.nortatro.blueprint.util.Assert;
import com.nortatro.blueprint.web.ParseService;
import com.nortatro.blueprint.web.model.ParseAnalyticsEvent;

import io.fabric.sdk.android.services.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

/*
  Handles sending events to analytics server and caching of unsent events.
 */
public class ParseAnalyticsDispatcher {
    /**
     * Event type names sent with each event; the lowercase constants below are keys in each
     * event's dimension map.
     */
    private static final String FIRST_LAUNCH_EVENT = "AppFirstLaunched";
    private static final String APP_OPENED_EVENT = "MyAppOpened";
    private static final String REFERRER_FOUND_EVENT = "ReferrerFound";
    private static final String BUTTON_CLICKED_EVENT = "ButtonClicked";
    public static final String HTTP_ERROR_EVENT = "HttpError";
    private static final String GENERAL_ERROR_EVENT = "GeneralError";
    private static final String REFERRER_FOUND_EVENT_REFERRER = "referrer";
    private static final String BUTTON_CLICKED_EVENT_BUTTON_NAME = "buttonName";
    private static final String BUTTON_CLICKED_EVENT_LOCATION = "locationName";
    private static final String HTTP_ERROR_EVENT_URL = "url";
    private static final String HTTP_ERROR_EVENT_CODE_AND_REASON = "codeAndReason";
    private static final String GENERAL_ERROR_EVENT_NAME = "errorName";
    private static final String GENERAL_ERROR_EVENT_DETAILS = "errorDetails";
    private static final String BUILD_MANUFACTURER_AND_MODEL = "device";
    private static final String ROOTED = "rooted";

    /**
     * Minimum gap between throttled sends: 4 seconds.
     */
    private static final long NANO_SEND_LIMIT = IntervalAverager.SECONDS_TO_NANOS * 4;

    /**
     * At most this many requests start per throttled send; sendBuffer allows one more, so 4.
     */
    private static final int EVENTS_PER_SEND = 3;
    /**
     * Cap on stored events; when it is exceeded, trimEvents drops the oldest first.
     */
    private static final int MAX_BUFFER_SIZE = 32;
    /**
     * GsonPrefs key under which the whole event list is stored as one generic list.
     */
    private static final String EVENT_BUFFER = "PARSE_ANALYTICS_EVENT_BUFFER";

    private final GsonPrefs gsonPrefs;
    private final ParseService parseService;

    /**
     * System.nanoTime of the last send that started at least one request; it stays 0 until then,
     * which lets the first throttled send through.
     */
    private long lastSendNanos;
    /**
     * In-flight requests, keyed by callback id; used to skip events already being sent and to find
     * the event to remove on success.
     */
    private final SparseArray<EventWrapper> sendingEvents = new SparseArray<>();

    public ParseAnalyticsDispatcher(GsonPrefs gsonPrefs,
                                    ParseService parseService) {
        // Both collaborators are required, so a null argument fails at construction rather than on
        // first use.
        if (gsonPrefs == null) {
            throw new NullPointerException();
        }
        if (parseService == null) {
            throw new NullPointerException();
        }
        this.gsonPrefs = gsonPrefs;
        this.parseService = parseService;
    }

    public void commitGsonPrefs() {
        gsonPrefs.commit();
    }

    public void setAutoCommitGsonPrefs(boolean autoCommit) {
        gsonPrefs.setAutoCommit(autoCommit);
    }


    /**
     * Cleans the stored buffer and saves only when trimming changed its size, then sends without
     * the four-second gap and with room for four events instead of three.
     */
    public void sendBuffer() {
        // trim excess and invalid events
        ArrayList<EventWrapper> events = getEvents();
        int initialSize = events.size();
        trimEvents(events);
        if (events.size() != initialSize) {
            saveEvents(events);
        }

        // send events now
        sendEvents(events, true);
    }

    public void trackAppOpened() {
        Map<String, String> dimensions = new HashMap<>();
        addGlobalDimensions(dimensions);
        addEvent(dimensions, APP_OPENED_EVENT);
    }

    public void trackFirstLaunch() {
        Map<String, String> dimensions = new HashMap<>();
        addGlobalDimensions(dimensions);
        addEvent(dimensions, FIRST_LAUNCH_EVENT);
    }

    public void trackReferrer(String referrer) {
        if (referrer == null) {
            return;
        }
        String fixedReferrer = referrer.trim();
        if (fixedReferrer.isEmpty()) {
            return;
        }

        Map<String, String> dimensions = new HashMap<>();
        dimensions.put(REFERRER_FOUND_EVENT_REFERRER, fixedReferrer);
        addGlobalDimensions(dimensions);
        addEvent(dimensions, REFERRER_FOUND_EVENT);
    }

    public void trackButtonClick(String buttonName) {
        if (buttonName == null) {
            return;
        }
        String fixedButtonName = buttonName.trim();
        if (fixedButtonName.isEmpty()) {
            return;
        }

        Map<String, String> dimensions = new HashMap<>();
        dimensions.put(BUTTON_CLICKED_EVENT_BUTTON_NAME, fixedButtonName);
        addGlobalDimensions(dimensions);
        addEvent(dimensions, BUTTON_CLICKED_EVENT);
    }

    /**
     * Both names must be non-blank after trimming; otherwise nothing is recorded.
     */
    public void trackButtonClickAtLocation(String buttonName, String locationName) {
        if (buttonName == null) {
            return;
        }
        String fixedButtonName = buttonName.trim();
        if (fixedButtonName.isEmpty()) {
            return;
        }

        if (locationName == null) {
            return;
        }
        String fixedLocation = locationName.trim();
        if (fixedLocation.isEmpty()) {
            return;
        }

        Map<String, String> dimensions = new HashMap<>();
        dimensions.put(BUTTON_CLICKED_EVENT_BUTTON_NAME, fixedButtonName);
        dimensions.put(BUTTON_CLICKED_EVENT_LOCATION, fixedLocation);
        addGlobalDimensions(dimensions);
        addEvent(dimensions, BUTTON_CLICKED_EVENT);
    }

    public void trackHttpError(String url, String reason, int statusCode) {
        if (url == null) {
            return;
        }
        String fixedUrl = url.trim();
        if (fixedUrl.isEmpty()) {
            return;
        }

        // A null or blank reason becomes "Unknown"; for example, status 404 with " Not Found "
        // gives "404 Not Found", and with null it gives "404 Unknown".
        if (reason == null || (reason = reason.trim()).isEmpty()) {
            reason = "Unknown";
        }

        Map<String, String> dimensions = new HashMap<>();
        dimensions.put(HTTP_ERROR_EVENT_URL, fixedUrl);
        dimensions.put(HTTP_ERROR_EVENT_CODE_AND_REASON, (statusCode + " " + reason).trim());
        addGlobalDimensions(dimensions);
        addEvent(dimensions, HTTP_ERROR_EVENT);
    }

    public void trackGeneralError(String errorName, String errorDetails) {
        if (errorName == null) {
            return;
        }
        String fixedName = errorName.trim();
        if (fixedName.isEmpty()) {
            return;
        }

        if (errorDetails == null || (errorDetails = errorDetails.trim()).isEmpty()) {
            errorDetails = "Unknown";
        }

        Map<String, String> dimensions = new HashMap<>();
        dimensions.put(GENERAL_ERROR_EVENT_NAME, fixedName);
        dimensions.put(GENERAL_ERROR_EVENT_DETAILS, errorDetails);
        addGlobalDimensions(dimensions);
        addEvent(dimensions, GENERAL_ERROR_EVENT);
    }

    /**
     * The device dimension is manufacturer and model joined by a space, each replaced by "Unknown"
     * when null or blank.
     */
    private void addGlobalDimensions(Map<String, String> dimensions) {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null || (manufacturer = manufacturer.trim()).isEmpty()) {
            manufacturer = "Unknown";
        }
        String model = Build.MODEL;
        if (model == null || (model = model.trim()).isEmpty()) {
            model = "Unknown";
        }
        dimensions.put(BUILD_MANUFACTURER_AND_MODEL, manufacturer + " " + model);

        // Any exception while getting the Crashlytics context or checking root leaves the rooted
        // key out instead of failing the track call.
        try {
            Context context = Crashlytics.getInstance().getContext();
            boolean isRooted = CommonUtils.isRooted(context);

            dimensions.put(ROOTED, "" + isRooted);
        } catch (Exception e) {
            // skip the test
        }
    }

    /**
     * Runs on success: it looks up the sent event by callback id, removes it from the stored
     * buffer, then forgets the id. An unknown id gives null, and removeEvent then does nothing.
     */
    private void trackSuccess(int eventId) {
        Assert.uiThread();
        removeEvent(sendingEvents.get(eventId));
        sendingEvents.remove(eventId);
    }

    /**
     * On failure the event stays buffered; clearing the id lets a later send pick it up again.
     */
    private void trackFailure(int eventId) {
        Assert.uiThread();
        sendingEvents.remove(eventId);
    }

    /**
     * Order matters here: the new event is saved with the buffer before any send, so it survives
     * if the send is throttled or fails.
     */
    private void addEvent(Map<String, String> dimensions, String eventType) {
        Assert.uiThread();
        if (eventType == null) {
            return;
        }
        String fixedEventType = eventType.trim();
        if (fixedEventType.isEmpty()) {
            return;
        }

        ArrayList<EventWrapper> events = getEvents();
        // With 32 events stored, adding a 33rd makes trimEvents drop the one at index 0.
        events.add(new EventWrapper(fixedEventType, dimensions));
        trimEvents(events);
        saveEvents(events);

        sendEvents(events, false);
    }

    private void removeEvent(@Nullable EventWrapper eventWrapper) {
        Assert.uiThread();
        if (eventWrapper == null) {
            return;
        }

        ArrayList<EventWrapper> events = getEvents();
        int initialSize = events.size();
        // Removal relies on EventWrapper.equals comparing ids. If no entry matches and trimming
        // removes nothing, the sizes match and nothing is saved.
        events.remove(eventWrapper);

        trimEvents(events);
        if (events.size() != initialSize) {
            saveEvents(events);
        }
    }

    private void sendEvents(ArrayList<EventWrapper> events, boolean ignoreTimeLimit) {
        Assert.uiThread();
        if (events.isEmpty()) {
            return;
        }

        long currentNanos = System.nanoTime();
        if (!ignoreTimeLimit) {
            // Throttle example: a send 2 seconds after the last one returns at once, while one at
            // 4 seconds or later goes ahead.
            if (lastSendNanos != 0 && (currentNanos - lastSendNanos) < NANO_SEND_LIMIT) {
                return;
            }
        }

        int maxSend = ignoreTimeLimit ? (EVENTS_PER_SEND + 1) : EVENTS_PER_SEND;
        int sentCount = 0;
        // Walks the buffer oldest first, skipping events already in flight, until maxSend new
        // requests start or the list ends.
        for (int i = 0; sentCount < maxSend && i < events.size(); i++) {
            // use the next unsent message
            EventWrapper nextEvent = events.get(i);

            // check if we are already sending it
            boolean sending = false;
            for (int j = 0; j < sendingEvents.size(); j++) {
                // Compared by id, since a GsonPrefs commit makes getEvents() return new objects.
                if (nextEvent.equals(sendingEvents.valueAt(j))) {
                    sending = true;
                    break;
                }
            }
            if (sending) {
                continue;
            }

            // send it and bump the send count
            TrackEventCallback callback = new TrackEventCallback(this);
            Timber.i("Sending event id " + callback.id + ":" + nextEvent);
            ++sentCount;
            // The time is recorded only when a request actually starts, so a pass where every
            // event is already in flight does not reset the throttle.
            lastSendNanos = currentNanos;
            // Registered before the request starts, so the callback can find its event by id.
            sendingEvents.put(callback.id, nextEvent);
            parseService.trackEvent(nextEvent.eventType, nextEvent.event, callback);
        }
    }

    /**
     * Reads the stored list. When none exists yet, an empty list is stored and returned, so
     * callers never get null.
     */
    private ArrayList<EventWrapper> getEvents() {
        ArrayList<EventWrapper> events = gsonPrefs.getGeneric(EVENT_BUFFER,
                new TypeToken<ArrayList<EventWrapper>>() {}.getType(), null);
        if (events == null) {
            events = new ArrayList<>();
            saveEvents(events);
        }
        return events;
    }

    private void saveEvents(ArrayList<EventWrapper> events) {
        gsonPrefs.putGeneric(EVENT_BUFFER, events,
                new TypeToken<ArrayList<EventWrapper>>() {}.getType());
    }

    /**
     * The count cap runs before validity filtering, so invalid entries count toward the 32, and
     * the list can end below 32 after both passes.
     */
    private static void trimEvents(ArrayList<EventWrapper> events) {
        while (events.size() > MAX_BUFFER_SIZE) {
            events.remove(0);
        }
        Iterator<EventWrapper> it = events.iterator();
        while (it.hasNext()) {
            EventWrapper event = it.next();
            if (!event.isValid()) {
                it.remove();
            }
        }
    }

    /**
     * Retrofit callback tied to one request. It holds the dispatcher weakly so a pending request
     * does not keep it alive, and if the dispatcher is gone the result is dropped. Each instance
     * takes the next value of the static counter as its id.
     */
    private static class TrackEventCallback implements Callback<Response> {
        static int idGen = 0;
        final int id;
        final WeakReference<ParseAnalyticsDispatcher> dispatcherRef;

        TrackEventCallback(ParseAnalyticsDispatcher dispatcher) {
            id = idGen++;
            dispatcherRef = new WeakReference<>(dispatcher);
        }

        @Override
        public void success(Response result, Response response) {
            ParseAnalyticsDispatcher dispatcher = dispatcherRef.get();
            if (dispatcher != null) {
                dispatcher.trackSuccess(id);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            ParseAnalyticsDispatcher dispatcher = dispatcherRef.get();
            if (dispatcher != null) {
                dispatcher.trackFailure(id);
            }
        }
    }

    /**
     * The stored buffer form of one event. isValid rejects entries with a null or empty type or no
     * event. The stored id keeps an event equal to itself after the buffer is read again.
     */
    private static class EventWrapper {
        String id = UUID.randomUUID().toString();
        String eventType;
        ParseAnalyticsEvent event;

        @Override
        public boolean equals(Object o) {
            // Equality is by id only, and hashCode agrees with it; two wrappers with null ids are
            // equal only when they are the same object.
            return this == o || (o instanceof EventWrapper && id != null && id.equals(((EventWrapper) o).id));
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }

        EventWrapper(String eventType, Map<String, String> dimensions) {
            this.eventType = eventType;
            this.event = new ParseAnalyticsEvent().set(dimensions);
        }

        boolean isValid() {
            return ((eventType != null) && !eventType.isEmpty() && (event != null));
        }

        @Override
        public String toString() {
            return "EventWrapper{" +
                    "eventType='" + eventType + '\'' +
                    ", event=" + event +
                    '}';
        }
    }
}
