// Stand-in for the social sign-in SDK (no network): the request methods.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
