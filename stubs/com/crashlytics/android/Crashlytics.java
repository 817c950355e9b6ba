/*
 * Stand-in for Crashlytics (not served by any registry here): a Fabric kit that only holds the
 * context it was started with. No crash is reported anywhere.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static Crashlytics instance;

    public Crashlytics() {
        instance = this;
    }

    /**
     * The last kit created, or null before Fabric.with was called with one.
     */
    public static Crashlytics getInstance() {
        return instance;
    }
}
