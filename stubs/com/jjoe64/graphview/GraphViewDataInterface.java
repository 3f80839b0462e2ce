package com.jjoe64.graphview;

/**
 * Stand-in for the project's fork of the graph library, which is not served; written from this
 * app's callers. One point of a series.
 */
public interface GraphViewDataInterface {
    public double getX();
    public double getY();
}
