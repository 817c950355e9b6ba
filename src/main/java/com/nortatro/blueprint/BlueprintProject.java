package com.nortatro.blueprint;

import android.support.annotation.NonNull;

import com.nortatro.blueprint.viewcore.BlueprintView;

import java.util.UUID;

/**
 * A named project. The group stores name, uuid, creation date and screen count; the project's
 * State is stored under its own GsonPrefs key and loaded on first use.
 */
public class BlueprintProject {

    private static final String STATE_KEY_PREFIX = BlueprintProject.class.getSimpleName() + ".STATE_";

    public String name;
    public String uuid;
    public long creationDate;
    private int screenCount = 1;
    private transient BlueprintView.State state;

    public BlueprintProject(String name) {
        this.name = name;
        this.uuid = UUID.randomUUID().toString();
        this.creationDate = System.currentTimeMillis();
    }

    public int screenCount() {
        return state != null ? state.screenCount() : screenCount;
    }

    public void setState(@NonNull BlueprintView.State state) {
        this.state = state;
        this.screenCount = state.screenCount();
    }

    /**
     * The stored State, or an empty one when none is stored or it cannot be read.
     */
    @NonNull
    public BlueprintView.State getState(GsonPrefs gsonPrefs) {
        if (state == null) {
            state = gsonPrefs.get(stateKey(), BlueprintView.State.class);
            if (state == null) {
                state = BlueprintView.State.fromJson("{}");
            }
        }
        return state;
    }

    public void saveState(GsonPrefs gsonPrefs) {
        if (state != null) {
            gsonPrefs.put(stateKey(), state);
        }
    }

    public void removeState(GsonPrefs gsonPrefs) {
        gsonPrefs.remove(stateKey());
    }

    private String stateKey() {
        return STATE_KEY_PREFIX + uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return uuid.equals(((BlueprintProject) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
