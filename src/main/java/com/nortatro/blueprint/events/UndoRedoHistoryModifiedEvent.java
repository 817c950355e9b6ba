/*
 * Event tied to a weakly held BlueprintView that reports the sizes of the undo and redo histories,
 * with no range checks on either count.
 */
package com.nortatro.blueprint.events;

import android.support.annotation.NonNull;

import com.nortatro.blueprint.viewcore.BlueprintView;

public class UndoRedoHistoryModifiedEvent extends ViewGeneratedEvent<BlueprintView> {
    public final int undoHistorySize;
    public final int redoHistorySize;

    public UndoRedoHistoryModifiedEvent(
            @NonNull BlueprintView view,
            int undoHistorySize,
            int redoHistorySize) {
        super(view);
        this.undoHistorySize = undoHistorySize;
        this.redoHistorySize = redoHistorySize;
    }

    /**
     * Leaves the view out, so printing the event never goes through getView, which throws once the
     * view is collected.
     */
    @Override
    public String toString() {
        return "UndoRedoHistoryModifiedEvent{" +
                "undoHistorySize=" + undoHistorySize +
                ", redoHistorySize=" + redoHistorySize +
                '}';
    }
}
