package com.lansanix.mypso.models;

/**
 * A position given as fractions of a view's width (x) and height (y), or a graph point (x slot,
 * y rating) that GraphDataLoader fills in.
 */
public class Point {
    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
