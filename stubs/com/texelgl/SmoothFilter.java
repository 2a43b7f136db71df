// Stand-in for the GL library: smoothing at a strength of 0..1.
package com.texelgl;

public class SmoothFilter extends TexelFilter {
    protected float strength;

    public SmoothFilter(float strength) {
        this.strength = strength;
    }

    @Override
    public void apply(int[] px, int w, int h) {
        smooth(px, w, h, strength);
    }
}
