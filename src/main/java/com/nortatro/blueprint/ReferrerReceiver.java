package com.nortatro.blueprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks the referrer that the store broadcasts after an install.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    private static final String REFERRER_EXTRA = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        Locator.instance().locate(ParseAnalyticsDispatcher.class)
                .trackReferrer(intent.getStringExtra(REFERRER_EXTRA));
    }
}
