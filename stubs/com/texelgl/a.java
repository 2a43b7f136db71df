// Stand-in for the GL library: skin smoothing whose strength is set in percent by b(int).
package com.texelgl;

public class a extends f {
    public a(int mode) {
        super(0);
    }

    public void b(int percent) {
        strength = percent / 100f;
    }
}
