/*
 * Event tied to a BlueprintView, which ViewGeneratedEvent holds only weakly, with no other data.
 */
package com.nortatro.blueprint.events;

import android.support.annotation.NonNull;

import com.nortatro.blueprint.viewcore.BlueprintView;

public class HideActionBarEvent extends ViewGeneratedEvent<BlueprintView> {
    public HideActionBarEvent(@NonNull BlueprintView view) {
        super(view);
    }
}
