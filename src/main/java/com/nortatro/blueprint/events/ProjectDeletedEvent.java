/*
 * Event tied to a weakly held DrawerScrollView that also carries a project UUID string; the UUID
 * is not checked for null.
 */
package com.nortatro.blueprint.events;

import android.support.annotation.NonNull;

import com.nortatro.blueprint.DrawerScrollView;

public class ProjectDeletedEvent extends ViewGeneratedEvent<DrawerScrollView> {
    public final String projectUuid;
    public ProjectDeletedEvent(@NonNull DrawerScrollView view, String projectUuid) {
        super(view);
        this.projectUuid = projectUuid;
    }
}
