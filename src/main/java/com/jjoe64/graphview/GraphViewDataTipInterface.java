/*
 * Extends graph data points with a cost-display flag and an edge size.
 */
package com.jjoe64.graphview;

public interface GraphViewDataTipInterface extends GraphViewDataInterface {
    public boolean showCost();
    public double getEdgeSize();
}
