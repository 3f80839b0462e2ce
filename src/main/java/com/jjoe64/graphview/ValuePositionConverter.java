/*
 * Turns a logical annotation Position into the pixel Position it draws at.
 */
package com.jjoe64.graphview;

public interface ValuePositionConverter {
    public Position getPosition(Position current_val);
}
