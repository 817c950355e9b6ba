/*
 * Holds the body of a Parse analytics event: a string map of dimensions and a UTC timestamp
 * wrapped in a small object tagged as a Date.
 */
package com.nortatro.blueprint.web.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ParseAnalyticsEvent
{
    private HashMap<String, String> dimensions;
    private ParseAnalyticsEventAt at;

    /**
     * Copies the given map into its own map, replacing earlier entries, or clears dimensions on
     * null. The timestamp is taken on the first call only, so later calls keep the original time;
     * returns this for chaining.
     */
    public ParseAnalyticsEvent set(Map<String, String> dimensions)
    {
        if(dimensions == null)
        {
            this.dimensions = null;
        }
        else
        {
            if(this.dimensions == null)
            {
                this.dimensions = new HashMap<>();
            }
            else
            {
                this.dimensions.clear();
            }

            this.dimensions.putAll(dimensions);
        }

        if(at == null)
        {
            at = new ParseAnalyticsEventAt().setToNow();
        }
        return this;
    }

    @Override
    public String toString()
    {
        return "ParseAnalyticsEvent{"+
                "dimensions="+dimensions+
                ", at="+at+
                '}';
    }

    private static class ParseAnalyticsEventAt
    {
        /**
         * After setToNow, __type is the literal Date and iso holds the formatted time.
         */
        private String __type;
        private String iso;

        public ParseAnalyticsEventAt()
        {
        }

        public ParseAnalyticsEventAt setToNow()
        {
            __type = "Date";
            // Locale.US keeps the digits ASCII. The time is in UTC, which ISO 8601 marks with a
            // literal Z.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            iso = sdf.format(new Date());
            return this;
        }

        @Override
        public String toString()
        {
            // Prints only the time, so the outer toString shows at as a plain timestamp.
            return iso;
        }
    }
}
