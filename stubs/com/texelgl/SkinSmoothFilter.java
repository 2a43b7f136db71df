// Stand-in for the GL library: skin smoothing whose strength is set in percent by setStrength.
package com.texelgl;

public class SkinSmoothFilter extends SmoothFilter {
    public SkinSmoothFilter(int mode) {
        super(0);
    }

    public void setStrength(int percent) {
        strength = percent / 100f;
    }
}
