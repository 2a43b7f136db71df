// Stand-in for the GL library: skin beautify on the CPU, smoothing by level 0..4 and whitening
// in percent.
package com.texelgl;

public class BeautyFilter extends TexelFilter {
    private final int level;
    private int whiten;

    public BeautyFilter(int level) {
        this.level = level;
    }

    public void setWhiten(int percent) {
        whiten = percent;
    }

    @Override
    public void apply(int[] px, int w, int h) {
        smooth(px, w, h, level / 4f);
        whiten(px, whiten / 100f * 0.5f);
    }
}
