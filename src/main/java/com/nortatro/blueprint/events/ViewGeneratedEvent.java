/*
 * Base for events that point back at an Android View through a WeakReference, so a retained event
 * does not keep the view from being collected.
 */
package com.nortatro.blueprint.events;

import android.support.annotation.NonNull;
import android.view.View;

import java.lang.ref.WeakReference;

public class ViewGeneratedEvent<V extends View> {
    private final WeakReference<V> viewRef;

    public ViewGeneratedEvent(@NonNull V view) {
        viewRef = new WeakReference<>(view);
    }

    public V getView() {
        V view = viewRef.get();
        // Throws instead of returning null once the view is collected, so a caller must use the
        // event while the view is alive.
        if (view == null) {
            throw new IllegalStateException("Cannot use event without view reference.");
        }
        return view;
    }
}
