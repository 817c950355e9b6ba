/*
 * Holds no data; the event's type alone is the signal.
 */
package com.nortatro.blueprint.events;

public class CorruptProjectEvent {
    public CorruptProjectEvent() {
    }
}
