/*
 * Edge anchors; Position accepts LEFT/RIGHT for x and TOP/BOTTOM for y.
 */
package com.jjoe64.graphview;

public enum GraphPosition {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM
}
