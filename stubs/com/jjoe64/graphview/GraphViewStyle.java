/*
 * STAND-IN, NOT PART OF THE APP: replaces the project's fork of the graph library, which is not
 * served; written from this app's callers.
 */
package com.jjoe64.graphview;

/**
 * Label layout and grid of a GraphView.
 */
public class GraphViewStyle {
    /**
     * BOX draws a frame round the plot area; with no grid style none is drawn.
     */
    public enum GridStyle {
        BOX
    }

    /** 0: as wide as the widest label. */
    int verticalLabelsWidth;
    /**
     * These label counts start at 5 in this stub, unlike GraphView, where 0 lets the library
     * choose the count.
     */
    int numHorizontalLabels = 5;
    int numVerticalLabels = 5;
    GridStyle gridStyle;

    public void setVerticalLabelsWidth(int width) {
        verticalLabelsWidth = width;
    }

    public void setNumHorizontalLabels(int count) {
        numHorizontalLabels = count;
    }

    public void setNumVerticalLabels(int count) {
        numVerticalLabels = count;
    }

    public void setGridStyle(GridStyle style) {
        gridStyle = style;
    }
}
