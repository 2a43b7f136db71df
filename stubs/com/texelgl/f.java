// Stand-in for the GL library: smoothing at a strength of 0..1.
package com.texelgl;

public class f extends g {
    protected float strength;

    public f(float strength) {
        this.strength = strength;
    }

    @Override
    public void apply(int[] px, int w, int h) {
        smooth(px, w, h, strength);
    }
}
