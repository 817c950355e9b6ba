/*
 * Gives this installation a random UUID string, created on first request and kept in GsonPrefs
 * under a fixed key.
 */
package com.nortatro.blueprint;

import android.support.annotation.NonNull;

import java.util.UUID;

public class InstallationId {

    private static final String INSTALLATION_ID_KEY = InstallationId.class.getSimpleName() + ".INSTALLATION_ID_KEY";
    private final GsonPrefs gsonPrefs;

    public InstallationId(GsonPrefs gsonPrefs) {
        if (gsonPrefs == null) { throw new NullPointerException(); }
        this.gsonPrefs = gsonPrefs;
    }

    @NonNull
    public String getInstallationId() {
        String installationId = gsonPrefs.get(INSTALLATION_ID_KEY, String.class, null);
        if (installationId == null) {
            // The new id is written to disk only when the prefs commit, but repeat calls see the
            // cached value.
            installationId = UUID.randomUUID().toString();
            gsonPrefs.put(INSTALLATION_ID_KEY, installationId);
        }
        return installationId;
    }
}
