package com.nortatro.blueprint;

import com.nortatro.blueprint.viewcore.BlueprintView;

/**
 * One undo or redo step of a single element on one screen (grid).
 */
public interface BlueprintHistorySnapshot {

    int getGrid();

    /**
     * Applies this step to the view. Returns the snapshot that reverses it, or null when it was
     * not applied.
     */
    BlueprintHistorySnapshot apply(BlueprintView v);
}
