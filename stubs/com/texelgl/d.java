// Stand-in for the GL library: the lookup filter under its short name.
package com.texelgl;

import android.graphics.Bitmap;

public class d extends LookupFilter {
    public d(Bitmap lut, float intensity) {
        super(lut, intensity);
    }
}
