/*
 * A ScrollView holding one GridLayout of NUM_COLS columns. The constructor fills it with one
 * padded image cell per icon path that BlueprintIcon.allIcons returns, and each cell starts its
 * own fetch once it has been added. A cell's click handler reports its captured path to whatever
 * listener is set at the moment of the tap.
 */
package com.nortatro.blueprint;

import android.content.Context;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ScrollView;

import com.nortatro.blueprint.util.ViewUtil;
import com.nortatro.blueprint.viewcore.BlueprintIcon;

/**
 * A scrolling grid of every icon in the assets; a tap reports the icon's path.
 */
public class BlueprintIconChooser extends ScrollView {

    /**
     * Side of one icon cell, in pixels.
     */
    public static int ICON_DP = ViewUtil.dpToPx(64);
    private static final int NUM_COLS = 4;

    public interface OnIconSelectedListener {
        void onIconSelected(String path);
    }

    private OnIconSelectedListener listener;

    public BlueprintIconChooser(Context context) {
        super(context);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(NUM_COLS);
        int pad = ViewUtil.dpToPx(8);
        // The loop variable is final so each click handler keeps its own path rather than the last
        // one.
        for (final String path : BlueprintIcon.allIcons(context)) {
            BlueprintIcon.FetchHostImageView icon = new BlueprintIcon.FetchHostImageView(context);
            icon.setPadding(pad, pad, pad, pad);
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so it can be set after construction; taps
                    // while it is null are dropped.
                    if (listener != null) {
                        listener.onIconSelected(path);
                    }
                }
            });
            // Each cell is an ICON_DP square; the 8 dp padding on every side leaves the image
            // ICON_DP minus 16 dp wide.
            grid.addView(icon, new GridLayout.LayoutParams(new LayoutParams(ICON_DP, ICON_DP)));
            icon.fetch(path);
        }
        addView(grid);
    }

    public int numCols() {
        return NUM_COLS;
    }

    public void setOnIconSelectedListener(OnIconSelectedListener listener) {
        this.listener = listener;
    }
}
