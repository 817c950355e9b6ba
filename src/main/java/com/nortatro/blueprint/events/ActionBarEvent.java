/*
 * Carries an id plus a volatile eventHandled flag, whose writes other threads see.
 */
package com.nortatro.blueprint.events;

public class ActionBarEvent {
    public final int id;
    public volatile boolean eventHandled;

    public ActionBarEvent(int id) {
        this.id = id;
    }
}
