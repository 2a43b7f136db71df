// Stand-in for the social sign-in SDK (no network): the error of a cancelled operation.
package com.faceads;

public class e extends c {
    public e(String message) {
        super(message);
    }
}
