package com.lansanix.mypso.models;

/**
 * Colour of one chart series: red, green and blue from 0 to 255. Nothing reads the alpha it is
 * made with.
 */
public class ChartColorModel {
    private final int r;
    private final int g;
    private final int b;

    public ChartColorModel(int r, int g, int b, float alpha) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public int getRed() {
        return r;
    }

    public int getGreen() {
        return g;
    }

    public int getBlue() {
        return b;
    }
}
