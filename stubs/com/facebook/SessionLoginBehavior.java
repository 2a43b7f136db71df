// Stand-in for the social sign-in SDK (no network): how the login is shown.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK, SUPPRESS_SSO
}
