/*
 * Event tied to a weakly held BlueprintView that carries a screen index, with no range check on
 * the index.
 */
package com.nortatro.blueprint.events;

import android.support.annotation.NonNull;

import com.nortatro.blueprint.viewcore.BlueprintView;

public class ScreenCreatedEvent extends ViewGeneratedEvent<BlueprintView> {
    public final int screenIndex;

    public ScreenCreatedEvent(@NonNull BlueprintView view, int screenIndex) {
        super(view);
        this.screenIndex = screenIndex;
    }
}
