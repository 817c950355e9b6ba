/*
 * Stand-in for the Fabric SDK's Fabric (not served by any registry here): starts each kit with
 * the application context. Nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {}

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.setContext(context.getApplicationContext());
        }
    }
}
