package com.bririmex.core;

/**
 * Class for floating point with 2 coordinates (X,Y)
 *
 */
public class ASPointF {

    /**
     * X coordinatte
     */
    public float x;
    /**
     * Y coordinatte
     */
    public float y;

    /**
     * Constructor by default. Set point to (0,0)
     */
    public ASPointF() {
        x = 0.0f;
        y = 0.0f;
    }

    /**
     * Constructor by (x,y) coordinates.
     *
     * @param sX value of X coordinate
     * @param sY value of Y coordinate
     */
    public ASPointF(float sX, float sY) {
        x = sX;
        y = sY;
    }

    /**
     * Copy constructor for ASPointF.
     *
     * @param src instance of ASPointF as source
     */
    public ASPointF(ASPointF src) {
        x = src.x;
        y = src.y;
    }

    /**
     * Return bazier curve point by line segment.
     *
     * @param p1 first segment point
     * @param p2 second segment point
     * @param pa controled point
     * @param t  position on curve line (1.0 = p2, 0.0 = p1)
     * @return 2d point on line on current t position
     */
    static public ASPointF calcBezierPoint(ASPointF p1, ASPointF p2, ASPointF pa, float t) {
        return getLinePos(getLinePos(p1, pa, t), getLinePos(pa, p2, t), t);
    }

    /**
     * Return bazier curve point by line segment.
     *
     * @param p1  first segment point
     * @param p1a first controled point
     * @param p2a second controled point
     * @param p2  second segment point
     * @param t   position on curve line (1.0 = p2, 0.0 = p1)
     * @return 2d point on line on current t position
     */
    static public ASPointF calcBezierPoint(ASPointF p1, ASPointF p1a, ASPointF p2, ASPointF p2a, float t) {
        // Point between the two control points
        ASPointF p = getLinePos(p1a, p2a, t);

        return getLinePos(getLinePos(getLinePos(p1, p1a, t),
                p, t), getLinePos(p, getLinePos(p2a, p2, t), t), t);
    }

    /**
     * Return point pos on current t position on linear line.
     *
     * @param p1 first point
     * @param p2 second point
     * @param t  position on current line
     * @return point
     */
    static public ASPointF getLinePos(ASPointF p1, ASPointF p2, float t) {
        return new ASPointF(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t);
    }

}
