/*
 * Carries the chosen BlueprintElement subclass as a Class object; unlike the view events, it holds
 * no view reference.
 */
package com.nortatro.blueprint.events;

import com.nortatro.blueprint.viewcore.BlueprintElement;

public class ShapeSelectedEvent {
    public final Class<? extends BlueprintElement> shapeType;

    public ShapeSelectedEvent(Class<? extends BlueprintElement> cls) {
        this.shapeType = cls;
    }
}
