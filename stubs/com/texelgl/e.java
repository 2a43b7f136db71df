// Stand-in for the GL library: an art filter that this stand-in passes through unchanged.
package com.texelgl;

public class e extends g {
    public e(float value) {
    }
}
