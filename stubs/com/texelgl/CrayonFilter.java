// Stand-in for the GL library: an art filter that this stand-in passes through unchanged.
package com.texelgl;

public class CrayonFilter extends TexelFilter {
    public CrayonFilter(float value) {
    }
}
