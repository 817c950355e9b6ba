/*
 * Event tied to a DrawerScrollView, which ViewGeneratedEvent holds only weakly, with no other
 * data.
 */
package com.nortatro.blueprint.events;

import android.support.annotation.NonNull;

import com.nortatro.blueprint.DrawerScrollView;

public class FeedbackRequestedEvent extends ViewGeneratedEvent<DrawerScrollView> {
    public FeedbackRequestedEvent(@NonNull DrawerScrollView view) {
        super(view);
    }
}
