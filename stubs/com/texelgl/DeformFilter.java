// Stand-in for the GL library: a deform filter that this stand-in passes through unchanged.
package com.texelgl;

public class DeformFilter extends TexelFilter {
    public DeformFilter() {
    }
}
