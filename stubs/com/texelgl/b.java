// Stand-in for the GL library: an art filter that this stand-in passes through unchanged.
package com.texelgl;

public class b extends g {
    public b(float value) {
    }
}
