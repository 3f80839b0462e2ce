/*
 * STAND-IN, NOT PART OF THE APP: replaces the project's fork of the graph library, which is not
 * served; written from this app's callers.
 */
package com.jjoe64.graphview;

/**
 * One point of a series.
 */
public interface GraphViewDataInterface {
    public double getX();
    public double getY();
}
