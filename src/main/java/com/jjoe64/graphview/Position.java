/*
 * Describes a point whose x and y are each either a number or an edge anchor. Each constructor
 * sets one of x or rel_x and one of y or rel_y, leaving the other null, and rejects an anchor from
 * the wrong axis with IllegalArgumentException. A null numeric field tells consumers such as
 * GraphViewAnnotation to use the anchor instead.
 */
package com.jjoe64.graphview;

public class Position {
    public Integer x, y;
    public GraphPosition rel_x, rel_y;

    public Position(int ix, int iy) {
        x = ix;
        y = iy;
    }

    public Position(GraphPosition ix, int iy) throws IllegalArgumentException {
        if(ix != GraphPosition.LEFT && ix != GraphPosition.RIGHT) {
            throw new IllegalArgumentException("Only LEFT and RIGHT are acceptable values for x");
        }
        rel_x = ix;
        y = iy;
    }

    public Position(int ix, GraphPosition iy) throws IllegalArgumentException {
        if(iy != GraphPosition.TOP && iy != GraphPosition.BOTTOM) {
            throw new IllegalArgumentException("Only TOP and BOTTOM are acceptable values for y");
        }
        x = ix;
        rel_y = iy;
    }

    public Position(GraphPosition ix, GraphPosition iy) throws IllegalArgumentException {
        if(ix != GraphPosition.LEFT && ix != GraphPosition.RIGHT) {
            throw new IllegalArgumentException("Only LEFT and RIGHT are acceptable values for x");
        }
        if(iy != GraphPosition.TOP && iy != GraphPosition.BOTTOM) {
            throw new IllegalArgumentException("Only TOP and BOTTOM are acceptable values for y");
        }
        rel_x = ix;
        rel_y = iy;
    }
}
