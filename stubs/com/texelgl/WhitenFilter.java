// Stand-in for the GL library: whitening at an intensity of 0..1.
package com.texelgl;

public class WhitenFilter extends TexelFilter {
    private final float intensity;

    public WhitenFilter(float intensity) {
        this.intensity = intensity;
    }

    @Override
    public void apply(int[] px, int w, int h) {
        whiten(px, intensity);
    }
}
