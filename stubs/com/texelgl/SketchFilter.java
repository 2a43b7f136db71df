// Stand-in for the GL library: an art filter that this stand-in passes through unchanged.
package com.texelgl;

public class SketchFilter extends TexelFilter {
    public SketchFilter(float value) {
    }
}
