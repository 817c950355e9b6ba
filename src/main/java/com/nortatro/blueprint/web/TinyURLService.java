/*
 * Retrofit declaration asking TinyURL to shorten a URL passed as the url query parameter; the
 * callback receives the raw Response.
 */
package com.nortatro.blueprint.web;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * TinyURL service GET request.
 */
public interface TinyURLService
{
    @GET("/api-create.php")
    void getTinyURL(@Query("url") String url, Callback<Response> cb);
}
