/*
 * Retrofit declarations for Parse REST calls that read and create BlueprintProject objects and
 * record analytics events; each method returns at once and reports to its Callback.
 */
package com.nortatro.blueprint.web;

import com.nortatro.blueprint.web.model.ParseAnalyticsEvent;
import com.nortatro.blueprint.web.model.ParseProject;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Parse Rest API.
 */
public interface ParseService
{
    @GET("/classes/BlueprintProject/{objectId}")
    void getProject(@Path("objectId") String id, Callback<ParseProject> cb);

    @POST("/classes/BlueprintProject")
    void createProject(@Body ParseProject project, Callback<ParseProject> cb);

    /**
     * The event type fills the path segment, and the callback receives the raw Response rather
     * than a converted model.
     */
    @POST("/events/{eventType}")
    void trackEvent(@Path("eventType") String eventType, @Body ParseAnalyticsEvent event, Callback<Response> cb);
}
