// Stand-in for the social sign-in SDK (no network): an access token with its permissions.
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {
    final String token;
    final Date expires;
    final List<String> permissions;

    AccessToken(String token, Date expires, List<String> permissions) {
        this.token = token;
        this.expires = expires;
        this.permissions = permissions;
    }

    public static AccessToken createFromExistingAccessToken(String token, Date expires, Date lastRefresh,
                                                            Object source, List<String> permissions) {
        // Drops lastRefresh and source, which the SDK's token keeps.
        return new AccessToken(token, expires, permissions);
    }
}
