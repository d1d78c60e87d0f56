// Stand-in for the Facebook SDK's AccessTokenSource: where an access token came from.
package com.facebook;

public enum AccessTokenSource {
    FACEBOOK_APPLICATION_WEB, WEB_VIEW
}
