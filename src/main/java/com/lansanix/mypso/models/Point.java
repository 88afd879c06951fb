package com.lansanix.mypso.models;

/**
 * A position given as fractions of a view's width (x) and height (y).
 */
public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
