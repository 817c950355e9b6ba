package com.nortatro.blueprint.util.vector;

import android.graphics.Path;

/**
 * Parses SVG path data. Hands on to the support library's parser.
 */
public final class PathParser {

    private PathParser() {}

    public static Path createPathFromPathData(String pathData) {
        return android.support.v4.graphics.PathParser.createPathFromPathData(pathData);
    }

    /**
     * One node per command, with its parameters; null when the data cannot be parsed.
     */
    public static PathDataNode[] createNodesFromPathData(String pathData) {
        android.support.v4.graphics.PathParser.PathDataNode[] parsed =
                android.support.v4.graphics.PathParser.createNodesFromPathData(pathData);
        if (parsed == null) {
            return null;
        }
        PathDataNode[] nodes = new PathDataNode[parsed.length];
        for (int i = 0; i < parsed.length; i++) {
            nodes[i] = new PathDataNode(parsed[i].mType, parsed[i].mParams);
        }
        return nodes;
    }

    public static class PathDataNode {
        public char mType;
        public float[] mParams;

        PathDataNode(char type, float[] params) {
            mType = type;
            mParams = params;
        }
    }
}
