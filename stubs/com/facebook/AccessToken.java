// Stand-in for the Facebook SDK's AccessToken: a token string and the permissions that it grants.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken {

    final String token;
    final List<String> permissions;

    AccessToken(String token, List<String> permissions) {
        this.token = token;
        this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
    }

    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken, permissions);
    }
}
