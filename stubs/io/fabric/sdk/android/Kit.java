/*
 * Stand-in for the Fabric SDK's Kit (Fabric is not served by any registry here): a kit that
 * Fabric.with hands the application context to.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    private Context context;

    void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
