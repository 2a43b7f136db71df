// Stand-in for the GL library: a deform filter that this stand-in passes through unchanged.
package com.texelgl;

public class c extends g {
    public c() {
    }
}
