// Stand-in for the GL library: the common filter type, a pass-through.
package com.texelgl;

public class g extends TexelFilter {
    public g() {
    }
}
