// Stand-in for the social sign-in SDK (no network): the error of a cancelled operation.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
