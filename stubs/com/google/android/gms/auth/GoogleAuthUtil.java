// Stand-in for Google Play services' GoogleAuthUtil: for the scope
// "audience:server:client_id:<id>" it gives an unsigned ID token (header.payload.) whose payload
// names the account and, as its audience, the client id.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;

public final class GoogleAuthUtil {

    private static final String AUDIENCE = "audience:server:client_id:";

    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        if (scope == null || !scope.startsWith(AUDIENCE))
            throw new GoogleAuthException("Unknown scope: " + scope);
        String clientId = scope.substring(AUDIENCE.length());
        return part("{\"alg\":\"none\"}") + "."
                + part("{\"iss\":\"accounts.google.com\",\"aud\":\"" + clientId + "\",\"email\":\"" + account.name + "\"}") + ".";
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
