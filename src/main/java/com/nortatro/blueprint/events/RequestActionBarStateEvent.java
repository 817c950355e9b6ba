/*
 * Event tied to a weakly held BlueprintView that asks for one of two action bar states, which can
 * be turned to and from strings.
 */
package com.nortatro.blueprint.events;

import android.support.annotation.NonNull;

import com.nortatro.blueprint.viewcore.BlueprintView;

public class RequestActionBarStateEvent extends ViewGeneratedEvent<BlueprintView> {
    public enum ActionBarStateRequest {
        NORMAL,
        ELEMENT_SELECTED;

        /**
         * Returns the constant's name, which fromString compares against.
         */
        @Override
        public String toString() {
            return name();
        }

        /**
         * Matches while ignoring case, so "element_selected" gives ELEMENT_SELECTED; any other
         * string falls back to NORMAL.
         */
        public static ActionBarStateRequest fromString(@NonNull String s) {
            if (s.equalsIgnoreCase(ELEMENT_SELECTED.toString())) {
                return ELEMENT_SELECTED;
            }
            return NORMAL;
        }
    }

    public final ActionBarStateRequest state;

    public RequestActionBarStateEvent(@NonNull BlueprintView view, @NonNull ActionBarStateRequest state) {
        super(view);
        this.state = state;
    }
}
