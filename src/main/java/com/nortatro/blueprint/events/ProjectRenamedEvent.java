/*
 * Event tied to a weakly held DrawerScrollView, carrying a project UUID and a new name; neither
 * string is checked for null or trimmed.
 */
package com.nortatro.blueprint.events;

import android.support.annotation.NonNull;

import com.nortatro.blueprint.DrawerScrollView;

public class ProjectRenamedEvent extends ViewGeneratedEvent<DrawerScrollView> {
    public final String projectUuid;
    public final String newName;
    public ProjectRenamedEvent(@NonNull DrawerScrollView view, String projectUuid, String newName) {
        super(view);
        this.projectUuid = projectUuid;
        this.newName = newName;
    }
}
