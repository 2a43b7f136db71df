// Stand-in for the social sign-in SDK (no network): its error type.
package com.faceads;

public class c extends RuntimeException {
    public c(String message) {
        super(message);
    }
}
