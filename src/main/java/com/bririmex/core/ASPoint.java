package com.bririmex.core;

/**
 * Class for integer point with 2 coordinates (X,Y)
 *
 */
public class ASPoint {

    /**
     * X coordinatte
     */
    public int x;
    /**
     * Y coordinatte
     */
    public int y;

    /**
     * Constructor by default. Set point to (0,0);
     */
    public ASPoint() {
        x = 0;
        y = 0;
    }

    /**
     * Constructor by (x,y) coordinates.
     *
     * @param sX value of X coordinate
     * @param sY value of Y coordinate
     */
    public ASPoint(int sX, int sY) {
        x = sX;
        y = sY;
    }

    /**
     * Copy constructor for ASPoint.
     *
     * @param src instance of ASPoint as source
     */
    public ASPoint(ASPoint src) {
        x = src.x;
        y = src.y;
    }
}
