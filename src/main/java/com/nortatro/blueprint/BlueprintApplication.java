/*
 * Builds the app-wide services once at process start and registers them in the Locator, so
 * activities and receivers can look them up by class. onCreate starts crash reporting and sets the
 * link-shortener endpoint. It then creates one Bus and one Gson configured by BlueprintView, and
 * wraps the private SharedPreferences in a GsonPrefs backed by that Gson. From those preferences
 * it builds the Parse REST client and the analytics dispatcher. Registration comes last, after
 * every service exists, so each provider hands back a finished instance.
 */
package com.nortatro.blueprint;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nortatro.blueprint.util.TinyUrlUtil;
import com.nortatro.blueprint.viewcore.BlueprintView;
import com.nortatro.blueprint.web.ParseService;
import com.squareup.otto.Bus;

import io.fabric.sdk.android.Fabric;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Registers the shared services in the Locator on the main thread, before any view attaches.
 */
public class BlueprintApplication extends Application {

    /**
     * Name of the private SharedPreferences file that GsonPrefs reads and writes.
     */
    private static final String PREFS_NAME = "blueprint";

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // A static field read by TinyUrlUtil; it is set here, before any activity can start a
        // share.
        TinyUrlUtil.apiCreateUrl = getString(R.string.tinyurl_api_create_url);

        final Bus bus = new Bus();
        GsonBuilder builder = new GsonBuilder();
        // BlueprintView configures the builder before create(), because the built Gson is fixed
        // afterwards; the same Gson then serializes everything stored in GsonPrefs.
        BlueprintView.setupGsonBuilder(builder);
        final Gson gson = builder.create();
        final GsonPrefs gsonPrefs = new GsonPrefs(getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
                new GsonPrefs.GsonProvider() {
                    @Override
                    public Gson getGson() {
                        return gson;
                    }
                });
        // newParseService reads the installation id through gsonPrefs, so GsonPrefs has to be
        // built first.
        final ParseService parseService = newParseService(gsonPrefs);
        final ParseAnalyticsDispatcher dispatcher = new ParseAnalyticsDispatcher(gsonPrefs, parseService);

        Locator.instance()
                .register(Bus.class, instanceProvider(bus))
                .register(GsonPrefs.class, instanceProvider(gsonPrefs))
                .register(ParseService.class, instanceProvider(parseService))
                .register(ParseAnalyticsDispatcher.class, instanceProvider(dispatcher));
    }

    /**
     * A provider that always hands out the same instance.
     */
    static <T> Locator.Provider<T> instanceProvider(final T instance) {
        // The instance is captured by the anonymous class, so every get() returns that same object
        // and nothing is created lazily.
        return new Locator.Provider<T>() {
            @Override
            public T get() {
                return instance;
            }
        };
    }

    /**
     * The endpoint, application id and REST key are settings. The installation id is read here,
     * on the main thread, since the interceptor runs on the HTTP thread.
     */
    ParseService newParseService(GsonPrefs gsonPrefs) {
        final String applicationId = getString(R.string.parse_application_id);
        final String restApiKey = getString(R.string.parse_rest_api_key);
        // All three header values are captured as finals when the adapter is built, so a later
        // change to the installation id would not reach requests from this ParseService.
        final String installationId = new InstallationId(gsonPrefs).getInstallationId();
        return new RestAdapter.Builder()
                .setEndpoint(getString(R.string.parse_endpoint))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The interceptor runs for each request made through this adapter, so
                        // every Parse call carries these three headers.
                        request.addHeader("X-Parse-Application-Id", applicationId);
                        request.addHeader("X-Parse-REST-API-Key", restApiKey);
                        request.addHeader("X-Parse-Installation-Id", installationId);
                    }
                })
                .build()
                .create(ParseService.class);
    }
}
